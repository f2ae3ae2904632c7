package com.ixtevo.kyklops

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 8 to 11: settings, opened from the camera screen's settings cell, and the licences. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @After
    fun followTheSystemAgain() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.started(): Intent = shadowOf(this).nextStartedActivity
    private fun noHandlers() = shadowOf(app).checkActivities(true)

    @Test
    fun languagePickSetsTheAppLocale() {
        val spinner = openSettings().findViewById<Spinner>(R.id.spLanguage)
        val items = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
        assertEquals(listOf("System default", "English", "Français", "Español", "中文（简体）", "日本語"), items)
        assertEquals(0, spinner.selectedItemPosition)
        spinner.setSelection(2); idle()
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        spinner.setSelection(4); idle()
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        spinner.setSelection(0); idle()
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    @Test
    fun spinnerShowsTheStoredLocaleAndDoesNotApplyItAgain() {
        for ((index, tag) in listOf("", "en", "fr", "es", "zh-CN", "ja").withIndex()) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get(); idle()
            assertEquals(tag, index, settings.findViewById<Spinner>(R.id.spLanguage).selectedItemPosition)
            assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
        }
    }

    @Test
    @Config(qualifiers = "fr")
    fun settingsScreenIsShownInFrench() {
        val texts = shownTexts(openSettings().window.decorView)
        assertTrue(texts.containsAll(listOf("Réglages", "Langue", "Ouvrir les photos", "Ouvrir les vidéos", "À propos", "Version 1.0")))
    }

    @Test
    fun galleryShortcutsOpenTheCollectionsAndToastWithoutAViewer() {
        val settings = openSettings()
        settings.click(R.id.btnOpenPhotos)
        settings.started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.data)
            assertEquals("image/*", it.type)
        }
        settings.click(R.id.btnOpenVideos)
        settings.started().let {
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.data)
            assertEquals("video/*", it.type)
        }
        noHandlers()
        settings.click(R.id.btnOpenVideos)
        assertEquals("Kyklops", lastToast())
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheLinks() {
        val settings = openSettings()
        fun text(id: Int) = settings.findViewById<TextView>(id).text.toString()
        assertEquals("Version 1.0", text(R.id.tvVersion))
        assertEquals(settings.getString(R.string.release_notes), text(R.id.tvReleaseNotes))
        assertEquals(settings.getString(R.string.about_credits), text(R.id.tvCredits))
        assertEquals("www.vendor.example/mobile/kyklops", text(R.id.tvWebsite))
        assertEquals("kyklops@vendor.example", text(R.id.tvEmail))

        settings.click(R.id.tvChangelog)
        assertEquals(Uri.parse("https://www.vendor.example/mobile/kyklops/changelog"), settings.started().data)
        settings.click(R.id.tvWebsite)
        assertEquals(Uri.parse("https://www.vendor.example/mobile/kyklops"), settings.started().data)
        settings.click(R.id.tvEmail)
        val chooser = settings.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:kyklops@vendor.example"), mail.data)

        noHandlers()
        settings.click(R.id.tvChangelog)
        assertEquals("https://www.vendor.example/mobile/kyklops/changelog", lastToast())
        settings.click(R.id.tvWebsite)
        assertEquals("https://www.vendor.example/mobile/kyklops", lastToast())
        settings.click(R.id.tvEmail)
        assertEquals("kyklops@vendor.example", lastToast())
    }

    @Test
    fun licencesListTheEightLibrariesAndOpenTheirLinks() {
        val settings = openSettings()
        settings.click(R.id.btnLicenses)
        val licences = Robolectric.buildActivity(LicensesActivity::class.java, settings.started()).setup().get()
        val texts = shownTexts(licences.window.decorView)
        assertEquals(listOf("Open-source licences", settings.getString(R.string.licenses_intro)), texts.take(2))
        val libs = texts.drop(2).chunked(3)
        assertEquals(8, libs.size)
        assertEquals(listOf("libusb", "LGPL 2.1", "https://github.com/libusb/libusb"), libs[1])
        assertTrue(libs.all { it[2].startsWith("https://") })

        fun tap(url: String) {
            val views = ArrayList<View>()
            licences.window.decorView.findViewsWithText(views, url, View.FIND_VIEWS_WITH_TEXT)
            views.single().performClick()
        }
        tap("https://github.com/JetBrains/kotlin")
        assertEquals(Uri.parse("https://github.com/JetBrains/kotlin"), licences.started().data)
        // With nothing to open it, a tap does nothing.
        noHandlers()
        tap("https://github.com/libusb/libusb")
        assertEquals(null, shadowOf(licences).nextStartedActivity)
    }
}
