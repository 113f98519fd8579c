/*
 * Tests the widget's face, the manual and hourly refreshes, and the widget's lifecycle. Every test
 * starts the server and WorkManager but stays offline until Host.online is called. A default
 * handler collects uncaught throwables from any thread, and @After fails the test if there are
 * any, so a crash in a background refresh is caught. Places are put into WidgetStore before
 * Host.widget sends the update broadcast. Faces are read through Host.texts, and clicks climb to
 * the nearest clickable ancestor. Hourly runs are released through the WorkManager test driver and
 * observed through the "render" time in "jw-refresh-log" and RefreshLog.summary.
 */
package net.meldanor.wetter

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import net.meldanor.wetter.data.Place
import net.meldanor.wetter.data.WeatherStore
import net.meldanor.wetter.data.WidgetStore
import net.meldanor.wetter.refresh.Refresh
import net.meldanor.wetter.refresh.RefreshLog
import net.meldanor.wetter.widget.ConfigureActivity
import net.meldanor.wetter.widget.IconFactory
import net.meldanor.wetter.widget.Meteocon
import net.meldanor.wetter.widget.WeatherWidgetExtendedReceiver
import net.meldanor.wetter.widget.WeatherWidgetReceiver
import net.meldanor.wetter.widget.WeatherWidgetStandardReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The widget's face, the manual and the background refresh, the widget's lifecycle. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * Fixed place used by most tests; its key() names its entry in WeatherStore.
     */
    private val berlin = Place("Berlin", "Deutschland", "Berlin", 52.52, 13.405)

    private val uncaught = mutableListOf<Throwable>()

    @Before
    fun setUp() {
        Host.server()
        Host.work(app)
        // Catches exceptions from every thread, refresh threads included, for noUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
    }

    @After
    fun noUncaughtException() {
        // The handler is removed before asserting, so a failing assert does not leave it set for
        // the next test.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    private fun views(id: Int) = Host.views(app, id)

    private fun texts(id: Int) = Host.texts(app, id)

    /** Waits until the widget shows [text], and returns all its texts. */
    private fun shows(id: Int, text: String): List<String> {
        // Substring match: "BERLIN" also matches a longer line containing it.
        Host.await { texts(id).any { it.contains(text) } }
        return texts(id)
    }

    private fun click(id: Int, text: String) {
        // first throws if no TextView contains the text. Click handlers sit on a containing view,
        // so the loop walks up to the first view that has one.
        var view: View? = views(id).filterIsInstance<TextView>().first { it.text.contains(text) }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    @Test
    fun faceShowsPromptNoDataAndTheWeather() {
        Host.widget(app, WeatherWidgetReceiver::class.java, 31)
        // With no stored place, the face must show choose_place and its hint.
        assertTrue(shows(31, app.getString(R.string.choose_place)).contains(app.getString(R.string.choose_place_hint)))

        // Offline: the place has no data yet.
        WidgetStore.put(app, 32, berlin)
        Host.widget(app, WeatherWidgetReceiver::class.java, 32)
        // Offline with a stored place: no_data plus an "Ort" action. Tapping it must open
        // ConfigureActivity for widget 32.
        assertTrue(shows(32, app.getString(R.string.no_data)).contains("Ort"))
        click(32, "Ort")
        val configure = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ConfigureActivity::class.java.name, configure.component?.className)
        assertEquals(32, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

        Host.online(app)
        WidgetStore.put(app, 33, berlin)
        Host.widget(app, WeatherWidgetReceiver::class.java, 33)
        // Online, the 150 dp face shows the name upper-cased.
        val small = shows(33, "BERLIN")
        val weather = WeatherStore.read(app, berlin.key())!!.weather.getJSONObject("current")
        // The temperature is rounded to a whole degree, for example 4.6 gives "5°".
        assertTrue(small.contains("${Math.round(weather.getDouble("temp"))}°"))
        assertTrue(small.contains(weather.getString("description")))
        assertTrue(small.any { it.startsWith("H ") } && small.any { it.startsWith("Stand ") })
        // The small size leaves out the "Gefühlt" line.
        assertTrue(small.none { it.startsWith("Gefühlt") })
        assertTrue(views(33).any { it is ImageView && it.drawable != null })
        // Tapping the title must open StartActivity with the place's site URL.
        click(33, "BERLIN")
        val open = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(StartActivity::class.java.name, open.component?.className)
        assertEquals(berlin.siteUrl(), open.getStringExtra(WeatherActivity.EXTRA_URL))

        WidgetStore.put(app, 34, berlin)
        // The standard receiver at 260 × 120 dp adds "Gefühlt" but shows no warning line.
        Host.widget(app, WeatherWidgetStandardReceiver::class.java, 34, widthDp = 260, heightDp = 120)
        val wide = shows(34, "Gefühlt")
        assertTrue(wide.none { it.startsWith("Warnung") })
        WidgetStore.put(app, 35, berlin)
        Host.widget(app, WeatherWidgetExtendedReceiver::class.java, 35, widthDp = 260, heightDp = 200)
        // The extended receiver at 260 × 200 dp also shows the warning from the server's data.
        assertTrue(shows(35, "Warnung: Sturmböen").any { it.startsWith("Gefühlt") })

        // A failed fetch since the last success marks the data as stale.
        RefreshLog.noteAttempt(app)
        RefreshLog.noteError(app, "netz")
        // A fresh update broadcast redraws widget 33 after the failure was noted.
        Host.widget(app, WeatherWidgetReceiver::class.java, 33)
        shows(33, ", nicht aktuell")
    }

    @Test
    fun neuFetchesThePlaceThenWaits30Seconds() {
        Host.online(app)
        WidgetStore.put(app, 41, berlin)
        Host.widget(app, WeatherWidgetReceiver::class.java, 41)
        shows(41, "BERLIN")
        val first = WeatherStore.read(app, berlin.key())!!.fetchedAt
        // The first fetch came from placing the widget. "Neu" must fetch again, seen as a later
        // fetchedAt.
        click(41, "Neu")
        Host.await { WeatherStore.read(app, berlin.key())!!.fetchedAt > first }
        val second = WeatherStore.read(app, berlin.key())!!.fetchedAt
        // A second tap within 30 s must not fetch. It logs the error shown as "kurz gewartet", and
        // fetchedAt stays the same.
        click(41, "Neu")
        Host.await { RefreshLog.summary(app).contains("Letzter Fehler: kurz gewartet") }
        assertEquals(second, WeatherStore.read(app, berlin.key())!!.fetchedAt)
    }

    /**
     * Runs the hourly periodic work once and returns its refreshed WorkInfo. Constraints and both
     * delays are marked met, so the run starts. The wait ends only once the "render" time has
     * changed and the work is back in ENQUEUED, as periodic work is after a run.
     */
    private fun runHourly(): WorkInfo {
        val work = Host.works(app, "jw-widget-hourly").single()
        val log = app.getSharedPreferences("jw-refresh-log", Context.MODE_PRIVATE)
        val drawn = log.getLong("render", 0L)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        driver.setAllConstraintsMet(work.id)
        driver.setInitialDelayMet(work.id)
        driver.setPeriodDelayMet(work.id)
        Host.await { log.getLong("render", 0L) != drawn && Host.works(app, "jw-widget-hourly").single().state == WorkInfo.State.ENQUEUED }
        return Host.works(app, "jw-widget-hourly").single()
    }

    @Test
    fun hourlyWorkFetchesStalePlacesAndRetriesOffline() {
        // Both widgets share one place, so one fetch serves both.
        val place = berlin.copy(model = "icon_ch")
        WidgetStore.put(app, 51, place)
        WidgetStore.put(app, 52, place)
        // Only bound, with no update broadcast, so nothing is fetched before the hourly run.
        Host.bind(app, WeatherWidgetReceiver::class.java, 51)
        Host.bind(app, WeatherWidgetReceiver::class.java, 52)
        Refresh.schedule(app)
        // Scheduled twice; the assertion requires that one unique work remains.
        Refresh.schedule(app)
        assertEquals(1, Host.works(app, "jw-widget-hourly").size)

        // Offline: nothing stored, the error noted, a retry asked.
        assertEquals(1, runHourly().runAttemptCount)
        assertNull(WeatherStore.read(app, place.key()))
        assertTrue(RefreshLog.summary(app).contains("Letzter Fehler: keine Verbindung"))

        Host.online(app)
        runHourly()
        assertNotNull(WeatherStore.read(app, place.key()))
        // Two widgets with one place count as a single fetch.
        assertTrue(RefreshLog.summary(app).contains("Wetterabfragen zuletzt: 1\n"))
        // Fresh data is not fetched again; data that the last hourly run stored, just under an
        // hour old, is.
        runHourly()
        assertTrue(RefreshLog.summary(app).contains("Wetterabfragen zuletzt: 0\n"))
        // Rewrites fetchedAt of this place's entry in jw-weather.json. For example, 59 minutes
        // sets it 3,540,000 ms in the past.
        fun age(minutes: Long) {
            val file = File(app.filesDir, "jw-weather.json")
            val all = JSONObject(file.readText())
            all.getJSONObject(place.key()).put("fetchedAt", System.currentTimeMillis() - minutes * 60 * 1000L)
            file.writeText(all.toString())
        }
        // Fifty-nine minutes counts as stale for the hourly run, giving one fetch.
        age(59)
        runHourly()
        assertTrue(RefreshLog.summary(app).contains("Wetterabfragen zuletzt: 1\n"))
        // Opening the app fetches data older than ten minutes; the hourly work does not.
        age(11)
        runHourly()
        assertTrue(RefreshLog.summary(app).contains("Wetterabfragen zuletzt: 0\n"))
        // At 11 minutes, requestIfStale must fetch where the hourly run above did not; it runs on
        // another thread, hence the wait.
        Refresh.requestIfStale(app)
        Host.await { RefreshLog.summary(app).contains("Wetterabfragen zuletzt: 1\n") }
    }

    @Test
    fun sizeChangeRefreshesAndRemovalCleansUp() {
        WidgetStore.put(app, 61, berlin)
        Host.widget(app, WeatherWidgetReceiver::class.java, 61)
        val provider = ComponentName(app, WeatherWidgetReceiver::class.java)
        Host.online(app)
        // The options-changed broadcast, sent once online, must fetch the place that was left
        // empty while offline.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 61)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(61)))
        Host.await { WeatherStore.read(app, berlin.key()) != null }

        // The launcher removes the widget: the id is unbound, then the system's broadcasts.
        ReflectionHelpers.getField<MutableMap<Int, Any>>(shadowOf(manager), "widgetInfos").remove(61)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 61))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        // With the last widget gone, DISABLED must cancel the hourly work, and the stored place
        // for 61 must be deleted.
        Host.await { Host.works(app, "jw-widget-hourly").single().state == WorkInfo.State.CANCELLED }
        assertNull(WidgetStore.get(app, 61))
    }

    @Test
    fun everyConditionHasItsIcon() {
        // Codes 200 to 804 in day and night forms, plus the names mapped through nameFor with code
        // 0.
        val names = (200..804).flatMap { listOf(Meteocon.name(it, false), Meteocon.name(it, true)) } +
            listOf("rain-night", "snow-night", "thunder", "thunder-night", "fog", "fog-night", "partly-day",
                "partly-night", "clouds", "clouds-night").map { Meteocon.nameFor(0, it) }
        // "missing" is added so that its entry serves as the reference for the fallback bitmap.
        val icons = IconFactory.bitmaps(app, names.toSet() + "missing")
        val fallback = icons.getValue("missing")
        // Identity comparison: each name except "not-available" must get a bitmap object other
        // than the one returned for "missing".
        for (name in names.toSet() - "not-available") assertTrue(name, icons.getValue(name) !== fallback)
    }
}
