package net.meldanor.wetter.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import net.meldanor.wetter.R
import net.meldanor.wetter.data.WidgetStore
import net.meldanor.wetter.refresh.Refresh

/**
 * Gemeinsamer Glance-Empfänger der Wetter-Widgets.
 */
abstract class WeatherWidgetHost : GlanceAppWidgetReceiver() {

    /**
     * Both concrete receivers share this one widget definition, so every widget variant renders
     * through the same layout code.
     */
    override val glanceAppWidget: GlanceAppWidget = WeatherWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Refresh.schedule(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Per-widget stored data is dropped for each removed id so nothing lingers for widgets
        // that no longer exist.
        for (id in appWidgetIds) WidgetStore.remove(context, id)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Größe oder Optionen haben sich geändert — bei veralteten Daten neu anfordern.
        Refresh.requestIfStale(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Runs when the last widget instance is gone; cancelling stays conditional on nothing else
        // still needing refreshes.
        Refresh.cancelIfIdle(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            // A scheduling failure is only logged so that drawing and fetching below still happen.
            Refresh.schedule(context)
        } catch (e: Exception) {
            Log.w("MeldanorWeather", "Widget-Planung", e)
        }

        // Erst zeichnen, danach die Daten im Hintergrund abrufen — auch wenn das Zeichnen scheitert.
        // The broadcast has one PendingResult: Glance's onUpdate takes it (goAsync) and keeps the
        // broadcast alive while it draws, so it is not taken here.
        try {
            super.onUpdate(context, appWidgetManager, appWidgetIds)
        } catch (e: Exception) {
            // Scheitert die Anzeige, wenigstens ein Ladeblatt zeigen.
            Log.e("MeldanorWeather", "Widget-Update", e)
            showFallback(context, appWidgetManager, appWidgetIds)
        } finally {
            // Started in finally, so the fetch runs whether drawing succeeded or fell back.
            Thread {
                try {
                    // The empty place key asks for a background fetch without naming a specific
                    // place.
                    Refresh.fetch(context.applicationContext, Refresh.Mode.BACKGROUND, "")
                } catch (e: Exception) {
                    Log.e("MeldanorWeather", "Widget-Abruf", e)
                }
            }.start()
        }
    }

    /*
     * Ladeblatt je Widget; ein Tippen darauf öffnet die Einrichtung.
     */
    private fun showFallback(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        for (id in ids) {
            val view = RemoteViews(context.packageName, R.layout.widget_loading)
            // The widget id travels as an extra so the configuration screen knows which widget was
            // tapped.
            val tap = Intent(context, ConfigureActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                // Starting an activity from outside an activity context requires a new task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            view.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, id, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            manager.updateAppWidget(id, view)
        }
    }
}
