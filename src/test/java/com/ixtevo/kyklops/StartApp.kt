package com.ixtevo.kyklops

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import vendorserver.VendorServer
import java.io.File

/**
 * The start command of the README, not a test (`mvn test` leaves it out): starts the app in
 * Robolectric as Android does, from the manifest's launcher entry, with the permissions granted, the
 * stand-in camera plugged in and the stand-in of the vendor's servers up (its files under
 * target/vendor), then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartApp {
    @Test
    fun start() {
        val root = File("target/vendor").absoluteFile
        val www = File(root, "www").apply { mkdirs() }
        VendorServer(www.toPath(), File(root, "reports").apply { mkdirs() }.toPath()).use { server ->
            grantCameraPermissions()
            plugInCamera()
            val activity = launchApp().get()
            waitFor { server.requests() > 0 }
            Thread.sleep(300)
            idle()
            println("Kyklops, camera screen:")
            shownTexts(activity.window.decorView).forEach { println("  $it") }
            shownDialog()?.let { println("Dialog: " + it.message()) }
        }
    }
}
