/*
 * Drives a USB camera through ICameraHelper and lets the user take photos, record video, pick a
 * resolution and rotate the preview. onStart creates the helper and selects a device. The state
 * callback then opens the camera, picks a preview size, attaches the TextureView surface and sets
 * isConnected, which every user action checks first. Connected and disconnected UI changes and
 * capture results are posted through ui onto the main-thread handler, which also runs the
 * recording timer and dot blink. On Android Q and later, captures are written to MediaStore
 * entries marked pending and released by clearPending. onDestroyView releases the helper and
 * forgets the device, so the next onStart starts over.
 */
package com.ixtevo.kyklops

import android.content.ContentValues
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.herohan.uvcapp.CameraHelper
import com.herohan.uvcapp.ICameraHelper
import com.herohan.uvcapp.IImageCapture
import com.herohan.uvcapp.VideoCapture
import com.ixtevo.kyklops.databinding.FragmentCameraBinding
import com.serenegiant.usb.Size
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * UVC camera screen. Handles the ICameraHelper lifecycle plus photo and video
 * capture. All controls live in the bottom bar; the only on-image element is a
 * small resolution and FPS indicator pinned top-left, whose dot blinks while
 * recording. Captures go to the MediaStore (DCIM/Kyklops, Movies/Kyklops) of the
 * shared device storage.
 */
class UvcCameraFragment : Fragment() {

  /**
   * Assigned in onCreateView; because it is lateinit, stopRecAnimations checks isInitialized
   * before touching it, since it can run from onStop and onDestroyView.
   */
  private lateinit var binding: FragmentCameraBinding

  /**
   * Null until initCameraHelper runs in onStart and again after clearCameraHelper, so every action
   * null-checks it before use.
   */
  private var cameraHelper: ICameraHelper? = null

  private var usbDevice: UsbDevice? = null
  /**
   * True only between onCameraOpen and onCameraClose; photo, video and resolution actions refuse
   * to run while it is false.
   */
  private var isConnected = false

  /**
   * Set by the video capture callbacks; takePhoto does nothing while it is true, and onStop and
   * onCameraClose stop the recording when it is set.
   */
  private var isRecording = false
  /**
   * Stays empty until onCameraOpen or chooseResolution picks a size, and is shown by both
   * showReady and showRecording.
   */
  private var modeLabel = ""             // e.g. "1280 x 720 · 15 fps"

  private val rotateOptions = listOf(0, 90, 180, 270)
  /**
   * Index into rotateOptions; it starts at 0 and is not saved, so a recreated fragment starts
   * again at 0 degrees.
   */
  private var rotateIndex = 0

  // Recording indicator: a blinking dot, the REC label, the resolution and a
  // running timer, pinned to the top-left corner.
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Each run counts one second and reposts itself 1000 ms later, so it keeps ticking until
   * removeCallbacks cancels it; showRecording posts the first run after a delay, so the timer
   * reads 00:01 after one second.
   */
  private val timerRunnable = object : Runnable {
    override fun run() {
      recSeconds++
      binding.recTimer.text = formatTime(recSeconds)
      handler.postDelayed(this, 1000)
    }
  }

  /**
   * Switches the dot between full alpha and 0.2 every 500 ms, one full on and off cycle per
   * second, until stopRecAnimations removes it and restores alpha 1.
   */
  private val blinkRunnable = object : Runnable {
    override fun run() {
      binding.recDot.alpha = if (binding.recDot.alpha == 1f) 0.2f else 1f
      handler.postDelayed(this, 500)
    }
  }

  private var recSeconds = 0


