/*
 * Keeps a small diagnostics record of background refresh and widget rendering in a private
 * SharedPreferences file. The note methods write epoch-millisecond timestamps, counts, a data
 * label or an error code under fixed keys. lastManualAt, failedSinceSuccess and summary read the
 * same keys back. noteSuccess clears the error code, so failedSinceSuccess reports a failure only
 * when noteAttempt ran after the last success and noteError then stored a network or fetch code.
 */
package net.meldanor.wetter.refresh

import android.content.Context
import android.content.SharedPreferences

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Small local diagnostics log for background refresh and widget rendering.
 *
 * It stores timestamps, counts, a data label and short error codes.
 */
object RefreshLog {
    private const val FILE = "jw-refresh-log"

    /**
     * Uses the application context, so callers may pass any Context and all of them read and write
     * the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun noteAttempt(context: Context) {
        // apply writes to disk asynchronously, but reads in the same process see the new value at
        // once.
        prefs(context).edit().putLong("attempt", System.currentTimeMillis()).apply()
    }

    fun noteSuccess(context: Context, dataLabel: String) {
        prefs(context).edit()
            .putLong("success", System.currentTimeMillis())
            .putString("dataLabel", dataLabel)
            .putString("error", "")
            .apply()
    }

    fun noteRender(context: Context) {
        prefs(context).edit().putLong("render", System.currentTimeMillis()).apply()
    }

    fun noteError(context: Context, code: String) {
        prefs(context).edit().putString("error", code).apply()
    }

    fun noteSchedule(context: Context, widgets: Int) {
        prefs(context).edit()
            .putLong("scheduled", System.currentTimeMillis())
            .putInt("widgets", widgets)
            .apply()
    }

    /**
     * The widget count is also written by noteSchedule, so the summary shows whichever of the two
     * ran last.
     */
    fun noteQueries(context: Context, queries: Int, widgets: Int) {
        prefs(context).edit()
            .putInt("lastQueries", queries)
            .putInt("widgets", widgets)
            .apply()
    }


    // Records the time of the user's latest manual refresh.
    fun noteManual(context: Context) {
        prefs(context).edit().putLong("manual", System.currentTimeMillis()).apply()
    }

    /**
     * Returns 0 when no manual refresh has ever been recorded.
     */
    fun lastManualAt(context: Context): Long = prefs(context).getLong("manual", 0L)

    fun failedSinceSuccess(context: Context): Boolean {
        val p = prefs(context)
        val attempt = p.getLong("attempt", 0L)
        val success = p.getLong("success", 0L)
        val error = p.getString("error", "").orEmpty()
        // Example: attempt 2000, success 1500 and error "netz" gives true; the same times with
        // "warte" or "anzeige" give false. A later noteSuccess both moves success past the attempt
        // and clears the code.
        return attempt > success && (error == "netz" || error == "abruf")
    }

    fun summary(context: Context): String {
        val p = prefs(context)
        val label = p.getString("dataLabel", "").orEmpty()
        val data = if (label.isBlank()) "–" else label
        // Any code not listed, including new ones, falls back to the generic failure text.
        val error = when (p.getString("error", "").orEmpty()) {
            "" -> "–"
            "netz" -> "keine Verbindung"
            "abruf" -> "Abruf fehlgeschlagen"
            "warte" -> "kurz gewartet (Mehrfachklick)"
            "anzeige" -> "Anzeige fehlgeschlagen"
            else -> "fehlgeschlagen"
        }
        return buildString {
            append("Widgets aktiv: ").append(p.getInt("widgets", 0)).append('\n')
            append("Letzte Planung: ").append(clock(p.getLong("scheduled", 0L))).append('\n')
            append("Letzter Versuch: ").append(clock(p.getLong("attempt", 0L))).append('\n')
            append("Letzter Abruf: ").append(clock(p.getLong("success", 0L))).append('\n')
            append("Letzte Anzeige: ").append(clock(p.getLong("render", 0L))).append('\n')
            append("Wetterabfragen zuletzt: ").append(p.getInt("lastQueries", 0)).append('\n')
            append("Wetterdaten: ").append(data).append('\n')
            append("Letzter Fehler: ").append(error).append('\n')
            append("Hinweis: Android darf Hintergrundaktualisierungen bei Energiesparmodus verzögern.")
        }
    }

    private fun clock(value: Long): String {
        // Keys that were never written read as 0 and are shown as a dash instead of the 1970
        // epoch.
        if (value <= 0L) return "–"
        val fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        // Formats the time in the device's current time zone, so the shown time follows zone
        // changes.
        return Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).format(fmt)
    }
}
