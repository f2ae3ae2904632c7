/*
 * Builds the settings screen from three sections set up in onCreate: a language picker, buttons
 * that open the system photo and video galleries, and an about panel. The about panel shows the
 * version, links, a contact address, licenses and a diagnostic report. The spinner maps each
 * position to languageTags and applies the choice per app through AppCompatDelegate. It reads the
 * current app locale back to preselect the matching entry. Each outside launch is wrapped in
 * try/catch and falls back to a toast, so a missing handler app does not crash the screen.
 */
package com.ixtevo.kyklops

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

class SettingsActivity : AppCompatActivity() {

    companion object {
        private const val CHANGELOG_URL = "https://www.vendor.example/mobile/kyklops/changelog"
        private const val WEBSITE_URL = "https://www.vendor.example/mobile/kyklops"
        private const val WEBSITE_DISPLAY = "www.vendor.example/mobile/kyklops"
        private const val EMAIL = "kyklops@vendor.example"
    }

    /** Tags de locale correspondant aux entrées du sélecteur ("" = suivre le système). */
    private val languageTags = listOf("", "en", "fr", "es", "zh-CN", "ja")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupLanguage()
        setupFolders()
        setupAbout()
    }

    // --- Langue ---

    private fun setupLanguage() {
        val spinner = findViewById<Spinner>(R.id.spLanguage)
        // The order of these labels must match languageTags and the indices returned by
        // currentLanguageIndex; position 0 means following the system.
        val items = listOf(
            getString(R.string.lang_system),
            getString(R.string.lang_en),
            getString(R.string.lang_fr),
            getString(R.string.lang_es),
            getString(R.string.lang_zh),
            getString(R.string.lang_ja),
        )
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
        // The entry is preselected with animation off before the listener is attached, so this
        // initial selection is not handled as a user choice. Any later callback for the same entry
        // is absorbed by the guard in applyLanguage.
        spinner.setSelection(currentLanguageIndex(), false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                applyLanguage(languageTags[pos])
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    /** Index du sélecteur correspondant à la locale courante de l'app. */
    private fun currentLanguageIndex(): Int {
        // toLanguageTags gives "" when the app follows the system, so that case falls through to
        // index 0. For example, "zh-CN" matches the zh prefix and gives 4, and "fr-CA" gives 2.
        val tag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        return when {
            tag.startsWith("zh") -> 4
            tag.startsWith("ja") -> 5
            tag.startsWith("fr") -> 2
            tag.startsWith("es") -> 3
            tag.startsWith("en") -> 1
            else -> 0
        }
    }

    /**
     * Applique la locale par APP (AppCompatDelegate).
     * Garde : n'applique que si la locale change réellement.
     */
    private fun applyLanguage(tag: String) {
        // An empty tag maps to an empty locale list, which clears the per-app override and returns
        // to the system language.
        val locales = if (tag.isEmpty()) LocaleListCompat.getEmptyLocaleList()
                      else LocaleListCompat.forLanguageTags(tag)
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // Setting application locales makes AppCompat recreate running activities, so the guard
        // skips the call when nothing changed. For example, with "fr" already active, picking the
        // French entry does nothing.
        if (locales.toLanguageTags() != current) {
            AppCompatDelegate.setApplicationLocales(locales)
        }
    }

    // --- Dossiers (raccourcis vers les galeries) ---

    private fun setupFolders() {
        findViewById<Button>(R.id.btnOpenPhotos).setOnClickListener { openGallery(isImage = true) }
        findViewById<Button>(R.id.btnOpenVideos).setOnClickListener { openGallery(isImage = false) }
    }

    private fun openGallery(isImage: Boolean) {
        try {
            // Opening the whole collection URI with a wildcard MIME type lets a gallery app show
            // all photos or videos, not only the ones saved here.
            val uri = (if (isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                       else MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            val i = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, if (isImage) "image/*" else "video/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(i)
        } catch (e: Exception) {
            // A failure, such as no app able to handle the intent, only shows a short toast.
            Toast.makeText(this, "Kyklops", Toast.LENGTH_SHORT).show()
        }
    }

    // --- À propos ---

    private fun setupAbout() {
        findViewById<TextView>(R.id.tvVersion).text =
            getString(R.string.about_version, appVersion())
        findViewById<TextView>(R.id.tvReleaseNotes).text = getString(R.string.release_notes)
        findViewById<TextView>(R.id.tvChangelog).setOnClickListener { openUrl(CHANGELOG_URL) }
        findViewById<TextView>(R.id.tvCredits).text = getString(R.string.about_credits)
        findViewById<TextView>(R.id.tvWebsite).apply {
            text = WEBSITE_DISPLAY
            setOnClickListener { openUrl(WEBSITE_URL) }
        }
        findViewById<TextView>(R.id.tvEmail).apply {
            text = EMAIL
            setOnClickListener { openEmail() }
        }
        findViewById<Button>(R.id.btnLicenses).setOnClickListener {
            startActivity(Intent(this, LicensesActivity::class.java))
        }
        findViewById<Button>(R.id.btnReport).setOnClickListener { showReportDialog() }
    }

    /** Affiche ce qui sera envoyé, puis confirme l'envoi explicite. */
    private fun showReportDialog() {
        // The JSON is pretty-printed with an indent of two. The same string shown in the dialog is
        // the one passed to DiagReport.send, and only the positive button sends it.
        val text = DiagReport.buildJson(this).toString(2)
        val message = getString(R.string.report_intro) + "\n\n" + text
        AlertDialog.Builder(this)
            .setTitle(R.string.report_button)
            .setMessage(message)
            .setPositiveButton(R.string.report_send) { _, _ -> DiagReport.send(this, text) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // When no app can open the link, the toast still shows the address so the user can
            // read it.
            Toast.makeText(this, url, Toast.LENGTH_LONG).show()
        }
    }

    private fun openEmail() {
        try {
            // ACTION_SENDTO with a mailto URI limits the handlers to email apps, and the chooser
            // titled with settings_contact lets the user pick one.
            val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$EMAIL"))
            startActivity(Intent.createChooser(i, getString(R.string.settings_contact)))
        } catch (e: Exception) {
            Toast.makeText(this, EMAIL, Toast.LENGTH_LONG).show()
        }
    }

    private fun appVersion(): String = try {
        // versionName may be null, and a failed lookup also falls back to "?", so the version line
        // always gets a value.
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (e: Exception) {
        "?"
    }
}
