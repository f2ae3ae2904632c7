// Stand-in for the UVC camera library (stubs/): what the app asks of a USB camera.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;
import com.serenegiant.usb.Size;
import java.util.List;

public interface ICameraHelper {
    /** Called on the main thread as devices come, open, close and go. */
    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);
    }

    void setStateCallback(StateCallback callback);

    List<UsbDevice> getDeviceList();

    void selectDevice(UsbDevice device);

    void openCamera();

    boolean isCameraOpened();

    List<Size> getSupportedSizeList();

    Size getPreviewSize();

    void setPreviewSize(Size size);

    void startPreview();

    void stopPreview();

    void addSurface(Object surface, boolean isRecordable);

    void removeSurface(Object surface);

    PreviewConfig getPreviewConfig();

    void setPreviewConfig(PreviewConfig config);

    ImageCaptureConfig getImageCaptureConfig();

    void setImageCaptureConfig(ImageCaptureConfig config);

    VideoCaptureConfig getVideoCaptureConfig();

    void setVideoCaptureConfig(VideoCaptureConfig config);

    void takePicture(IImageCapture.OutputFileOptions options, IImageCapture.OnImageCaptureCallback callback);

    void startRecording(VideoCapture.OutputFileOptions options, VideoCapture.OnVideoCaptureCallback callback);

    void stopRecording();

    boolean isRecording();

    void release();
}
