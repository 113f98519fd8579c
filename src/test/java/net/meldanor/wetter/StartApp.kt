/*
 * Follows the launcher intent through StartActivity and builds whichever activity it starts next.
 * For WeatherActivity, it prints the URI that activity hands on; otherwise it prints the started
 * class. It then runs the same configure path as ConfigureTest on widget 1 at 260 × 200 dp and
 * waits for the redrawn widget before printing its texts.
 */
package net.meldanor.wetter

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import net.meldanor.wetter.data.WidgetStore
import net.meldanor.wetter.widget.ConfigureActivity
import net.meldanor.wetter.widget.WeatherWidgetReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the start command of the README. Robolectric is the Android host and the stand-in of
 * stubs/ the server. Opens the app from the launcher, then places a widget, picks the place named
 * by -Dplace (search, first result) and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Host.server()
        Host.work(app)
        Host.online(app)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val start = Robolectric.buildActivity(StartActivity::class.java, launch).setup().get()
        val next = shadowOf(start).nextStartedActivity
        // A missing component falls to the else branch and prints "null".
        if (next.component?.className == WeatherActivity::class.java.name) {
            val site = Robolectric.buildActivity(WeatherActivity::class.java, next).setup().get()
            println("App: Website ${shadowOf(site).nextStartedActivity.data}")
        } else println("App: ${next.component?.shortClassName}")

        val id = 1
        Host.widget(app, WeatherWidgetReceiver::class.java, id, widthDp = 260, heightDp = 200)
        val configure = Robolectric.buildActivity(ConfigureActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ConfigureActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        configure.findViewById<EditText>(R.id.query).setText(System.getProperty("place", "Berlin"))
        // The search result arrives on another thread, so the run polls below for an adapter or a
        // status.
        configure.findViewById<android.view.View>(R.id.search).performClick()
        val results = configure.findViewById<ListView>(R.id.results)
        val status = configure.findViewById<android.widget.TextView>(R.id.status)
        Host.await { results.adapter != null || status.text.isNotEmpty() }
        // isEmpty != false covers both a null adapter and an empty one. The status text, such as
        // the no-results message, is printed instead.
        if (results.adapter?.isEmpty != false) return println("Suche: " + status.text)
        shadowOf(results).performItemClick(0)
        // The widget shows the name in upper case. German rules give the expected title, for
        // example "BERLIN".
        val title = WidgetStore.get(app, id)!!.name.uppercase(java.util.Locale.GERMAN)
        // The title appears only once the fetch has finished and the widget has been redrawn.
        Host.await { title in Host.texts(app, id) }
        println("Widget: " + Host.texts(app, id).joinToString(" | "))
    }
}