  /**
   * The expected order is onAttach, then selectDevice, then onDeviceOpen, then openCamera, then
   * onCameraOpen; closing runs onCameraClose, then onDeviceClose, then onDetach.
   */
  private val stateCallback = object : ICameraHelper.StateCallback {
    override fun onAttach(device: UsbDevice) {
      // Only the first attached device is taken; later attaches are ignored until usbDevice is
      // cleared.
      if (usbDevice == null) {
        selectDevice(device)
      }
    }

    // Opens the camera on every device open, whether or not it is the first.
    override fun onDeviceOpen(device: UsbDevice, isFirstOpen: Boolean) {
      cameraHelper?.openCamera()
    }

    override fun onCameraOpen(device: UsbDevice) {
      val helper = cameraHelper ?: return

      // The size is set before startPreview, so the preview starts in the chosen mode; if
      // pickTargetSize returns null, the helper keeps its own size and modeLabel is left
      // unchanged.
      pickTargetSize(helper.supportedSizeList)?.also {
        helper.previewSize = it
        modeLabel = sizeLabel(it.width, it.height, it.fps)
      }

      helper.startPreview()
      // Reads the size back from the helper after the start, so the aspect ratio follows the size
      // actually in use.
      helper.previewSize?.let {
        binding.previewView.setAspectRatio(it.width, it.height)
      }
      // Attaches the surface only if the TextureView already has one; otherwise
      // onSurfaceTextureAvailable attaches it later.
      binding.previewView.surfaceTexture?.let {
        helper.addSurface(it, false)
      }
      DiagInfo.update(device, helper.supportedSizeList, helper.previewSize)
      // Set before the UI update is posted, so button handlers see the camera as usable straight
      // away.
      isConnected = true

      ui {
        onConnectedUi()
      }
    }

    // Stops any recording before the surface is detached and isConnected is cleared.
    override fun onCameraClose(device: UsbDevice) {
      if (isRecording) {
        cameraHelper?.stopRecording()
      }
      binding.previewView.surfaceTexture?.let {
        cameraHelper?.removeSurface(it)
      }
      isConnected = false
      ui {
        onDisconnectedUi()
      }
    }
    override fun onDeviceClose(device: UsbDevice) {}
    override fun onDetach(device: UsbDevice) {
    // Clearing usbDevice lets the next onAttach select a device again.
    if (device == usbDevice) {
      usbDevice = null
     }
    }
    override fun onCancel(device: UsbDevice) {
        if (device == usbDevice) { 
          usbDevice = null
    } 
   }

  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    binding = FragmentCameraBinding.inflate(inflater, container, false); return binding.root
  }

  /**
   * Wires the bottom bar cells; tapping the preview itself also takes a photo.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.cellPhoto.setOnClickListener { takePhoto() }
    binding.cellVideo.setOnClickListener { toggleVideo() }
    binding.cellResolution.setOnClickListener { chooseResolution() }
    binding.cellRotation.setOnClickListener { rotate() }
    binding.cellSettings.setOnClickListener { startActivity(Intent(requireContext(), SettingsActivity::class.java)) }
        binding.previewView.setOnClickListener { takePhoto() }

        // Pad the toolbar for the gesture bar and offset the indicator from the system bars.
        val gap = (6f * resources.displayMetrics.density).toInt()
        // The listener reruns whenever the insets change, so the spacing follows rotation and
        // system bar changes.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
      val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        // The bottom padding equals the system bar inset plus gap, which is 6 dp in pixels; for
        // example, a density of 2 gives a gap of 12 px.
        binding.controlBar.setPadding(
        binding.controlBar.paddingLeft,
        binding.controlBar.paddingTop,
        binding.controlBar.paddingRight,
        sb.bottom + gap
      )
            (binding.recBar.layoutParams as ViewGroup.MarginLayoutParams).apply {
        // The indicator sits two gaps inside the top-left system bar insets; at a density of 2
        // that is the inset plus 24 px.
        topMargin = sb.top + gap * 2; leftMargin = sb.left + gap * 2
      }
      // Assigning the params back requests a new layout, so the changed margins take effect.
      binding.recBar.layoutParams = binding.recBar.layoutParams
      // The insets are returned unconsumed, so child views still receive them.
      insets
    }
    // Covers a surface that becomes ready after the camera has opened; if the helper is still
    // null, onCameraOpen attaches the surface instead.
    binding.previewView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
      override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) { cameraHelper?.addSurface(s, false) }
      // Returning true lets the TextureView release the SurfaceTexture once the camera stops
      // drawing to it.
      override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean { cameraHelper?.removeSurface(s); return true }
      override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
      override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
    }
  }

  override fun onStart() {
    super.onStart(); initCameraHelper()
    // Picks the first device already listed; devices plugged in later arrive through onAttach.
    if (usbDevice == null) cameraHelper?.deviceList?.firstOrNull()?.let { selectDevice(it) }
  }

  /**
   * The helper and device selection survive onStop and are released only in onDestroyView.
   */
  override fun onStop() {
    super.onStop()
    if (isRecording) cameraHelper?.stopRecording()
    stopRecAnimations()
  }

