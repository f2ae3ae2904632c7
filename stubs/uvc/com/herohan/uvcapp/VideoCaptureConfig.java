// Stand-in for the UVC camera library (stubs/): settings of a video capture, kept as given.
package com.herohan.uvcapp;

public class VideoCaptureConfig {
    private int bitRate, videoFrameRate, iFrameInterval;

    public VideoCaptureConfig setBitRate(int bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    public VideoCaptureConfig setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
        return this;
    }

    public VideoCaptureConfig setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
        return this;
    }
}
