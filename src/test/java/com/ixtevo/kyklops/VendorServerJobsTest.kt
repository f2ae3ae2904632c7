package com.ixtevo.kyklops

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import vendorserver.VendorServer
import java.io.File

/** Jobs 2 and 12: the update check and the debug report, against the stand-in of the vendor's servers. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VendorServerJobsTest {
    @get:Rule
    val folders = TemporaryFolder()
    private lateinit var web: File
    private lateinit var reports: File
    private var server: VendorServer? = null

    @Before
    fun setUp() {
        web = folders.newFolder("www")
        reports = folders.newFolder("reports")
        grantCameraPermissions()
    }

    @After
    fun tearDown() {
        server?.close()
    }

    private fun serve(reportDir: File = reports) {
        server = VendorServer(web.toPath(), reportDir.toPath())
    }

    private fun versionFile(json: String?) {
        val file = File(web, "mobile/kyklops/version.json").apply { parentFile!!.mkdirs() }
        if (json == null) file.delete() else file.writeText(json)
    }

    /** Starts the app and gives its update check time to be answered. */
    private fun startApp(): MainActivity {
        val before = server?.requests() ?: 0
        val activity = launchApp().get()
        assertTrue(waitFor { server == null || server!!.requests() > before })
        Thread.sleep(300)
        idle()
        return activity
    }

    @Test
    fun newerVersionShowsTheDialogWithDownloadAndLater() {
        val apk = "https://www.vendor.example/mobile/kyklops/kyklops-1.1.apk"
        versionFile("""{"versionCode": 2, "versionName": "1.1", "apkUrl": "$apk", "notes": "Faster preview"}""")
        serve()
        val activity = startApp()
        val dialog = shownDialog()!!
        assertEquals("Version 1.1 is available.\n\nFaster preview", dialog.message())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(Uri.parse(apk), download.data)

        startApp()
        shownDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(null, shownDialog())
    }

    @Test
    fun noDialogForSameCodeMissingCodeBlankUrlErrorOrNoServer() {
        serve()
        val apk = "\"apkUrl\": \"https://www.vendor.example/k.apk\""
        for (json in listOf("""{"versionCode": 1, $apk}""", """{"versionName": "9", $apk}""",
                """{"versionCode": 9, "apkUrl": " "}""", null)) {
            versionFile(json)
            startApp()
            assertEquals(json, null, shownDialog())
        }
        server!!.close(); server = null
        versionFile("""{"versionCode": 9, $apk}""")
        startApp()
        assertEquals(null, shownDialog())
    }

    private fun openReport(): Pair<SettingsActivity, AlertDialog> {
        val settings = openSettings()
        settings.findViewById<View>(R.id.btnReport).performClick(); idle()
        return settings to shownDialog()!!
    }

    @Test
    fun reportShowsTheJsonAndSendDeliversExactlyIt() {
        serve()
        plugInCamera()
        val (settings, dialog) = openReport()
        val intro = settings.getString(R.string.report_intro) + "\n\n"
        assertTrue(dialog.message().startsWith(intro))
        val text = dialog.message().removePrefix(intro)
        val json = JSONObject(text)
        assertEquals("com.ixtevo.kyklops", json.getJSONObject("app").getString("package"))
        assertEquals("1.0", json.getJSONObject("app").getString("versionName"))
        assertTrue(json.getJSONObject("device").has("model"))
        assertTrue(json.getJSONObject("screen").getInt("width") > 0)
        assertTrue(json.getString("locale").isNotEmpty())
        val camera = json.getJSONObject("camera")
        assertTrue(camera.getBoolean("detected"))
        assertEquals("1920x1080@15 t7", camera.getString("currentMode"))
        assertEquals(3, camera.getJSONArray("modes").length())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { lastToast() == "Report sent" })
        assertEquals(text, reports.listFiles()!!.single().readText())
    }

    @Test
    fun reportFailsOnAnErrorAnswerAndWithoutServer() {
        // A report folder that cannot be made: the server answers 500.
        serve(File(reports.apply { delete(); writeText("") }, "sub"))
        val (_, dialog) = openReport()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { lastToast() == "Report could not be sent" })

        server!!.close(); server = null
        val shown = ShadowToast.shownToastCount()
        openReport().second.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { ShadowToast.shownToastCount() > shown })
        assertEquals("Report could not be sent", lastToast())
    }
}