  override fun onDestroyView() { super.onDestroyView(); stopRecAnimations(); clearCameraHelper() }

  // ---- Camera helper ----
  private fun initCameraHelper() {
    // Makes repeated onStart calls reuse the existing helper.
    if (cameraHelper != null) return
    cameraHelper = CameraHelper().apply {
      setStateCallback(stateCallback)
      setImageCaptureConfig(imageCaptureConfig.setJpegCompressionQuality(90))
      // The video encoder frame rate is fixed here, independent of the preview rate chosen by
      // pickTargetSize or chooseResolution.
      setVideoCaptureConfig(videoCaptureConfig.setBitRate(6_553_600).setVideoFrameRate(25).setIFrameInterval(1))
    }
  }
  /**
   * Clearing usbDevice lets onStart select a device again after the view is recreated.
   */
  private fun clearCameraHelper() { cameraHelper?.release(); cameraHelper = null; usbDevice = null }
  /**
   * usbDevice is set first, so an onAttach arriving meanwhile does not select a second device.
   */
  private fun selectDevice(device: UsbDevice) { usbDevice = device; cameraHelper?.selectDevice(device) }

  // Resolve the saved resolution or fall back to the largest candidate (capped to 15 fps).
  private fun pickTargetSize(sizes: List<Size>?): Size? {
    // A null result makes onCameraOpen keep the helper's current size.
    if (sizes.isNullOrEmpty()) return null
    // A saved entry matches on width and height, and on type unless the saved type is negative.
    // Its saved fps is kept if it is positive and the size either has no rate list or lists it.
    // For example, a saved 30 with rates [30, 15] gives 30, while a saved 60 falls back to
    // cappedFps. The chosen Size from the helper's list is modified in place.
    Prefs.getResolution(requireContext())?.let { saved ->
      sizes.firstOrNull { it.width == saved.width && it.height == saved.height &&
            (saved.type < 0 || it.type == saved.type) }?.let { sz ->
        sz.fps = (saved.fps.takeIf { f -> f > 0 && sz.fpsList?.contains(f) != false }) ?: cappedFps(sz)
        return sz
      }
    }
    // Area decides: 1920 x 1080 (2,073,600 px) beats 1280 x 720 (921,600 px).
    val pick = sizes.maxByOrNull { it.width * it.height } ?: return null
    pick.fps = cappedFps(pick)
    return pick
  }

  // ---- UI helpers ----
  private fun onConnectedUi() { binding.hintTv.visibility = View.GONE; if (!isRecording) showReady() }
  /**
   * Shows the connect hint and hides the indicator along with its running animations.
   */
  private fun onDisconnectedUi() { binding.hintTv.visibility = View.VISIBLE; hideIndicator() }

