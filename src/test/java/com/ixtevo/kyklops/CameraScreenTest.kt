package com.ixtevo.kyklops

import android.os.Looper
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.herohan.uvcapp.ICameraHelper
import com.serenegiant.usb.Size
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 3 to 7: the camera screen with the stand-in camera plugged in. */
@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    private lateinit var media: TestMediaStore
    private lateinit var screen: View

    @Before
    fun setUp() {
        grantCameraPermissions()
        media = TestMediaStore.install()
    }

    private fun launch(): MainActivity = launchApp().get().also {
        screen = it.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    }

    private fun view(id: Int): View = screen.findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun click(id: Int) { view(id).performClick(); idle() }
    private fun mode(w: Int, h: Int, vararg fps: Int) = Size(7, w, h, fps.firstOrNull() ?: 30, fps.toList().ifEmpty { null })
    private fun rowsOf(mime: String) = media.rows.filterValues { it.getAsString(MediaColumns.MIME_TYPE) == mime }

    /** Height the preview takes in a 1600 x 1600 box: it follows the mode's aspect ratio. */
    private fun previewHeightIn1600(): Int {
        val spec = View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY)
        view(R.id.previewView).measure(spec, spec)
        return view(R.id.previewView).measuredHeight
    }

    @Test
    fun connectShowsTheLargestModeAndClosingBringsTheHintBack() {
        val device = plugInCamera()
        launch()
        assertEquals(View.GONE, view(R.id.hintTv).visibility)
        assertEquals(View.VISIBLE, view(R.id.recBar).visibility)
        assertEquals("Ready", text(R.id.recText))
        assertEquals("1920 x 1080 · 15 fps", text(R.id.resText))
        assertEquals(900, previewHeightIn1600())
        assertTrue(DiagInfo.hasCamera)
        assertEquals(device.deviceName, DiagInfo.name)
        assertEquals("1920x1080@15 t7", DiagInfo.currentMode)
        assertEquals(3, DiagInfo.modes.size)

        unplugCamera(device)
        assertEquals(View.VISIBLE, view(R.id.hintTv).visibility)
        assertEquals(View.GONE, view(R.id.recBar).visibility)
    }

    @Test
    fun modeIsTheSavedOneWhenTheCameraHasItElseTheLargestWithItsRateCapped() {
        launch()
        fun connect(name: String, vararg modes: Size): String {
            val device = plugInCamera(name, modes.toList(), broadcast = true)
            return text(R.id.resText).also { unplugCamera(device) }
        }
        Prefs.saveResolution(app, 1280, 720, 7, 30)
        assertEquals("1280 x 720 · 30 fps", connect("/dev/a", mode(1920, 1080, 30, 15), mode(1280, 720, 30, 15)))
        // Saved rate the camera lacks: capped rate of the saved size.
        Prefs.saveResolution(app, 1280, 720, 7, 60)
        assertEquals("1280 x 720 · 15 fps", connect("/dev/b", mode(1280, 720, 30, 15)))
        // Saved size the camera lacks: the largest, here with no rate within the cap.
        assertEquals("1920 x 1080 · 30 fps", connect("/dev/c", mode(640, 480, 30), mode(1920, 1080, 60, 30)))
        Prefs.clearResolution(app)
        // No rate list: the cap itself.
        assertEquals("800 x 600 · 15 fps", connect("/dev/d", mode(800, 600)))
    }

    @Test
    fun photoCellSavesAJpegUnderDcim() {
        plugInCamera()
        launch()
        click(R.id.cellPhoto)
        val (id, row) = media.rows.entries.single()
        assertTrue(row.getAsString(MediaColumns.DISPLAY_NAME).matches(Regex("kyklops\\d{8}_\\d{6}\\.jpg")))
        assertEquals("image/jpeg", row.getAsString(MediaColumns.MIME_TYPE))
        assertEquals("DCIM/Kyklops", row.getAsString(MediaColumns.RELATIVE_PATH))
        assertEquals(0, row.getAsInteger(MediaColumns.IS_PENDING))
        assertArrayEquals(byteArrayOf(-1, -40), media.bytes(id)!!.copyOf(2))
        assertEquals("Photo saved to DCIM/Kyklops", lastToast())
        // A tap on the preview takes one too.
        click(R.id.previewView)
        assertEquals(2, rowsOf("image/jpeg").size)
    }

    @Test
    fun photoNeedsACameraAndIsIgnoredWhileRecording() {
        val activity = launch()
        click(R.id.cellPhoto)
        assertEquals(activity.getString(R.string.toast_camera_not_connected), lastToast())
        plugInCamera(broadcast = true)
        click(R.id.cellVideo)
        click(R.id.cellPhoto)
        assertEquals(0, rowsOf("image/jpeg").size)
        media.failInserts = true
        click(R.id.cellVideo)
        click(R.id.cellPhoto)
        assertEquals("Photo failed: insert failed", lastToast())
    }

    @Test
    fun videoCellRecordsAnMp4UnderMovies() {
        plugInCamera()
        launch()
        click(R.id.cellVideo)
        assertEquals("Stop", text(R.id.labelVideo))
        assertEquals("REC", text(R.id.recText))
        assertEquals("00:00", text(R.id.recTimer))
        val alpha = view(R.id.recDot).alpha
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNotEquals(alpha, view(R.id.recDot).alpha)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals("00:02", text(R.id.recTimer))

        click(R.id.cellVideo)
        val (id, row) = rowsOf("video/mp4").entries.single()
        assertEquals("Movies/Kyklops", row.getAsString(MediaColumns.RELATIVE_PATH))
        assertEquals(0, row.getAsInteger(MediaColumns.IS_PENDING))
        assertEquals("ftyp", String(media.bytes(id)!!.copyOfRange(4, 8)))
        assertEquals("Video saved to Movies/Kyklops", lastToast())
        assertEquals("Ready", text(R.id.recText))
        assertEquals("Video", text(R.id.labelVideo))
        assertEquals(View.GONE, view(R.id.recTimer).visibility)
        assertEquals(1f, view(R.id.recDot).alpha)
    }

    @Test
    fun recordingStopsWhenTheScreenLeavesOrTheCameraClosesAndErrorsReturnToReady() {
        val device = plugInCamera()
        val controller = launchApp()
        screen = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        click(R.id.cellVideo)
        controller.pause().stop(); idle()
        assertEquals(0, rowsOf("video/mp4").values.single().getAsInteger(MediaColumns.IS_PENDING))
        controller.start().resume(); idle()

        click(R.id.cellVideo)
        unplugCamera(device)
        assertEquals(2, rowsOf("video/mp4").size)
        assertEquals(View.VISIBLE, view(R.id.hintTv).visibility)
        assertEquals(View.GONE, view(R.id.recBar).visibility)

        plugInCamera(broadcast = true)
        media.failInserts = true
        click(R.id.cellVideo)
        assertEquals("Video failed: insert failed", lastToast())
        assertEquals("Ready", text(R.id.recText))
        assertEquals("Video", text(R.id.labelVideo))
    }

    @Test
    fun resolutionDialogListsEveryModeAndThePickIsKeptForTheNextConnection() {
        val activity = launch()
        click(R.id.cellResolution)
        assertEquals(activity.getString(R.string.toast_connect_first), lastToast())

        val device = plugInCamera(modes = listOf(mode(640, 480, 15, 30), mode(1280, 720, 30)), broadcast = true)
        click(R.id.cellResolution)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val labels = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf("1280 x 720   ·   30 fps", "640 x 480   ·   30 fps", "640 x 480   ·   15 fps"), labels)
        list.performItemClick(null, 2, 2); idle()
        assertEquals("640 x 480 · 15 fps", text(R.id.resText))
        assertEquals(1200, previewHeightIn1600())
        assertEquals(Prefs.Mode(640, 480, 7, 15), Prefs.getResolution(app))

        unplugCamera(device)
        plugInCamera(broadcast = true, modes = listOf(mode(640, 480, 15, 30), mode(1280, 720, 30)))
        assertEquals("640 x 480 · 15 fps", text(R.id.resText))
    }

    @Test
    fun rotationCellTurnsThePreviewAQuarterEachTime() {
        plugInCamera()
        val activity = launch()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        val helper = UvcCameraFragment::class.java.getDeclaredField("cameraHelper")
            .apply { isAccessible = true }.get(fragment) as ICameraHelper
        for (deg in listOf(90, 180, 270, 0)) {
            click(R.id.cellRotation)
            assertEquals(deg, helper.previewConfig.rotation)
            assertEquals("Rotation: $deg°", lastToast())
        }
    }
}
