// Stand-in for the UVC camera library (stubs/): settings of the preview and of the captures.
package com.herohan.uvcapp

class PreviewConfig {
    private var rotation = 0

    fun setRotation(rotation: Int) = apply { this.rotation = rotation }
    fun getRotation() = rotation
}

class ImageCaptureConfig {
    internal var quality = 95

    fun setJpegCompressionQuality(quality: Int) = apply { this.quality = quality }
}

/** Taken as given: the stand-in's videos are not encoded at a rate. */
class VideoCaptureConfig {
    fun setBitRate(bitRate: Int) = this
    fun setVideoFrameRate(videoFrameRate: Int) = this
    fun setIFrameInterval(iFrameInterval: Int) = this
}
