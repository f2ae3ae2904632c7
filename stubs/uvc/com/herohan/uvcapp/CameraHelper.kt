// Stand-in for the UVC camera library (stubs/). Its devices are the USB video class devices of
// Android's UsbManager; the camera behind one is StandInCamera. State callbacks come on the main
// thread; capture callbacks come on the caller's thread once the MediaStore row is written.
package com.herohan.uvcapp

import android.app.ActivityThread
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbConstants.USB_CLASS_VIDEO
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.serenegiant.usb.Size
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

private const val ERROR_FILE_IO = 1

class CameraHelper : ICameraHelper {
    private val context: Context = ActivityThread.currentApplication()
    private val main = Handler(Looper.getMainLooper())
    private val surfaces = HashSet<Any>()
    private var callback: ICameraHelper.StateCallback? = null
    private var device: UsbDevice? = null
    private var cameraOpened = false
    private var previewing = false
    private var recording: Triple<Uri, VideoCapture.OutputFileOptions, VideoCapture.OnVideoCaptureCallback>? = null

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)?.takeIf(::isVideoDevice) ?: return
            val cb = callback ?: return
            if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) return cb.onAttach(d)
            if (d == device) closeDevice()
            cb.onDetach(d)
        }
    }

    override fun setStateCallback(callback: ICameraHelper.StateCallback) {
        this.callback = callback
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
        context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED)
        for (d in deviceList) main.post { this.callback?.onAttach(d) }
    }

    override val deviceList get() = context.getSystemService(UsbManager::class.java).deviceList.values.filter(::isVideoDevice)

    private fun isVideoDevice(d: UsbDevice) =
        d.deviceClass == USB_CLASS_VIDEO || (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == USB_CLASS_VIDEO }

    override fun selectDevice(d: UsbDevice) {
        main.post {
            val firstOpen = d != device
            callback?.let { device = d; it.onDeviceOpen(d, firstOpen) }
        }
    }

    override fun openCamera() {
        main.post {
            val d = device ?: return@post
            val cb = callback?.takeIf { !cameraOpened } ?: return@post
            cameraOpened = true
            previewSize = StandInCamera.modesOf(d.deviceName)[0]
            cb.onCameraOpen(d)
        }
    }

    override val isCameraOpened get() = cameraOpened
    override val supportedSizeList get() = device?.takeIf { cameraOpened }?.let { StandInCamera.modesOf(it.deviceName) }
    override var previewSize: Size? = null
    override var previewConfig = PreviewConfig()
    private var image = ImageCaptureConfig()
    override val imageCaptureConfig get() = image
    override fun setImageCaptureConfig(config: ImageCaptureConfig) { image = config }
    private var video = VideoCaptureConfig()
    override val videoCaptureConfig get() = video
    override fun setVideoCaptureConfig(config: VideoCaptureConfig) { video = config }
    override val isRecording get() = recording != null
    override fun startPreview() { previewing = cameraOpened }
    override fun stopPreview() { previewing = false }
    override fun addSurface(surface: Any, isRecordable: Boolean) { surfaces.add(surface) }
    override fun removeSurface(surface: Any) { surfaces.remove(surface) }

    /** A still of the preview: one grey frame of the preview size, as JPEG at the configured quality. */
    private fun still(): ByteArray {
        val size = previewSize!!
        val frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        return ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, image.quality, it) }
            .toByteArray()
    }

    /** The options' new row, or null after telling onError when there is no preview or no row. */
    private fun insert(options: IImageCapture.OutputFileOptions, onError: (Int, String, Throwable?) -> Unit): Uri? {
        val uri = if (previewing) options.contentResolver.insert(options.saveCollection, options.contentValues) else null
        if (uri == null) onError(ERROR_FILE_IO, if (previewing) "insert failed" else "preview not started", null)
        return uri
    }

    /** Writes the data into the row; on failure deletes the row and tells onError. */
    private fun write(options: IImageCapture.OutputFileOptions, uri: Uri, data: ByteArray, onError: (Int, String, Throwable?) -> Unit) =
        try {
            (options.contentResolver.openOutputStream(uri) ?: throw IOException("no stream for $uri")).use { it.write(data) }
            true
        } catch (e: Exception) {
            options.contentResolver.delete(uri, null, null)
            onError(ERROR_FILE_IO, e.message.toString(), e)
            false
        }

    override fun takePicture(options: IImageCapture.OutputFileOptions, cb: IImageCapture.OnImageCaptureCallback) {
        val uri = insert(options, cb::onError) ?: return
        if (write(options, uri, still(), cb::onError)) cb.onImageSaved(IImageCapture.OutputFileResults(uri))
    }

    override fun startRecording(options: VideoCapture.OutputFileOptions, cb: VideoCapture.OnVideoCaptureCallback) {
        if (recording != null) return
        recording = Triple(insert(options, cb::onError) ?: return, options, cb)
        cb.onStart()
    }

    /** Writes what was recorded: an MP4 whose media box holds a still of the preview. */
    override fun stopRecording() {
        val (uri, options, cb) = recording ?: return
        recording = null
        val frame = still()
        val mp4 = ByteBuffer.allocate(32 + frame.size).putInt(24).put("ftypisom".toByteArray()).putInt(0x200)
            .put("isommp41".toByteArray()).putInt(8 + frame.size).put("mdat".toByteArray()).put(frame)
        if (write(options, uri, mp4.array(), cb::onError)) cb.onVideoSaved(VideoCapture.OutputFileResults(uri))
    }

    private fun closeDevice() {
        val d = device ?: return
        if (cameraOpened) {
            callback?.onCameraClose(d)
            stopRecording()
            cameraOpened = false
            previewing = false
        }
        device = null
        callback?.onDeviceClose(d)
    }

    override fun release() {
        closeDevice()
        surfaces.clear()
        if (callback != null) context.unregisterReceiver(usbReceiver)
        callback = null
    }
}

/** The camera behind each plugged-in video device: whoever plugs one in may give its modes, else DEFAULT_MODES. */
object StandInCamera {
    /** Type 7 is MJPEG. */
    private val DEFAULT_MODES = listOf(Size(7, 640, 480, 30, listOf(30, 15)), Size(7, 1280, 720, 30, listOf(30, 15)),
        Size(7, 1920, 1080, 30, listOf(30, 15, 5)))
    private val modes = ConcurrentHashMap<String, List<Size>>()

    /** The modes of the camera at this device name; null for DEFAULT_MODES. */
    fun setModes(deviceName: String, modes: List<Size>?) {
        if (modes == null) this.modes.remove(deviceName) else this.modes[deviceName] = modes
    }

    /** Fresh copies, so a caller that edits a mode does not change the camera. */
    internal fun modesOf(deviceName: String) =
        (modes[deviceName] ?: DEFAULT_MODES).map { Size(it.type, it.width, it.height, it.fps, it.fpsList) }
}
