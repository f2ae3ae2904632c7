/*
 * Drives the app through Robolectric from launch: permission grant or refusal, then the camera
 * fragment as USB cameras are plugged in and out, checking shown texts, preview measuring, saved
 * MediaStore rows and toasts, plus direct calls to MediaStoreSaver and Prefs. Each test gets a new
 * instance, so a fresh TestMediaStore is registered before anything launches, and the activity
 * only launches when a test first touches controller or fragment. Helpers look views up through
 * the current fragment on every call, so they stay valid after its view is rebuilt. click and
 * later run the main looper, so posted callbacks have landed before each assert.
 */
package com.ixtevo.kyklops

import android.Manifest
import android.content.Context
import android.os.Looper
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.TextView
import com.herohan.uvcapp.ICameraHelper
import com.serenegiant.usb.Size
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Launch and permissions, then the camera screen with the stand-in camera plugged in: preview, photo, video,
 * resolution and rotation. Also MediaStoreSaver and Prefs, which it rests on, called as other code would.
 */
@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    /**
     * Registered at construction, before any launch, so every MediaStore write the app makes in
     * this test lands in this in-memory provider.
     */
    private val media = TestMediaStore.install()
    private val columns = listOf(MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING)
    /**
     * Lazy: the first use grants camera and audio permissions and launches, so a test can plug a
     * camera in first and have it found in UsbManager's device list at launch without a broadcast.
     */
    private val controller by lazy { grantCameraPermissions(); launchApp() }
    /**
     * Looked up anew on each call, so after the detach and attach in the connect test it returns
     * the fragment with its new view.
     */
    private val fragment get() = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    private fun view(id: Int): View = fragment.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun texts(vararg ids: Int) = ids.map { text(it) }
    /**
     * single() fails the test unless exactly one row has this MIME type; gives the row's relative
     * path and pending flag as strings, paired with the stored bytes.
     */
    private fun savedIn(mime: String) = media.rowsOf(mime).entries.single().let { (id, row) ->
        listOf(MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING).map { row.getAsString(it) } to media.bytes(id)!! }
    private fun click(id: Int) { view(id).performClick(); idle() }
    /**
     * Type 7, with the first rate as the default rate, else 30; no rates gives a null list, e.g.
     * mode(800, 600) is Size(7, 800, 600, 30, null).
     */
    private fun mode(w: Int, h: Int, vararg fps: Int) = Size(7, w, h, fps.firstOrNull() ?: 30, fps.toList().ifEmpty { null })
    /**
     * Moves the main looper's clock forward, running the delayed tasks that fall due, such as the
     * dot blink and the timer.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Height the preview takes in a 1600 x 1600 box: it follows the mode's aspect ratio. */
    private fun previewHeightIn1600(): Int {
        // Both sides exactly 1600, so the height shows the ratio: 1920 x 1080 gives 1600 * 1080 /
        // 1920 = 900, and 640 x 480 gives 1200.
        val spec = View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY)
        return view(R.id.previewView).apply { measure(spec, spec) }.measuredHeight
    }

    @Test
    fun grantedPermissionsShowTheCameraScreenWithItsHint() {
        assertTrue(fragment is UvcCameraFragment)
        assertEquals(View.VISIBLE, view(R.id.hintTv).visibility)
        assertTrue(shownTexts(fragment.requireView()).contains(app.getString(R.string.hint_connect)))
    }

    @Test
    fun refusedPermissionsShowTheToastAndNoCameraScreen() {
        val activity = launchApp().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)))
        // Answers every requested permission with -1, PackageManager's denied value.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        idle()
        assertEquals(app.getString(R.string.toast_permissions_required), lastToast())
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragment_container))
    }

    @Test
    fun connectShowsTheLargestModeAndClosingBringsTheHintBack() {
        // Plugged in before the lazy launch, so no broadcast is needed.
        val device = plugInCamera()
        assertEquals(View.GONE, view(R.id.hintTv).visibility)
        // The default camera's largest mode offers 30, 15 and 5 fps, and 15 is expected: the rate
        // cap.
        assertEquals(listOf("Ready", "1920 x 1080 · 15 fps"), texts(R.id.recText, R.id.resText))
        assertEquals(900, previewHeightIn1600())
        // 3 is the default camera's mode count.
        assertEquals(listOf(true, device.deviceName, "1920x1080@15 t7", 3),
            listOf(DiagInfo.hasCamera, DiagInfo.name, DiagInfo.currentMode, DiagInfo.modes.size))
        // A new view, as on a return from the back stack, opens the camera again.
        fragment.parentFragmentManager.run { beginTransaction().detach(fragment).commitNow(); beginTransaction().attach(fragment).commitNow() }
        idle()
        assertEquals("Ready", text(R.id.recText))
        // Unplugging always broadcasts a detach, which closes the camera and brings the hint back.
        unplugCamera(device)
        assertEquals(View.VISIBLE, view(R.id.hintTv).visibility)
        assertEquals(View.GONE, view(R.id.recBar).visibility)
    }

    @Test
    fun modeIsTheSavedOneWhenTheCameraHasItElseTheLargestWithItsRateCapped() {
        // Launches first, so each connection below arrives by broadcast to a running screen.
        controller
        var cameras = 0
        fun connect(vararg modes: Size): String {
            // A new device name per call keeps each connection's modes apart.
            val device = plugInCamera("/dev/${cameras++}", modes.toList(), broadcast = true)
            // Reads the shown mode while connected, then unplugs so the next call starts with no
            // camera.
            return text(R.id.resText).also { unplugCamera(device) }
        }
        Prefs.saveResolution(app, 1280, 720, 7, 30)
        // Saved size and rate both exist on this camera, so they are used as saved.
        assertEquals("1280 x 720 · 30 fps", connect(mode(1920, 1080, 30, 15), mode(1280, 720, 30, 15)))
        // A saved rate the camera lacks: the capped rate of the saved size.
        Prefs.saveResolution(app, 1280, 720, 7, 60)
        assertEquals("1280 x 720 · 15 fps", connect(mode(1280, 720, 30, 15)))
        // A saved size the camera lacks: the largest, here with no rate within the cap.
        assertEquals("1920 x 1080 · 30 fps", connect(mode(640, 480, 30), mode(1920, 1080, 60, 30)))
        // No rate list: the cap itself.
        assertEquals("800 x 600 · 15 fps", connect(mode(800, 600)))
    }

    @Test
    fun photoCellSavesAJpegUnderDcimAndSoDoesATapOnThePreview() {
        plugInCamera()
        click(R.id.cellPhoto)
        val (columns, bytes) = savedIn("image/jpeg")
        // IS_PENDING must read 0, so the row is no longer pending once the photo is saved.
        assertEquals(listOf("DCIM/Kyklops", "0"), columns)
        assertEquals(listOf<Byte>(-1, -40), bytes.take(2))
        assertEquals("Photo saved to DCIM/Kyklops", lastToast())
        // A tap on the preview takes a second photo.
        click(R.id.previewView)
        assertEquals(2, media.rowsOf("image/jpeg").size)
    }

    @Test
    fun photoNeedsACameraIsIgnoredWhileRecordingAndReportsAFailedInsert() {
        // No camera yet; this click is also what launches the app through the lazy controller.
        click(R.id.cellPhoto)
        assertEquals(app.getString(R.string.toast_camera_not_connected), lastToast())
        // Broadcast, since the screen is already running.
        plugInCamera(broadcast = true)
        click(R.id.cellVideo)
        click(R.id.cellPhoto)
        // The photo click made during recording left no image row.
        assertEquals(0, media.rowsOf("image/jpeg").size)
        click(R.id.cellVideo)
        // From here insert returns null, which the camera reports as "insert failed".
        media.failInserts = true
        click(R.id.cellPhoto)
        assertEquals("Photo failed: insert failed", lastToast())
    }

    @Test
    fun videoCellRecordsAnMp4UnderMovies() {
        plugInCamera()
        click(R.id.cellVideo)
        assertEquals(listOf("Stop", "REC", "00:00"), texts(R.id.labelVideo, R.id.recText, R.id.recTimer))
        // The dot's alpha before time passes; it must differ 500 ms later, so the dot blinks.
        val alpha = view(R.id.recDot).alpha
        later(500)
        assertNotEquals(alpha, view(R.id.recDot).alpha)
        // 500 + 1600 = 2100 ms in all, so the timer shows two whole seconds.
        later(1600)
        assertEquals("00:02", text(R.id.recTimer))

        click(R.id.cellVideo)
        val (columns, bytes) = savedIn("video/mp4")
        assertEquals(listOf("Movies/Kyklops", "0"), columns)
        // Bytes 4 to 8 hold the type of the file's first box.
        assertEquals("ftyp", String(bytes.copyOfRange(4, 8)))
        assertEquals("Video saved to Movies/Kyklops", lastToast())
        assertEquals(listOf("Ready", "Video"), texts(R.id.recText, R.id.labelVideo))
        assertEquals(View.GONE, view(R.id.recTimer).visibility)
        // Stopping resets the dot to fully opaque.
        assertEquals(1f, view(R.id.recDot).alpha)
    }

    @Test
    fun recordingStopsWhenTheScreenLeavesOrTheCameraClosesAndAnErrorReturnsToReady() {
        val device = plugInCamera()
        click(R.id.cellVideo)
        // Pausing and stopping the activity ends the recording and saves it.
        controller.pause().stop(); idle()
        assertEquals(listOf("Movies/Kyklops", "0"), savedIn("video/mp4").first)
        controller.start().resume(); idle()
        click(R.id.cellVideo)
        // Unplugging during a recording also saves it, giving the second row.
        unplugCamera(device)
        assertEquals(2, media.rowsOf("video/mp4").size)
        assertEquals(View.VISIBLE, view(R.id.hintTv).visibility)

        plugInCamera(broadcast = true)
        // The failed insert stops the recording from starting, so the screen stays on Ready.
        media.failInserts = true
        click(R.id.cellVideo)
        assertEquals("Video failed: insert failed", lastToast())
        assertEquals(listOf("Ready", "Video"), texts(R.id.recText, R.id.labelVideo))
    }

    @Test
    fun resolutionDialogListsEveryModeAndThePickIsKeptForTheNextConnection() {
        // Before any camera is connected the cell only toasts.
        click(R.id.cellResolution)
        assertEquals(app.getString(R.string.toast_connect_first), lastToast())
        val modes = listOf(mode(640, 480, 15, 30), mode(1280, 720, 30))
        val device = plugInCamera(modes = modes, broadcast = true)
        click(R.id.cellResolution)
        val list = shownDialog()!!.listView
        // One entry per size and rate, larger size first and higher rate first, with a wider
        // separator than resText uses.
        assertEquals(listOf("1280 x 720   ·   30 fps", "640 x 480   ·   30 fps", "640 x 480   ·   15 fps"),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // Position 2 is 640 x 480 at 15 fps.
        list.performItemClick(null, 2, 2); idle()
        assertEquals("640 x 480 · 15 fps", text(R.id.resText))
        assertEquals(1200, previewHeightIn1600())
        // The pick is stored with its type and rate.
        assertEquals(Prefs.Mode(640, 480, 7, 15), Prefs.getResolution(app))
        unplugCamera(device)
        // Same modes on reconnect: the saved pick wins over the largest mode.
        plugInCamera(modes = modes, broadcast = true)
        assertEquals("640 x 480 · 15 fps", text(R.id.resText))
    }

    @Test
    fun rotationCellTurnsThePreviewAQuarterEachTime() {
        plugInCamera()
        // Reads the fragment's private cameraHelper field by reflection, so renaming that field
        // breaks this test.
        val helper = UvcCameraFragment::class.java.getDeclaredField("cameraHelper")
            .apply { isAccessible = true }.get(fragment) as ICameraHelper
        // Each click adds 90 degrees, and the fourth click wraps back to 0.
        for (deg in listOf(90, 180, 270, 0)) {
            click(R.id.cellRotation)
            assertEquals(deg, helper.previewConfig.getRotation())
            assertEquals("Rotation: $deg°", lastToast())
        }
    }

    @Test
    fun saveImageAndSaveVideoWriteARowWithTheirBytes() {
        val jpeg = byteArrayOf(-1, -40, 1, 2, 3)
        // Returns the relative path joined with the display name.
        assertEquals("DCIM/Kyklops/a.jpg", MediaStoreSaver.saveImage(app, jpeg, "a.jpg"))
        // 100,000 bytes counting up and wrapping every 256, a far larger body than the JPEG.
        val video = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        assertEquals("Movies/Kyklops/b.mp4", MediaStoreSaver.saveVideo(app, video, "b.mp4"))

        // Rows keep insertion order, so the image comes first.
        val (image, clip) = media.rows.entries.toList()
        assertEquals(listOf("a.jpg", "image/jpeg", "DCIM/Kyklops", "0"), columns.map { image.value.getAsString(it) })
        assertEquals(listOf("b.mp4", "video/mp4", "Movies/Kyklops", "0"), columns.map { clip.value.getAsString(it) })
        assertArrayEquals(jpeg, media.bytes(image.key))
        assertArrayEquals(video.readBytes(), media.bytes(clip.key))
    }

    @Test
    fun aFailedWriteDeletesTheRowAndAFailedInsertGivesNull() {
        // Opening the file now throws, so each save must return null and remove the row it
        // inserted.
        media.failWrites = true
        assertNull(MediaStoreSaver.saveImage(app, byteArrayOf(1), "a.jpg"))
        assertNull(MediaStoreSaver.saveVideo(app, File.createTempFile("clip", ".mp4"), "b.mp4"))
        assertTrue(media.rows.isEmpty())
        media.failWrites = false
        media.failInserts = true
        // With inserts failing there is no row to write, and null comes back again.
        assertNull(MediaStoreSaver.saveImage(app, byteArrayOf(1), "a.jpg"))
    }

    @Test
    fun prefsGiveBackTheSavedModeAndNullWhenClearedOrMalformed() {
        Prefs.saveResolution(app, 1920, 1080, 7, 15)
        assertEquals(Prefs.Mode(1920, 1080, 7, 15), Prefs.getResolution(app))
        Prefs.clearResolution(app)
        assertNull(Prefs.getResolution(app))
        val saved = app.getSharedPreferences("kyklops_prefs", Context.MODE_PRIVATE)
        for (bad in listOf("1920", "1920x", "axb")) {
            // commit() writes at once, so the next read sees the bad value.
            saved.edit().putString("pref_resolution", bad).commit()
            // The bad string serves as the failure message.
            assertNull(bad, Prefs.getResolution(app))
        }
        // Without format and rate, both come back as -1.
        saved.edit().putString("pref_resolution", "640x480").commit()
        assertEquals(Prefs.Mode(640, 480, -1, -1), Prefs.getResolution(app))
    }
}
