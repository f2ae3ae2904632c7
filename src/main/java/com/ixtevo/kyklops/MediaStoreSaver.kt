/*
 * Writes captured media into the shared MediaStore collections: JPEG bytes go to images and an
 * existing MP4 file goes to videos, under a SUBDIR folder of DCIM or MOVIES. Both save functions
 * take the same steps in order: build the row values, insert a row to get a content URI, stream
 * the data into that URI, then call markDone. On Android Q and later the row is inserted as
 * pending and becomes visible only once markDone clears the flag. If writing fails, the row is
 * deleted and null is returned.
 */
package com.ixtevo.kyklops

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream

object MediaStoreSaver {

    private const val SUBDIR = "Kyklops"

    /** Sauve des octets JPEG dans DCIM/Kyklops. Renvoie le chemin relatif, ou null. */
    fun saveImage(context: Context, jpeg: ByteArray, displayName: String): String? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH and IS_PENDING exist only from Q on, so older versions insert the row
            // with only the name and MIME type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DCIM}/$SUBDIR",
                )
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        // If the provider refuses the row, insert gives null and the function returns null before
        // anything is written.
        val uri = resolver.insert(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values,
        ) ?: return null

        try {
            resolver.openOutputStream(uri)?.use { it.write(jpeg) } ?: return null
        } catch (e: Exception) {
            // Deleting the row on any write failure keeps an empty or truncated entry from staying
            // in the collection.
            resolver.delete(uri, null, null)
            return null
        }
        markDone(context, uri, isImage = true)
        // The path is built from the same constants, not read back from MediaStore; for example,
        // displayName "IMG_1.jpg" yields "DCIM/<SUBDIR>/IMG_1.jpg".
        return "${Environment.DIRECTORY_DCIM}/$SUBDIR/$displayName"
    }

    /** Copie un fichier vidéo vers MOVIES/Kyklops. Renvoie le chemin relatif ou null. */
    fun saveVideo(context: Context, src: File, displayName: String): String? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_MOVIES}/$SUBDIR",
                )
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            values,
        ) ?: return null

        try {
            // The source file is streamed with copyTo, and use closes both streams even if copying
            // throws.
            resolver.openOutputStream(uri)?.use { out ->
                FileInputStream(src).use { ins -> ins.copyTo(out) }
            } ?: return null
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            return null
        }
        markDone(context, uri, isImage = false)
        return "${Environment.DIRECTORY_MOVIES}/$SUBDIR/$displayName"
    }

    private fun markDone(context: Context, uri: Uri, isImage: Boolean) {
        // Before Q no pending flag was set, so there is nothing to clear.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        // Setting IS_PENDING to 0 publishes the finished row so galleries and other apps can see
        // it.
        context.contentResolver.update(uri, values, null, null)
    }
}