  /**
   * Cancels the timer and blink first, so none of them keep updating a ready indicator.
   */
  private fun showReady() {
    stopRecAnimations()
    binding.recBar.visibility = View.VISIBLE
    binding.recDot.alpha = 1f
    setDotColor(R.color.rec_idle)
    binding.recText.setText(R.string.status_ready)
    binding.resText.text = modeLabel
    binding.recTimer.visibility = View.GONE
  }
  private fun showRecording() {
    binding.recBar.visibility = View.VISIBLE
    setDotColor(R.color.rec_on); binding.recText.setText(R.string.rec_label)
    binding.resText.text = modeLabel
    binding.recTimer.visibility = View.VISIBLE
    recSeconds = 0; binding.recTimer.text = formatTime(0)
    // The timer's first tick comes after one second while the blink starts at once; recSeconds is
    // reset here, so each recording counts from zero.
    handler.postDelayed(timerRunnable, 1000)
    handler.post(blinkRunnable)
  }
  private fun hideIndicator() {
    stopRecAnimations()
    binding.recBar.visibility = View.GONE
  }
  private fun stopRecAnimations() {
    handler.removeCallbacks(timerRunnable)
    handler.removeCallbacks(blinkRunnable)
    if (::binding.isInitialized) binding.recDot.alpha = 1f
  }
  private fun setDotColor(colorRes: Int) {
    binding.recDot.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), colorRes))
  }
  /**
   * Minutes do not wrap into hours: 125 seconds gives "02:05", and 3600 gives "60:00".
   */
  private fun formatTime(seconds: Int) = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
  /**
   * Posts even when already on the main thread, and drops the block if the fragment is no longer
   * added by the time it runs.
   */
  private fun ui(block: () -> Unit) = handler.post { if (isAdded) block() }

  // ---- Capture ----
  private fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

  /**
   * On Q and later, IS_PENDING=1 hides the new entry from other apps until clearPending resets it
   * after the save; older versions set neither the folder nor the pending flag.
   */
  private fun imageOptions(displayName: String): IImageCapture.OutputFileOptions {
    val cv = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, displayName); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Kyklops")
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
    }
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    return IImageCapture.OutputFileOptions.Builder(requireContext().contentResolver, collection, cv).build()
  }

  private fun videoOptions(displayName: String): VideoCapture.OutputFileOptions {
    val cv = ContentValues().apply {
      put(MediaStore.Video.Media.DISPLAY_NAME, displayName); put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Kyklops")
        put(MediaStore.Video.Media.IS_PENDING, 1)
      }
    }
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    return VideoCapture.OutputFileOptions.Builder(requireContext().contentResolver, collection, cv).build()
  }

  private fun clearPending(uri: Uri?) {
    // Returns early before Q, because nothing was marked pending there; update failures are caught
    // by runCatching and ignored.
    if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val cv = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
    runCatching { requireContext().contentResolver.update(uri, cv, null, null) }
  }

  private fun takePhoto() {
    val h = cameraHelper
    if (h == null || !isConnected || !h.isCameraOpened) { toast(getString(R.string.toast_camera_not_connected)); return }
    // Taps while recording are ignored without any message.
    if (isRecording) return
          h.takePicture(imageOptions("kyklops" + stamp() + ".jpg"), object : IImageCapture.OnImageCaptureCallback {
      override fun onImageSaved(results: IImageCapture.OutputFileResults) {
        clearPending(results.savedUri)
        ui { toast(getString(R.string.toast_photo_saved, "DCIM/Kyklops")) }
      }
      override fun onError(error: Int, message: String, cause: Throwable?) { ui { toast(getString(R.string.toast_photo_error, message)) } }
    })
  }

  private fun toggleVideo() {
    val h = cameraHelper
    if (h == null || !isConnected || !h.isCameraOpened) { toast(getString(R.string.toast_camera_not_connected)); return }
    // Checks the helper's own recording state to decide whether to stop; the stop completes in
    // onVideoSaved or onError, which reset the flag and the UI.
    if (h.isRecording) { h.stopRecording(); return }
        h.startRecording(videoOptions("kyklops" + stamp() + ".mp4"), object : VideoCapture.OnVideoCaptureCallback {
      // The flag is set when the recorder reports its start, not when the button is pressed.
      override fun onStart() { isRecording = true; ui { binding.labelVideo.setText(R.string.btn_video_stop); showRecording() } }
      override fun onVideoSaved(results: VideoCapture.OutputFileResults) {
        isRecording = false; clearPending(results.savedUri)
        ui { binding.labelVideo.setText(R.string.btn_video); showReady(); toast(getString(R.string.toast_video_saved, "Movies/Kyklops")) }
      }
      override fun onError(error: Int, message: String, cause: Throwable?) {
        isRecording = false
        ui { binding.labelVideo.setText(R.string.btn_video); showReady(); toast(getString(R.string.toast_video_error, message)) }
      }
    })
  }

  // ---- Resolution & capabilities ----
  private fun chooseResolution() {
    // Both a missing connection and an empty size list show the same connect-first message.
    val helper = cameraHelper
    if (helper == null || !isConnected) { toast(getString(R.string.toast_connect_first)); return }
    val sizes = helper.supportedSizeList
    if (sizes.isNullOrEmpty()) { toast(getString(R.string.toast_connect_first)); return }
    // One entry per size and frame rate, largest area and fastest rate first.
    val expanded = sizes.flatMap { s ->
      val rates = s.fpsList?.takeIf { it.isNotEmpty() }?.sortedDescending() ?: listOf(s.fps)
      // One entry per rate; for example, 1280 x 720 with rates [30, 15] yields 30 fps and then 15
      // fps, while a size with no rate list yields one entry at its current fps.
      rates.map { fps -> Size(s.type, s.width, s.height, fps, s.fpsList) }
    }.sortedWith(compareByDescending<Size> { it.width * it.height }.thenByDescending { it.fps })
    val labels = expanded.map { "${it.width} x ${it.height}   ·   ${it.fps} fps" }.toTypedArray()
    AlertDialog.Builder(requireContext()).setTitle(R.string.dialog_resolution_title).setItems(labels) { _, idx ->
      val size = expanded[idx]
      // Selections made while a recording runs are dropped without changing anything.
      if (helper.isRecording) return@setItems
      // The preview is stopped and restarted so the new size and rate take effect.
      helper.stopPreview(); helper.previewSize = size; helper.startPreview()
      binding.previewView.setAspectRatio(size.width, size.height)
      modeLabel = sizeLabel(size.width, size.height, size.fps)
      binding.resText.text = modeLabel
      // Saves the type as well, so pickTargetSize can match the same format when the camera next
      // opens.
      Prefs.saveResolution(requireContext(), size.width, size.height, size.type, size.fps)
    }.show()
  }

  /**
   * Cycles 0, 90, 180, 270 and back to 0, applying the angle through the helper's preview config.
   */
  private fun rotate() { val h = cameraHelper ?: return; rotateIndex = (rotateIndex + 1) % rotateOptions.size
    val deg = rotateOptions[rotateIndex]; h.previewConfig = h.previewConfig.setRotation(deg); toast(getString(R.string.toast_rotation, deg)) }

  private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
  private fun sizeLabel(w: Int, h: Int, fps: Int) = "$w x $h · $fps fps"

  // Highest supported rate within the cap, else the lowest positive rate.
  private fun cappedFps(size: Size, cap: Int = FPS_CAP): Int {
    // With rates [30, 20, 10, 5] and a cap of 15 the result is 10; with [30, 60] no rate fits, so
    // the lowest positive rate, 30, is used; with no positive rate it keeps size.fps.
    val rates = size.fpsList
    if (rates != null && rates.isNotEmpty()) {
      return rates.filter { it in 1..cap }.maxOrNull() ?: rates.filter { it > 0 }.minOrNull() ?: size.fps
    }
    // Without a rate list, a current rate of 10 is kept, while 30 or 0 become the cap of 15.
    return if (size.fps in 1..cap) size.fps else cap
  }

  /**
   * The default cap used by cappedFps when the saved preference is absent or cannot be used.
   */
  companion object { private const val FPS_CAP = 15 }
}
