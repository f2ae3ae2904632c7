// Stand-in for the UVC camera library (stubs/): settings of a still capture.
package com.herohan.uvcapp;

public class ImageCaptureConfig {
    private int jpegCompressionQuality = 95;

    public ImageCaptureConfig setJpegCompressionQuality(int quality) {
        jpegCompressionQuality = quality;
        return this;
    }

    public int getJpegCompressionQuality() {
        return jpegCompressionQuality;
    }
}
