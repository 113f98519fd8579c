package net.meldanor.wetter.update

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import net.meldanor.wetter.BuildConfig
import net.meldanor.wetter.data.WeatherApi
import org.json.JSONObject

object UpdateChecker {
    private const val PREFS = "jw-update"
    private const val URL = "https://weather-origin.example/download/android.json"
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Returns a pending update for the UI, if there is one that is due. */
    fun pending(context: Context): UpdateInfo? {
        val pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = pref.getInt("code", 0)
        // Stored code must exceed the installed version code to count as newer; the default 0 when
        // nothing is stored also returns null here.
        if (code <= BuildConfig.VERSION_CODE) return null                  // nothing new
        // While the deferral time from defer() lies in the future, the update stays hidden;
        // default 0 never blocks.
        if (pref.getLong("laterUntil", 0L) > System.currentTimeMillis()) return null
        val downloadUrl = pref.getString("url", "") ?: return null
        val sha256 = pref.getString("sha256", "") ?: return null
        // The host is checked again on read, so a value stored any other way is still rejected.
        if (!downloadUrl.startsWith("https://weather.example/")) return null
        // A hash shorter than 32 characters, including the empty default, means no update is
        // offered.
        if (sha256.length < 32) return null
        return UpdateInfo(code, pref.getString("name", "") ?: "", downloadUrl, sha256)
    }

    /** Hides the pending update for a day. */
    fun defer(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("laterUntil", System.currentTimeMillis() + DAY_MS).apply()
    }

    /** Queues a background check, but never more than once a day. */
    fun enqueueIfDue(context: Context) {
        val pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no prior check, checkedAt is 0, so the first call is always due.
        if (System.currentTimeMillis() - pref.getLong("checkedAt", 0L) < DAY_MS) return
        if (!WeatherApi.hasNetwork(context)) return
        val work = OneTimeWorkRequest.Builder(UpdateWorker::class.java).build()
        // KEEP leaves an already queued check in place instead of adding a second one.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("jw-update-check", ExistingWorkPolicy.KEEP, work)
    }

    /** Reads the manifest once. Called by the worker in the background. */
    fun check(context: Context) {
        try {
            // A null result leaves all stored values, including checkedAt, untouched.
            val json = WeatherApi.get(URL) ?: return
            store(context, json)
        } catch (_: Exception) {
            // Just check again later
        }
    }

    private fun store(context: Context, json: JSONObject) {
        val downloadUrl = json.optString("url")
        val sha256 = json.optString("sha256")
        // Only accept downloads from the own server
        if (!downloadUrl.startsWith("https://weather.example/")) return
        // checkedAt is only written after a manifest passes the host check.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("code", json.optInt("versionCode"))
            .putString("name", json.optString("versionName"))
            .putString("url", downloadUrl)
            .putString("sha256", sha256)
            .putLong("checkedAt", System.currentTimeMillis())
            .apply()
    }
}
