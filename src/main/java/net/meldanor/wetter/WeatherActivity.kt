package net.meldanor.wetter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.google.androidbrowserhelper.trusted.LauncherActivity

import net.meldanor.wetter.refresh.Refresh

/**
 * Startet die Wetterseite in der Trusted-Web-Activity.
 * Extra url: optionaler Link auf die eigene Seite, der statt der Standard-URL geöffnet wird.
 */
class WeatherActivity : LauncherActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Immer als neue Task starten, nicht als eigenes Dokument.
        intent?.flags = (intent?.flags ?: 0) or Intent.FLAG_ACTIVITY_NEW_TASK and
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT.inv()
        try {
            // Veraltete Widget-Daten beim Öffnen nachladen lassen.
            Refresh.requestIfStale(this)
        } catch (e: Exception) {
            Log.w(TAG, "Widget-Aktualisierung beim Öffnen", e)
        }
        // The flags must be changed before super.onCreate, which launches the page using this
        // intent.
        super.onCreate(savedInstanceState)
    }

    override fun getLaunchingUrl(): Uri {
        val extra = intent?.getStringExtra(EXTRA_URL)
        // Nur https-Links auf die eigene Seite übernehmen.
        if (!extra.isNullOrBlank()) {
            val parsed = Uri.parse(extra)
            // The host must match exactly. http links, subdomains and other hosts all get the
            // default URL.
            if (parsed.scheme == "https" && parsed.host == "wetter.example") return parsed
        }
        return super.getLaunchingUrl()
    }

    companion object {
        private const val TAG = "WeatherApp"

        const val EXTRA_URL = "url"
        // Überspringt die Prüfung auf ein ausstehendes Update.
        const val EXTRA_SKIP_UPDATE = "skipUpdate"
    }
}
