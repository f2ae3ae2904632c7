package com.ixtevo.kyklops

import android.content.Context
import android.provider.MediaStore.MediaColumns
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Jobs 13 and 14: MediaStoreSaver and Prefs, called as other code would. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private lateinit var media: TestMediaStore

    @Before
    fun setUp() {
        media = TestMediaStore.install()
    }

    @Test
    fun saveImageAndSaveVideoWriteARowWithTheirBytes() {
        val jpeg = byteArrayOf(-1, -40, 1, 2, 3)
        assertEquals("DCIM/Kyklops/a.jpg", MediaStoreSaver.saveImage(app, jpeg, "a.jpg"))
        val video = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        assertEquals("Movies/Kyklops/b.mp4", MediaStoreSaver.saveVideo(app, video, "b.mp4"))

        val (image, clip) = media.rows.entries.toList()
        assertEquals("a.jpg", image.value.getAsString(MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", image.value.getAsString(MediaColumns.MIME_TYPE))
        assertEquals("DCIM/Kyklops", image.value.getAsString(MediaColumns.RELATIVE_PATH))
        assertEquals(0, image.value.getAsInteger(MediaColumns.IS_PENDING))
        assertArrayEquals(jpeg, media.bytes(image.key))
        assertEquals("video/mp4", clip.value.getAsString(MediaColumns.MIME_TYPE))
        assertEquals("Movies/Kyklops", clip.value.getAsString(MediaColumns.RELATIVE_PATH))
        assertEquals(0, clip.value.getAsInteger(MediaColumns.IS_PENDING))
        assertArrayEquals(video.readBytes(), media.bytes(clip.key))
    }

    @Test
    fun aFailedWriteDeletesTheRowAndAFailedInsertGivesNull() {
        media.failWrites = true
        assertNull(MediaStoreSaver.saveImage(app, byteArrayOf(1), "a.jpg"))
        assertNull(MediaStoreSaver.saveVideo(app, File.createTempFile("clip", ".mp4"), "b.mp4"))
        assertTrue(media.rows.isEmpty())
        media.failWrites = false
        media.failInserts = true
        assertNull(MediaStoreSaver.saveImage(app, byteArrayOf(1), "a.jpg"))
    }

    @Test
    fun prefsGiveBackTheSavedModeAndNullWhenClearedOrMalformed() {
        Prefs.saveResolution(app, 1920, 1080, 7, 15)
        assertEquals(Prefs.Mode(1920, 1080, 7, 15), Prefs.getResolution(app))
        Prefs.clearResolution(app)
        assertNull(Prefs.getResolution(app))

        val sp = app.getSharedPreferences("kyklops_prefs", Context.MODE_PRIVATE)
        for (bad in listOf("1920", "1920x", "axb")) {
            sp.edit().putString("pref_resolution", bad).commit()
            assertNull(bad, Prefs.getResolution(app))
        }
        // Without format and rate, both come back as -1.
        sp.edit().putString("pref_resolution", "640x480").commit()
        assertEquals(Prefs.Mode(640, 480, -1, -1), Prefs.getResolution(app))
    }
}
