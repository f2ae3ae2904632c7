/*
 * Keeps the last-seen USB camera details in static fields so other code can read them without
 * holding a camera. update() overwrites every field in turn. Calling it always sets hasCamera to
 * true, even when device is null. In that case vendorId and productId fall back to -1.
 */
package com.ixtevo.kyklops

import android.hardware.usb.UsbDevice
import com.serenegiant.usb.Size

/**
 * Last-known USB camera snapshot for the debug report, so the report can be
 * generated without a live camera reference.
 */
object DiagInfo {
    @Volatile var hasCamera = false
    @Volatile var name: String? = null
    @Volatile var product: String? = null
    @Volatile var vendorId = -1
    @Volatile var productId = -1
    @Volatile var currentMode: String? = null
    @Volatile var modes: List<String> = emptyList()

    fun update(device: UsbDevice?, sizes: List<Size>?, current: Size?) {
        hasCamera = true
        name = device?.deviceName
        // Any exception thrown while reading productName is caught, and product is left null.
        product = runCatching { device?.productName }.getOrNull()
        vendorId = device?.vendorId ?: -1
        productId = device?.productId ?: -1
        currentMode = current?.let { "${it.width}x${it.height}@${it.fps} t${it.type}" }
        // Each size becomes one string. With width 1280, height 720, fpsList [30, 15] and type 7
        // the result is "1280x720 @30/15 t7". A null or empty fpsList falls back to the single fps
        // value.
        modes = sizes?.map { s ->
            val fps = s.fpsList?.takeIf { it.isNotEmpty() }?.joinToString("/") ?: s.fps.toString()
            "${s.width}x${s.height} @$fps t${s.type}"
        } ?: emptyList()
    }
}
