// Stand-in for the UVC camera library (stubs/): what the app asks of a USB camera.
package com.herohan.uvcapp

import android.hardware.usb.UsbDevice
import com.serenegiant.usb.Size

interface ICameraHelper {
    /** Called on the main thread as devices come, open, close and go. */
    interface StateCallback {
        fun onAttach(device: UsbDevice)
        fun onDeviceOpen(device: UsbDevice, isFirstOpen: Boolean)
        fun onCameraOpen(device: UsbDevice)
        fun onCameraClose(device: UsbDevice)
        fun onDeviceClose(device: UsbDevice)
        fun onDetach(device: UsbDevice)
        fun onCancel(device: UsbDevice)
    }

    val deviceList: List<UsbDevice>
    val isCameraOpened: Boolean
    val supportedSizeList: List<Size>?
    var previewSize: Size?
    var previewConfig: PreviewConfig
    val imageCaptureConfig: ImageCaptureConfig
    val videoCaptureConfig: VideoCaptureConfig
    val isRecording: Boolean

    fun setStateCallback(callback: StateCallback)
    fun selectDevice(device: UsbDevice)
    fun openCamera()
    fun startPreview()
    fun stopPreview()
    fun addSurface(surface: Any, isRecordable: Boolean)
    fun removeSurface(surface: Any)
    fun setImageCaptureConfig(config: ImageCaptureConfig)
    fun setVideoCaptureConfig(config: VideoCaptureConfig)
    fun takePicture(options: IImageCapture.OutputFileOptions, callback: IImageCapture.OnImageCaptureCallback)
    fun startRecording(options: VideoCapture.OutputFileOptions, callback: VideoCapture.OnVideoCaptureCallback)
    fun stopRecording()
    fun release()
}
