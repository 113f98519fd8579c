/*
 * Handles the manual refresh broadcast on a worker thread and uses goAsync to keep the broadcast
 * alive until that thread ends. Within 30 seconds of the last manual fetch, it only redraws the
 * widgets from existing data. Otherwise it records the manual time and fetches for the given place
 * key.
 */
package net.meldanor.wetter.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.runBlocking
import net.meldanor.wetter.refresh.Refresh
import net.meldanor.wetter.refresh.RefreshLog

/**
 * Empfängt die manuelle Aktualisierung aus dem Widget.
 */
class WidgetRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val placeKey = intent.getStringExtra(EXTRA_PLACE_KEY) ?: ""
        // The pending result is finished in the finally block, so it is finished on every path,
        // including the early return after a redraw.
        val ticket = goAsync()
        Thread {
            try {
                val app = context.applicationContext
                val now = System.currentTimeMillis()

                // Example: a last manual fetch at 100000 ms and now at 120000 ms gives 20000,
                // which is below 30000, so only a redraw happens.
                if (now - RefreshLog.lastManualAt(app) < DEBOUNCE_MS) {
                    // Zu kurz nach dem letzten manuellen Abruf: nur mit vorhandenen Daten neu zeichnen.
                    RefreshLog.noteError(app, "warte")
                    try {
                        runBlocking { WeatherWidget().updateAll(app) }
                        RefreshLog.noteRender(app)
                    } catch (e: Exception) {
                        Log.w("MeldanorWeather", "Widget-Neuzeichnen", e)
                        RefreshLog.noteError(app, "anzeige")
                    }
                    return@Thread
                }

                // Recording the time before fetching means a tap that arrives during a slow fetch
                // is already debounced.
                RefreshLog.noteManual(app)
                Refresh.fetch(app, Refresh.Mode.MANUAL, placeKey)
            } catch (e: Exception) {
                Log.e("MeldanorWeather", "Manuelle Aktualisierung", e)
            } finally {
                ticket.finish()
            }
        }.start()
    }

    private companion object {
        /** Mindestabstand zwischen zwei manuellen Abrufen. */
        const val DEBOUNCE_MS = 30_000L
    }
}
