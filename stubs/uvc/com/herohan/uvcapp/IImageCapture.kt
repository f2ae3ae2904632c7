// Stand-in for the UVC camera library (stubs/): where a still goes and how the caller hears of it.
package com.herohan.uvcapp

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri

interface IImageCapture {
    /** A new row of a MediaStore collection, written through the given resolver. */
    open class OutputFileOptions internal constructor(
        val contentResolver: ContentResolver, val saveCollection: Uri, val contentValues: ContentValues) {
        class Builder(resolver: ContentResolver, collection: Uri, values: ContentValues) {
            private val options = OutputFileOptions(resolver, collection, values)
            fun build() = options
        }
    }

    open class OutputFileResults internal constructor(val savedUri: Uri)

    interface OnImageCaptureCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(imageCaptureError: Int, message: String, cause: Throwable?)
    }
}
