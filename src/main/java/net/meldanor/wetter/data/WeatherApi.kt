package net.meldanor.wetter.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Zentraler Zugriff auf den eigenen Server. Anfragen gehen direkt an die Origin-Domain,
 * mit dem Client-Header `android`.
 */
object WeatherApi {
    private const val DOMAIN = "weather-origin.example"
    private const val ORIGIN = "https://$DOMAIN"
    private const val TAG = "SampleWeather"

    /** Ob ueberhaupt ein Netzwerk erreichbar ist (keine Latenzmessung, keine Lokalisierung). */
    fun hasNetwork(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Ort-Suche. Ab 3 Zeichen; leere Trefferliste statt Fehler. */
    fun search(query: String): List<Place> {
        val q = query.trim()
        // Fewer than 3 characters after trimming never causes a request.
        if (q.length < 3) return emptyList()
        val data = get("$ORIGIN/api/geocode.php?q=${enc(q)}") ?: return emptyList()
        val arr: JSONArray = data.optJSONArray("results") ?: return emptyList()
        val places = mutableListOf<Place>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without both coordinates are skipped, because optDouble would return NaN for
            // them.
            if (!o.has("lat") || !o.has("lon")) continue
            val p = Place(
                name = o.optString("name"),
                country = o.optString("country"),
                state = o.optString("state"),
                lat = o.optDouble("lat"),
                lon = o.optDouble("lon"),
            )
            if (p.usable()) places.add(p)
        }
        return places
    }

    /**
     * Wetter + Warnungen fuer einen Ort. Scheitert die Wetterabfrage, ist `weather` null.
     * Warnungen werden nur uebernommen, wenn die Antwort bestaetigt ist.
     *
     * `model` (leer oder "best_match" -> kein Parameter) waehlt ein Wettermodell.
     */
    fun load(place: Place): LoadResult {
        if (!place.usable()) {
            Log.w(TAG, "Ort ohne g\u00fcltige Koordinaten, keine Abfrage")
            return LoadResult(null, null, false)
        }
        // Locale.US forces a dot as decimal separator; a German locale would write "48,137000" and
        // break the query. Six decimals keep about 0.1 m precision, e.g. 48.1371 -> "48.137100".
        val lat = "%.6f".format(Locale.US, place.lat)
        val lon = "%.6f".format(Locale.US, place.lon)
        // Blank or "best_match" adds no parameter, so the server default applies; the same suffix
        // goes to both requests.
        val modelParam = place.model.trim().takeIf { it.isNotEmpty() && it != "best_match" }
            ?.let { "&model=${enc(it)}" } ?: ""
        val weather = get("$ORIGIN/api/weather.php?lat=$lat&lon=$lon$modelParam")
        // A reply without "current" counts as failure, and the warnings are then never requested.
        if (weather == null || weather.has("error") || !weather.has("current")) {
            return LoadResult(null, null, false)
        }
        val warnings = get("$ORIGIN/api/warnings.php?lat=$lat&lon=$lon&country=${enc(place.country)}" +
            "&name=${enc(place.name)}&state=${enc(place.state)}$modelParam")
        // Warnings are kept only when the answer has "official" and no "error"; otherwise both the
        // warnings and the flag are dropped, while the weather is still returned.
        val confirmed = warnings != null && !warnings.has("error") && warnings.has("official")
        return LoadResult(weather, if (confirmed) warnings else null, confirmed)
    }

    /** Gerätestandort -> Ortsname ueber geocode.php. Null, wenn nur Koordinaten bleiben wuerden. */
    fun reverse(lat: Double, lon: Double): Place? {
        val la = "%.6f".format(Locale.US, lat)
        val lo = "%.6f".format(Locale.US, lon)
        val data = get("$ORIGIN/api/geocode.php?lat=$la&lon=$lo") ?: return null
        val p = data.optJSONObject("place") ?: return null
        val name = p.optString("name").trim()
        // Reverse darf nie nur Koordinaten liefern.
        if (name.isEmpty() || name == "Standort" || name.contains("\u00B0")) return null
        // The device coordinates are kept, not any the server returns.
        return Place(name, p.optString("country"), p.optString("state"), lat, lon)
    }

    /**
     * GET gegen den eigenen Server mit dem Client-Header. Bewusst kein Followen von Weiterleitungen;
     * bei Netz- oder Parsefehler liefert diese Funktion einfach null.
     */
    fun get(url: String): JSONObject? {
        val u = URL(url)
        // Einziger erlaubter Zielhost: der eigene, nie konfigurierbar.
        if (u.protocol != "https" || u.host != DOMAIN) return null
        val conn = (u.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 15000
            // A 3xx is not followed; its code is not 200, so the result is null.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Sample-Client", "android")
            setRequestProperty("User-Agent", "SampleWeather/1.0")
        }
        return try {
            // Any status other than 200, including 204 or 304, counts as failure; the finally
            // block still disconnects.
            if (conn.responseCode != 200) return null
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            JSONObject(body)
        } catch (e: Exception) {
            Log.w(TAG, "Anfrage fehlgeschlagen: ${e.javaClass.simpleName}")
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Form encoding turns spaces into "+", e.g. "Bad Tölz" -> "Bad+T%C3%B6lz".
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
}
