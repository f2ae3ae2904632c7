// Stand-in for the UVC camera library (stubs/): where a recording goes and how the caller hears of it.
package com.herohan.uvcapp

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri

class VideoCapture {
    /** A new row of a MediaStore collection, written through the given resolver. */
    class OutputFileOptions internal constructor(resolver: ContentResolver, collection: Uri, values: ContentValues) :
        IImageCapture.OutputFileOptions(resolver, collection, values) {
        class Builder(resolver: ContentResolver, collection: Uri, values: ContentValues) {
            private val options = OutputFileOptions(resolver, collection, values)
            fun build() = options
        }
    }

    class OutputFileResults internal constructor(savedUri: Uri) : IImageCapture.OutputFileResults(savedUri)

    interface OnVideoCaptureCallback {
        fun onStart()
        fun onVideoSaved(outputFileResults: OutputFileResults)
        fun onError(videoCaptureError: Int, message: String, cause: Throwable?)
    }
}
