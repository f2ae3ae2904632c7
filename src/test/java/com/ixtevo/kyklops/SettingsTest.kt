/*
 * Checks the settings screen reached through the camera screen's settings cell: the language
 * spinner against AppCompat's app locales, French resources, gallery shortcut intents, the about
 * texts and links, and the licences list. Robolectric only records started activities, so each
 * click's intent is read back with started() and then checked or used to build the next activity.
 * Calling noHandlers() makes later starts fail for want of a handler, which drives the fallback
 * toasts and the licences tap that does nothing.
 */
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
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings, opened from the camera screen's settings cell, and the licences. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * App locales outlive a test, so each test ends by following the system locale again.
     */
    @After
    fun followTheSystemAgain() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Makes startActivity throw ActivityNotFoundException for any intent that no activity
     * resolves.
     */
    private fun noHandlers() = shadowOf(app).checkActivities(true)
    private fun locales() = AppCompatDelegate.getApplicationLocales().toLanguageTags()

    @Test
    fun spinnerShowsTheAppLocaleAndAPickSetsIt() {
        // Set before opening, so the spinner must start on that locale.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("zh-CN"))
        val spinner = openSettings().findViewById<Spinner>(R.id.spLanguage)
        assertEquals(listOf("System default", "English", "Français", "Español", "中文（简体）", "日本語"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // Index 4 is the Simplified Chinese entry.
        assertEquals(4, spinner.selectedItemPosition)
        assertEquals("zh-CN", locales())
        // Index 2 is French, stored as the tag fr.
        spinner.setSelection(2); idle()
        assertEquals("fr", locales())
        spinner.setSelection(0); idle()
        // System default clears the list, giving an empty tag string.
        assertEquals("", locales())
    }

    @Test
    @Config(qualifiers = "fr")
    fun settingsScreenIsShownInFrench() {
        // With the fr qualifier, resources resolve to the French translation.
        assertTrue(shownTexts(openSettings().window.decorView)
            .containsAll(listOf("Réglages", "Langue", "Ouvrir les photos", "Ouvrir les vidéos", "À propos", "Version 1.0")))
    }

    @Test
    fun galleryShortcutsOpenTheCollectionsAndToastWithoutAViewer() {
        val settings = openSettings()
        settings.click(R.id.btnOpenPhotos)
        val photos = settings.started()!!
        assertEquals(listOf(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"),
            listOf(photos.action, photos.data, photos.type))
        settings.click(R.id.btnOpenVideos)
        val videos = settings.started()!!
        assertEquals(listOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*"), listOf(videos.data, videos.type))
        // From here no viewer resolves, so the click falls back to a toast.
        noHandlers()
        settings.click(R.id.btnOpenVideos)
        assertEquals("Kyklops", lastToast())
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheLinks() {
        val settings = openSettings()
        assertEquals(listOf("Version 1.0", app.getString(R.string.release_notes), app.getString(R.string.about_credits),
            "www.vendor.example/mobile/kyklops", "kyklops@vendor.example"),
            listOf(R.id.tvVersion, R.id.tvReleaseNotes, R.id.tvCredits, R.id.tvWebsite, R.id.tvEmail).map { settings.text(it) })
        val site = "https://www.vendor.example/mobile/kyklops"
        fun open(id: Int) = settings.run { click(id); started()!! }
        assertEquals(Uri.parse("$site/changelog"), open(R.id.tvChangelog).data)
        assertEquals(Uri.parse(site), open(R.id.tvWebsite).data)
        // The email link's started intent carries the mailto SENDTO intent in EXTRA_INTENT.
        val mail = open(R.id.tvEmail).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SENDTO, Uri.parse("mailto:kyklops@vendor.example")), listOf(mail.action, mail.data))
        noHandlers()
        // With no handler, each link toasts its own text instead.
        settings.click(R.id.tvWebsite)
        assertEquals(site, lastToast())
        settings.click(R.id.tvEmail)
        assertEquals("kyklops@vendor.example", lastToast())
    }

    @Test
    fun licencesListTheEightLibrariesAndOpenTheirLinks() {
        val settings = openSettings()
        settings.click(R.id.btnLicenses)
        // Builds the licences activity from the button's intent, as Android would start it.
        val licences = Robolectric.buildActivity(LicensesActivity::class.java, settings.started()).setup().get()
        val texts = shownTexts(licences.window.decorView)
        assertEquals(listOf("Open-source licences", app.getString(R.string.licenses_intro)), texts.take(2))
        // After the title and intro, texts come in threes: name, licence, link.
        val libs = texts.drop(2).chunked(3)
        assertEquals(8, libs.size)
        assertEquals(listOf("libusb", "LGPL 2.1", "https://github.com/libusb/libusb"), libs[1])
        assertTrue(libs.all { it[2].startsWith("https://") })

        // Finds the one view showing this link; single() fails on none or on several.
        fun tap(url: String) = ArrayList<View>().also {
            licences.window.decorView.findViewsWithText(it, url, View.FIND_VIEWS_WITH_TEXT)
        }.single().performClick()
        tap("https://github.com/JetBrains/kotlin")
        assertEquals(Uri.parse("https://github.com/JetBrains/kotlin"), licences.started()!!.data)
        // With nothing to open it, a tap does nothing.
        noHandlers()
        tap("https://github.com/libusb/libusb")
        assertNull(licences.started())
    }
}
