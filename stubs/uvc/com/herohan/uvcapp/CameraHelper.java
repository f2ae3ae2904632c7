// Stand-in for the UVC camera library (stubs/). Its devices are the USB video class devices of
// Android's UsbManager; the camera behind one is StandInCamera. State callbacks come on the main
// thread; capture callbacks come on the caller's thread once the MediaStore row is written.
package com.herohan.uvcapp;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.serenegiant.usb.Size;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CameraHelper implements ICameraHelper {
    private final Context context = ActivityThread.currentApplication();
    private final UsbManager usbManager = context.getSystemService(UsbManager.class);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Object> surfaces = new HashSet<>();
    private StateCallback callback;
    private UsbDevice device;
    private boolean cameraOpened, previewing;
    private Size previewSize;
    private PreviewConfig previewConfig = new PreviewConfig();
    private ImageCaptureConfig imageCaptureConfig = new ImageCaptureConfig();
    private VideoCaptureConfig videoCaptureConfig = new VideoCaptureConfig();
    private VideoCapture.OutputFileOptions videoOptions;
    private VideoCapture.OnVideoCaptureCallback videoCallback;
    private Uri videoUri;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            if (d == null || !isVideoDevice(d) || callback == null) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                callback.onAttach(d);
            } else {
                if (d.equals(device)) closeDevice();
                callback.onDetach(d);
            }
        }
    };

    @Override
    public void setStateCallback(StateCallback callback) {
        this.callback = callback;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        for (UsbDevice d : getDeviceList()) {
            main.post(() -> { if (this.callback != null) this.callback.onAttach(d); });
        }
    }

    @Override
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> list = new ArrayList<>();
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (isVideoDevice(d)) list.add(d);
        }
        return list;
    }

    private static boolean isVideoDevice(UsbDevice d) {
        if (d.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }

    @Override
    public void selectDevice(UsbDevice d) {
        main.post(() -> {
            if (callback == null) return;
            boolean firstOpen = !d.equals(device);
            device = d;
            callback.onDeviceOpen(d, firstOpen);
        });
    }

    @Override
    public void openCamera() {
        main.post(() -> {
            if (device == null || cameraOpened || callback == null) return;
            cameraOpened = true;
            previewSize = StandInCamera.modesOf(device.getDeviceName()).get(0);
            callback.onCameraOpen(device);
        });
    }

    @Override
    public boolean isCameraOpened() {
        return cameraOpened;
    }

    @Override
    public List<Size> getSupportedSizeList() {
        return cameraOpened ? StandInCamera.modesOf(device.getDeviceName()) : null;
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public void setPreviewSize(Size size) {
        previewSize = size;
    }

    @Override
    public void startPreview() {
        previewing = cameraOpened;
    }

    @Override
    public void stopPreview() {
        previewing = false;
    }

    @Override
    public void addSurface(Object surface, boolean isRecordable) {
        surfaces.add(surface);
    }

    @Override
    public void removeSurface(Object surface) {
        surfaces.remove(surface);
    }

    @Override
    public PreviewConfig getPreviewConfig() {
        return previewConfig;
    }

    @Override
    public void setPreviewConfig(PreviewConfig config) {
        previewConfig = config;
    }

    @Override
    public ImageCaptureConfig getImageCaptureConfig() {
        return imageCaptureConfig;
    }

    @Override
    public void setImageCaptureConfig(ImageCaptureConfig config) {
        imageCaptureConfig = config;
    }

    @Override
    public VideoCaptureConfig getVideoCaptureConfig() {
        return videoCaptureConfig;
    }

    @Override
    public void setVideoCaptureConfig(VideoCaptureConfig config) {
        videoCaptureConfig = config;
    }

    /** A still of the preview: one grey frame of the preview size, as JPEG at the configured quality. */
    private byte[] still() {
        Bitmap frame = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, imageCaptureConfig.getJpegCompressionQuality(), jpeg);
        frame.recycle();
        return jpeg.toByteArray();
    }

    private static void write(ContentResolver resolver, Uri uri, byte[] data) throws IOException {
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) throw new IOException("no stream for " + uri);
            out.write(data);
        }
    }

    @Override
    public void takePicture(IImageCapture.OutputFileOptions options, IImageCapture.OnImageCaptureCallback cb) {
        if (!previewing) {
            cb.onError(IImageCapture.ERROR_FILE_IO, "preview not started", null);
            return;
        }
        Uri uri = options.contentResolver.insert(options.saveCollection, options.contentValues);
        if (uri == null) {
            cb.onError(IImageCapture.ERROR_FILE_IO, "insert failed", null);
            return;
        }
        try {
            write(options.contentResolver, uri, still());
        } catch (Exception e) {
            options.contentResolver.delete(uri, null, null);
            cb.onError(IImageCapture.ERROR_FILE_IO, String.valueOf(e.getMessage()), e);
            return;
        }
        cb.onImageSaved(new IImageCapture.OutputFileResults(uri));
    }

    @Override
    public void startRecording(VideoCapture.OutputFileOptions options, VideoCapture.OnVideoCaptureCallback cb) {
        if (!previewing || videoUri != null) {
            cb.onError(VideoCapture.ERROR_FILE_IO, "preview not started", null);
            return;
        }
        Uri uri = options.contentResolver.insert(options.saveCollection, options.contentValues);
        if (uri == null) {
            cb.onError(VideoCapture.ERROR_FILE_IO, "insert failed", null);
            return;
        }
        videoOptions = options;
        videoCallback = cb;
        videoUri = uri;
        cb.onStart();
    }

    /** Writes what was recorded: an MP4 whose media box holds a still of the preview. */
    @Override
    public void stopRecording() {
        if (videoUri == null) return;
        Uri uri = videoUri;
        ContentResolver resolver = videoOptions.contentResolver;
        VideoCapture.OnVideoCaptureCallback cb = videoCallback;
        videoUri = null;
        videoOptions = null;
        videoCallback = null;
        try {
            byte[] frame = still();
            ByteBuffer mp4 = ByteBuffer.allocate(24 + 8 + frame.length);
            mp4.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII))
                    .putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
            mp4.putInt(8 + frame.length).put("mdat".getBytes(StandardCharsets.US_ASCII)).put(frame);
            write(resolver, uri, mp4.array());
        } catch (Exception e) {
            resolver.delete(uri, null, null);
            cb.onError(VideoCapture.ERROR_FILE_IO, String.valueOf(e.getMessage()), e);
            return;
        }
        cb.onVideoSaved(new VideoCapture.OutputFileResults(uri));
    }

    @Override
    public boolean isRecording() {
        return videoUri != null;
    }

    private void closeDevice() {
        if (device == null) return;
        UsbDevice d = device;
        if (cameraOpened) {
            if (callback != null) callback.onCameraClose(d);
            stopRecording();
            cameraOpened = false;
            previewing = false;
        }
        device = null;
        if (callback != null) callback.onDeviceClose(d);
    }

    @Override
    public void release() {
        closeDevice();
        surfaces.clear();
        if (callback != null) context.unregisterReceiver(usbReceiver);
        callback = null;
    }
}
