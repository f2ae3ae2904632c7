package com.ixtevo.kyklops

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Builds and sends the debug report. When a report endpoint is configured the
 * JSON is POSTed; otherwise the system share sheet is opened with a
 * pre-filled recipient, subject and body.
 */
object DiagReport {

    /** Report receiver URL. Blank => share sheet instead. */
    private const val REPORT_POST_URL = "https://report-fn.example/api/report"

    /** Recipient pre-filled in the share sheet fallback. */
    private const val REPORT_EMAIL = "report@mail.example"

    /** Full debug snapshot as JSON (app/version, device, screen, camera state). */
    fun buildJson(ctx: Context): JSONObject {
        val root = JSONObject()

        val app = JSONObject().put("package", ctx.packageName)
        // If the package lookup throws, "app" holds only the package name.
        runCatching {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            app.put("versionName", pi.versionName)
            app.put("versionCode", PackageInfoCompat.getLongVersionCode(pi))
        }
        root.put("app", app)

        root.put("device", JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("device", Build.DEVICE)
            .put("androidRelease", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT))

        val dm = ctx.resources.displayMetrics
        root.put("screen", JSONObject()
            .put("width", dm.widthPixels)
            .put("height", dm.heightPixels)
            .put("densityDpi", dm.densityDpi))

        // Empty tags mean the app follows the system, so the first system locale is used; "" if
        // even that lookup fails.
        root.put("locale", AppCompatDelegate.getApplicationLocales().toLanguageTags()
            .ifEmpty { runCatching { ctx.resources.configuration.locales[0].toLanguageTag() }.getOrDefault("") })

        val cam = JSONObject().put("detected", DiagInfo.hasCamera)
        // Camera details are added only once DiagInfo.update has run; otherwise just
        // detected=false is sent.
        if (DiagInfo.hasCamera) {
            cam.put("name", DiagInfo.name)
                .put("product", DiagInfo.product)
                .put("vendorId", DiagInfo.vendorId)
                .put("productId", DiagInfo.productId)
                .put("currentMode", DiagInfo.currentMode)
                .put("modes", JSONArray(DiagInfo.modes))
        }
        root.put("camera", cam)
        return root
    }

    /** POSTs the report when an endpoint is configured, otherwise opens the share sheet. */
    fun send(activity: Activity, json: String) {
        // A blank URL switches to the share sheet; any non-blank value takes the POST path.
        if (REPORT_POST_URL.isNotBlank()) postReport(activity, json)
        else shareReport(activity, json)
    }

    /** Open the system share sheet with To/Subject/Body pre-filled. */
    private fun shareReport(activity: Activity, json: String) {
        // Any exception, such as no app able to take the chooser, is swallowed and nothing is
        // shown.
        runCatching {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(REPORT_EMAIL))
                putExtra(Intent.EXTRA_SUBJECT, "Kyklops debug report")
                putExtra(Intent.EXTRA_TEXT, json)
            }
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.report_button)))
        }
    }

    /** POST the JSON to REPORT_POST_URL off the main thread and toast the result. */
    private fun postReport(activity: Activity, json: String) {
        // Runs on a plain background thread because Android disallows network I/O on the main
        // thread.
        Thread {
            // Any exception, including a 5 s connect or read timeout, counts as a failed send.
            val ok = runCatching {
                val conn = (URL(REPORT_POST_URL).openConnection() as HttpURLConnection)
                try {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode completes the request and waits for the reply; only 2xx
                    // counts as sent.
                    conn.responseCode in 200..299
                } finally {
                    // A failing disconnect is ignored, so it cannot turn an already received code
                    // into a failure.
                    runCatching { conn.disconnect() }
                }
            }.getOrDefault(false)
            // The toast must be shown on the main thread, and the activity may have finished while
            // the request ran.
            Handler(Looper.getMainLooper()).post {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    Toast.makeText(
                        activity,
                        activity.getString(if (ok) R.string.report_sent else R.string.report_failed),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }.start()
    }
}
