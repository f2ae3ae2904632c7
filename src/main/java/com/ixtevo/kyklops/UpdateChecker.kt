package com.ixtevo.kyklops

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Affiche une notification quand une nouvelle version de l'APK est disponible.
 *
 * Format du fichier `version.json` attendu :
 * ```
 * {
 *   "versionCode": 3,
 *   "versionName": "1.2",
 *   "apkUrl": "https://www.vendor.example/mobile/kyklops/kyklops-1.2.apk",
 *   "notes": "..."
 * }
 * ```
 *
 * Le JSON est récupéré via `HttpURLConnection`.
 */
object UpdateChecker {
    private const val URL_VERSION = "https://www.vendor.example/mobile/kyklops/version.json"
    /**
     * Applies to connect and to read separately.
     */
    private const val TIMEOUT_MS = 5000

    /** Lance une vérification en arrière-plan, silencieuse en cas d'échec réseau */
    fun check(activity: Activity) {
        // Network access is not allowed on the main thread, so the check runs on its own thread.
        Thread {
            try {
                val info = fetch() ?: return@Thread
                if (info.versionCode > currentVersionCode(activity)) {
                    // The dialog must be built on the main thread, not this worker thread.
                    Handler(Looper.getMainLooper()).post {
                        // The fetch can take several seconds; by then the activity may be closing,
                        // and a dialog on it would fail.
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            showDialog(activity, info)
                        }
                    }
                }
            } catch (_: Throwable) {
                // Pas de réseau, serveur indisponible → on ne dérange pas l'opérateur
            }
        }.start()
    }

    private fun fetch(): Info? {
        val conn = URL(URL_VERSION).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.requestMethod = "GET"
        return try {
            if (conn.responseCode != 200) return null
            val txt = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(txt)
            val code = json.optLong("versionCode", -1)
            val url = json.optString("apkUrl", "")
            // A missing versionCode defaults to -1 and is rejected, as is a blank apkUrl, so a
            // partial file shows nothing.
            if (code < 0 || url.isBlank()) return null
            Info(
                versionCode = code,
                versionName = json.optString("versionName", ""),
                apkUrl = url,
                notes = json.optString("notes", "")
            )
        } finally {
            // Une erreur à la déconnexion est ignorée
            runCatching { conn.disconnect() }
        }
    }

    private fun currentVersionCode(activity: Activity): Long = try {
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        PackageInfoCompat.getLongVersionCode(pi)
    } catch (_: Throwable) {
        // Long.MAX_VALUE makes the check in check() always false, so a failed lookup never offers
        // an update.
        Long.MAX_VALUE // en cas de souci, on ne propose pas de màj
    }

    private fun showDialog(activity: Activity, info: Info) {
        val msg = buildString {
            append(activity.getString(R.string.update_available_msg, info.versionName))
            if (info.notes.isNotBlank()) append("\n\n").append(info.notes)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(msg)
            .setPositiveButton(R.string.update_download) { _, _ ->
                // → le navigateur s'occupe du téléchargement de l'APK
                try {
                    // Failures here, such as no app able to open the link, are silently ignored.
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                    )
                } catch (_: Throwable) { }
            }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private data class Info(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val notes: String
    )
}
