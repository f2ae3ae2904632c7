package com.ixtevo.kyklops

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vendorserver.VendorServer
import java.io.File

/**
 * The README's start command, not a test (`mvn test` leaves it out): starts the app as Android does,
 * with the permissions granted, the stand-in camera plugged in and the stand-in vendor server up (its
 * files under target/vendor), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val root = File("target/vendor").absoluteFile
        val dirs = listOf("www", "reports").map { File(root, it).apply { mkdirs() }.toPath() }
        VendorServer(dirs[0], dirs[1]).use { server ->
            grantCameraPermissions()
            plugInCamera()
            val activity = launchApp().get()
            waitFor { server.requests() > 0 }
            Thread.sleep(300); idle()
            println("Kyklops, camera screen:")
            shownTexts(activity.window.decorView).forEach { println("  $it") }
            shownDialog()?.let { println("Dialog: " + it.message()) }
        }
    }
}
