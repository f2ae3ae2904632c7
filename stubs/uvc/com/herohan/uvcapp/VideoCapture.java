// Stand-in for the UVC camera library (stubs/): where a recording goes and how the caller hears of it.
package com.herohan.uvcapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public class VideoCapture {
    public static final int ERROR_FILE_IO = 1;

    /** A new row of a MediaStore collection, written through the given resolver. */
    public static class OutputFileOptions extends IImageCapture.OutputFileOptions {
        OutputFileOptions(ContentResolver contentResolver, Uri saveCollection, ContentValues contentValues) {
            super(contentResolver, saveCollection, contentValues);
        }

        public static final class Builder {
            private final OutputFileOptions options;

            public Builder(ContentResolver contentResolver, Uri saveCollection, ContentValues contentValues) {
                options = new OutputFileOptions(contentResolver, saveCollection, contentValues);
            }

            public OutputFileOptions build() {
                return options;
            }
        }
    }

    public static class OutputFileResults extends IImageCapture.OutputFileResults {
        OutputFileResults(Uri savedUri) {
            super(savedUri);
        }
    }

    public interface OnVideoCaptureCallback {
        void onStart();

        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }
}
