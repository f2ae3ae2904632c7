/*
 * Shows a scrollable screen of the open-source libraries used, built entirely in code with no
 * layout file. onCreate stacks a title and an intro text in a vertical column. It then adds three
 * text rows for each entry in the fixed libs list: name, license and URL. Tapping a URL row asks
 * the system to open that address. dp converts the design sizes into pixels for the current screen
 * density.
 */
package com.ixtevo.kyklops

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Simple in-app list of the open-source libraries this app builds on, with
 * links to each project so users can read the full texts.
 */
class LicensesActivity : AppCompatActivity() {

    private data class Lib(val name: String, val license: String, val url: String)

    private val libs = listOf(
        Lib("UVCAndroid", "Apache License 2.0", "https://github.com/shiyinghan/UVCAndroid"),
        Lib("libusb", "LGPL 2.1", "https://github.com/libusb/libusb"),
        Lib("libuvc", "BSD 3-Clause", "https://github.com/libuvc/libuvc"),
        Lib("libjpeg-turbo", "BSD / IJG", "https://github.com/libjpeg-turbo/libjpeg-turbo"),
        Lib("libyuv", "BSD 3-Clause", "https://chromium.googlesource.com/libyuv/libyuv"),
        Lib("AndroidX (Jetpack)", "Apache License 2.0", "https://developer.android.com/jetpack/androidx"),
        Lib("Material Components for Android", "Apache License 2.0", "https://github.com/material-components/material-components-android"),
        Lib("Kotlin", "Apache License 2.0", "https://github.com/JetBrains/kotlin"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dark = ContextCompat.getColor(this, R.color.bg_dark)
        val white = ContextCompat.getColor(this, R.color.white)
        val gray = ContextCompat.getColor(this, R.color.text_secondary)
        val blue = ContextCompat.getColor(this, R.color.blue_accent)
        /**
         * The same padding value is used on all four sides of the column.
         */
        val pad = dp(20)

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        col.addView(TextView(this).apply {
            text = getString(R.string.settings_licenses)
            setTextColor(white); textSize = 24f
            setPadding(0, 0, 0, dp(14))
        })
        col.addView(TextView(this).apply {
            text = getString(R.string.licenses_intro)
            setTextColor(gray); textSize = 13f
            setPadding(0, 0, 0, dp(16))
        })
        /**
         * The name row gets 12dp of top padding. That gap is what separates one library entry from
         * the previous one.
         */
        for (lib in libs) {
            col.addView(TextView(this).apply {
                text = lib.name; setTextColor(white); textSize = 16f
                setPadding(0, dp(12), 0, 0)
            })
            col.addView(TextView(this).apply {
                text = lib.license; setTextColor(gray); textSize = 13f
            })
            col.addView(TextView(this).apply {
                text = lib.url; setTextColor(blue); textSize = 13f
                setOnClickListener {
                    // If starting the view intent throws, for example because no installed app
                    // handles the link, the exception is swallowed and the tap does nothing.
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(lib.url)))
                    }
                }
            })
        }
        /**
         * A ScrollView holds a single child, so all rows go into the one column. The column can
         * then scroll when the list is taller than the screen.
         */
        setContentView(ScrollView(this).apply { setBackgroundColor(dark); addView(col) })
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. At density 2.75,
     * dp(20) is 55 and dp(14) is 38.5, which truncates to 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
