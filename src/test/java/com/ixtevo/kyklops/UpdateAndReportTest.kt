/*
 * Runs the app's update check and debug report against a local VendorServer that serves files from
 * a temporary web folder and stores reports in another. A test writes version.json and starts the
 * server before launching, and startApp waits for a new request to reach the server before the
 * dialog is read. send() opens settings, confirms the report dialog and returns its message, whose
 * JSON must equal the stored report file exactly.
 */
package com.ixtevo.kyklops

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vendorserver.VendorServer
import java.io.File

/** The update check and the debug report, against the stand-in of the vendor's servers. */
@RunWith(RobolectricTestRunner::class)
class UpdateAndReportTest {
    @get:Rule
    val folders = TemporaryFolder()
    /**
     * Lazy, so the TemporaryFolder rule is set up before the folders are made.
     */
    private val web by lazy { folders.newFolder("www") }
    private val reports by lazy { folders.newFolder("reports") }
    /**
     * Null means no server, which startApp treats as nothing to wait for.
     */
    private var server: VendorServer? = null

    @After
    fun stop() { server?.close() }

    private fun serve(reportDir: File = reports) { server = VendorServer(web.toPath(), reportDir.toPath()) }

    private fun versionFile(json: String?) = File(web, "mobile/kyklops/version.json").run {
        // null deletes the file, so the check finds no version to read.
        parentFile!!.mkdirs(); if (json == null) delete() else writeText(json)
    }

    /** Starts the app and gives its update check time to be answered. */
    private fun startApp(): MainActivity {
        // Counts requests before the launch, so only the new update check ends the wait.
        val before = server?.requests() ?: 0
        grantCameraPermissions()
        return launchApp().get().also {
            assertTrue(waitFor { server == null || server!!.requests() > before })
            // The answer is handled after the request arrives; the pause and idle let its dialog
            // appear.
            Thread.sleep(300); idle()
        }
    }

    private fun send() = openSettings().run {
        findViewById<View>(R.id.btnReport).performClick(); idle()
        // Clicks the positive button to send, then returns the dialog's message.
        shownDialog()!!.also { it.getButton(BUTTON_POSITIVE).performClick() }.message()
    }

    @Test
    fun newerVersionShowsTheDialogWithDownloadAndLater() {
        val apk = "https://www.vendor.example/mobile/kyklops/kyklops-1.1.apk"
        versionFile("""{"versionCode": 2, "versionName": "1.1", "apkUrl": "$apk", "notes": "Faster preview"}""")
        serve()
        val activity = startApp()
        assertEquals("Version 1.1 is available.\n\nFaster preview", shownDialog()!!.message())
        shownDialog()!!.getButton(BUTTON_POSITIVE).performClick(); idle()
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, Uri.parse(apk)), listOf(download.action, download.data))
        // A second launch checks again and shows the dialog again; the negative button dismisses
        // it.
        startApp()
        shownDialog()!!.getButton(BUTTON_NEGATIVE).performClick(); idle()
        assertNull(shownDialog())
    }

    @Test
    fun noDialogForSameCodeMissingCodeBlankUrlErrorOrNoServer() {
        serve()
        val apk = "\"apkUrl\": \"https://www.vendor.example/k.apk\""
        // A versionCode equal to the app's own, no code, a blank link, and no file at all.
        for (json in listOf("""{"versionCode": 1, $apk}""", """{"versionName": "9", $apk}""",
                """{"versionCode": 9, "apkUrl": " "}""", null)) {
            versionFile(json)
            startApp()
            // The json is the failure message, null for the missing file.
            assertNull(json, shownDialog())
        }
        // With the server closed, even a newer version gives no dialog.
        server!!.close(); server = null
        versionFile("""{"versionCode": 9, $apk}""")
        startApp()
        assertNull(shownDialog())
    }

    @Test
    fun reportShowsTheJsonAndSendDeliversExactlyIt() {
        serve()
        plugInCamera()
        // The message is the intro, a blank line, then the JSON.
        val intro = app.getString(R.string.report_intro) + "\n\n"
        val message = send()
        assertTrue(message.startsWith(intro))
        val text = message.removePrefix(intro)
        val json = JSONObject(text)
        // Keys must come in exactly this order.
        assertEquals(listOf("app", "device", "screen", "locale", "camera"), json.keys().asSequence().toList())
        assertEquals("com.ixtevo.kyklops", json.getJSONObject("app").getString("package"))
        val camera = json.getJSONObject("camera")
        // Matches the default camera: its largest mode at 15 fps, and three modes.
        assertEquals(listOf(true, "1920x1080@15 t7", 3), listOf(camera.getBoolean("detected"), camera.getString("currentMode"), camera.getJSONArray("modes").length()))
        assertTrue(waitFor { lastToast() == "Report sent" })
        // The server stores exactly the JSON shown, as its only file.
        assertEquals(text, reports.listFiles()!!.single().readText())
    }

    @Test
    fun reportFailsOnAnErrorAnswerAndWithoutServer() {
        // A report folder that cannot be made: the server answers 500.
        serve(File(reports.apply { delete(); writeText("") }, "sub"))
        send()
        assertTrue(waitFor { lastToast() == "Report could not be sent" })
        server!!.close(); server = null
        // The toast text repeats, so the count of shown toasts marks when the new one appears.
        val shown = ShadowToast.shownToastCount()
        send()
        assertTrue(waitFor { ShadowToast.shownToastCount() > shown })
        assertEquals("Report could not be sent", lastToast())
    }
}
