/*
 * Shared helpers for the Robolectric tests: reach the application, run the main looper, launch
 * MainActivity through its launcher intent, open settings by its cell, plug and unplug a USB video
 * device through UsbManager's shadow, read shown texts, dialogs and toasts, and poll with a
 * deadline. TestMediaStore answers MediaStore's authority with rows in memory and bytes in temp
 * files, with switches that make inserts or writes fail. Plugging sets the device's modes before
 * it appears; a broadcast, followed by an idle, reaches a running app, while devices present at
 * launch are found without one.
 */
package com.ixtevo.kyklops

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.herohan.uvcapp.StandInCamera
import com.serenegiant.usb.Size
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/**
 * Runs the tasks queued on the main looper, so posted callbacks have happened before a test
 * asserts.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

fun grantCameraPermissions() =
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

/** Starts MainActivity as Android does: the manifest's launcher entry. */
fun launchApp(): ActivityController<MainActivity> {
    // Fails fast if the manifest's launcher entry no longer points at MainActivity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    check(intent.component!!.className == MainActivity::class.java.name)
    // setup() runs create, start and resume; the idle then runs what they posted.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

/** Opens the settings as a person does: the camera screen's settings cell. */
fun openSettings(): SettingsActivity {
    grantCameraPermissions()
    val main = launchApp().get()
    main.findViewById<View>(R.id.cellSettings).performClick()
    // Robolectric records the started intent rather than starting it, so the settings activity is
    // built from that intent.
    return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        .also { idle() }
}

/**
 * Null when no dialog was shown or the latest one is dismissed; a latest dialog that is not an
 * AlertDialog makes the cast throw.
 */
fun shownDialog() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** Plugs a stand-in USB video camera into Android's UsbManager; broadcast tells running apps. */
fun plugInCamera(name: String = "/dev/bus/usb/001/002", modes: List<Size>? = null, broadcast: Boolean = false): UsbDevice {
    // Device class video, so the camera helper counts it as a camera.
    val device = UsbDevice.Builder(name, 0x1d6b, 0x0102, UsbConstants.USB_CLASS_VIDEO, 0, 0, "Stand-in", "UVC Camera",
        "1.0", arrayOf(), "0001", false, false, false, false, true).build(IUsbSerialReader.Default())
    // Modes go in before the device appears, so they are in place when the camera opens; null
    // means the default modes.
    StandInCamera.setModes(name, modes)
    // The true flag gives the app permission for the device.
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    if (broadcast) usbBroadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
    return device
}

fun unplugCamera(device: UsbDevice) {
    shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
    usbBroadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device)
}

private fun usbBroadcast(action: String, device: UsbDevice) {
    // The idle lets receivers run before the caller goes on.
    app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)); idle()
}

/** The texts a person sees on screen, in layout order. */
fun shownTexts(root: View): List<String> = when {
    // isShown is false for a detached view or one under any hidden ancestor, so whole hidden
    // subtrees drop out.
    !root.isShown -> emptyList()
    root is TextView -> listOf(root.text.toString())
    root is ViewGroup -> (0 until root.childCount).flatMap { shownTexts(root.getChildAt(it)) }
    else -> emptyList()
}

/** Waits, idling the main looper, until the condition holds or the time is up. */
fun waitFor(condition: () -> Boolean): Boolean {
    // Five-second deadline, idling and checking every 20 ms; false on timeout, for the caller to
    // assert.
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        idle(); if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/** A small MediaStore for the tests: rows in memory, bytes in files. */
class TestMediaStore : ContentProvider() {
    /**
     * Linked, so iteration follows insertion order.
     */
    val rows = linkedMapOf<Long, ContentValues>()
    private val files = mutableMapOf<Long, File>()
    private var nextId = 1L
    var failInserts = false
    var failWrites = false

    /**
     * Null for a row that was never opened for writing.
     */
    fun bytes(id: Long) = files[id]?.readBytes()
    fun rowsOf(mime: String) = rows.filterValues { it.getAsString(MediaStore.MediaColumns.MIME_TYPE) == mime }

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (failInserts) return null
        // Ids start at 1 and are never reused, even after a delete.
        val id = nextId++
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?): Int {
        // Merges into the existing row; 0 when no row has that id.
        rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0
        return 1
    }
    override fun delete(uri: Uri, where: String?, args: Array<out String>?) = if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Thrown the way an open fails on storage that refuses writes.
        if (failWrites) throw FileNotFoundException("storage is read-only")
        // One temp file per id, made on first open and reused after; deleting a row leaves its
        // file.
        val file = files.getOrPut(ContentUris.parseId(uri)) { File.createTempFile("media", null).apply { deleteOnExit() } }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Registered under MediaStore.AUTHORITY, so resolver calls on MediaStore URIs reach this
         * instance.
         */
        fun install(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
