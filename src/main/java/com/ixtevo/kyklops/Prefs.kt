/*
 * Persists one validated camera mode in a private SharedPreferences file. The size is stored as a
 * "WxH" string, and the format type and fps are stored as ints. saveResolution writes all three
 * keys together and clearResolution removes them together.
 */
package com.ixtevo.kyklops

import android.content.Context
import android.content.SharedPreferences

object Prefs {

    private const val FILE = "kyklops_prefs"
    private const val KEY_RESOLUTION = "pref_resolution"   // "WxH" du mode valide
    private const val KEY_FORMAT = "pref_format"
    private const val KEY_FPS = "pref_fps"

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Enregistre le mode validé. */
    fun saveResolution(context: Context, width: Int, height: Int, type: Int, fps: Int) {
        // All three keys go in one edit, so they are written together; apply() commits
        // asynchronously.
        sp(context).edit()
            .putString(KEY_RESOLUTION, "${width}x$height")
            .putInt(KEY_FORMAT, type)
            .putInt(KEY_FPS, fps)
            .apply()
    }

    /** Restaure le mode validé, ou null si aucun n'est enregistré. */
    fun getResolution(context: Context): Mode? {
        // Only the size string decides whether a mode exists: "1920x1080" parses to 1920 and 1080,
        // while "1920x" or "abc" yields null.
        val raw = sp(context).getString(KEY_RESOLUTION, null) ?: return null
        val parts = raw.split("x")
        if (parts.size != 2) return null
        val w = parts[0].toIntOrNull() ?: return null
        val h = parts[1].toIntOrNull() ?: return null
        // A missing format or fps key comes back as -1 rather than making the whole result null.
        return Mode(w, h, sp(context).getInt(KEY_FORMAT, -1), sp(context).getInt(KEY_FPS, -1))
    }

    /** Efface la sauvegarde. */
    fun clearResolution(context: Context) {
        sp(context).edit().remove(KEY_RESOLUTION).remove(KEY_FORMAT).remove(KEY_FPS).apply()
    }

    data class Mode(val width: Int, val height: Int, val type: Int, val fps: Int)
}
