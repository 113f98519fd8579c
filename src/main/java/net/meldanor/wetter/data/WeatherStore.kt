/*
 * Caches weather per place key in one JSON file under the app's files directory, each entry
 * holding fetch time, weather and warnings as JSON strings plus the warnings-confirmed flag. read
 * and save share one lock, and save rewrites the whole file through a temporary file and rename.
 */
package net.meldanor.wetter.data

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Persistenter Wetter-Cache je Ort-Schluessel.
 *
 * Ein Snapshot haelt das Wetter (Pflicht) und optional die Warnungen samt Bestaetigungs-Markierung.
 */
object WeatherStore {
    private val lock = Any()

    /**
     * Returns null when the key is missing, the weather text is blank or does not parse; warnings
     * that fail to parse become null without dropping the snapshot.
     */
    fun read(context: Context, key: String): Snapshot? {
        synchronized(lock) {
            val entry = readAll(context).optJSONObject(key) ?: return null
            val weatherText = entry.optString("weather")
            if (weatherText.isBlank()) return null
            val weather = try { JSONObject(weatherText) } catch (_: Exception) { return null }
            val warnings = entry.optString("warnings")
                .takeIf { it.isNotBlank() }
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            // Abwaertskompatibel: alte Eintraege ohne Markierung gelten als unbestaetigt.
            return Snapshot(entry.optLong("fetchedAt"), weather, warnings,
                entry.optBoolean("warningsConfirmed"))
        }
    }

    /**
     * Null warnings are stored as an empty string, which read turns back into null.
     */
    fun save(context: Context, key: String, weather: JSONObject, warnings: JSONObject?, confirmed: Boolean) {
        synchronized(lock) {
            val all = readAll(context)
            all.put(key, JSONObject()
                .put("fetchedAt", System.currentTimeMillis())
                .put("weather", weather.toString())
                .put("warnings", warnings?.toString() ?: "")
                .put("warningsConfirmed", confirmed))
            // The whole map goes to a .tmp sibling, then the old file is deleted and the temporary
            // file renamed into its place.
            val file = file(context)
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(all.toString())
            if (file.exists()) file.delete()
            tmp.renameTo(file)
        }
    }

    private fun readAll(context: Context): JSONObject {
        val file = file(context)
        if (!file.exists()) return JSONObject()
        // A file that fails to parse counts as empty, so the next save starts from only the new
        // entry.
        return try { JSONObject(file.readText()) } catch (_: Exception) { JSONObject() }
    }

    private fun file(context: Context) = File(context.filesDir, "jw-weather.json")
}
