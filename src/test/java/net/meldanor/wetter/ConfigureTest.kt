/*
 * Drives the widget configuration screen under Robolectric. Each test first brings up the local
 * server process, a synchronous WorkManager and an internet-capable network through Host, then
 * opens ConfigureActivity with or without a widget id. Searches are typed into the query field and
 * clicked, and the test polls until a status text or a result adapter appears, because the lookup
 * finishes off the main thread. Outcomes are read back from WidgetStore and WeatherStore, the
 * activity's result, the location manager's listeners and the diagnostics TextView, which must
 * equal RefreshLog.summary.
 */
package net.meldanor.wetter

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import net.meldanor.wetter.data.WeatherStore
import net.meldanor.wetter.data.WidgetStore
import net.meldanor.wetter.refresh.RefreshLog
import net.meldanor.wetter.widget.ConfigureActivity
import net.meldanor.wetter.widget.WeatherWidgetReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Picking a widget's place by search or location, and the diagnostics line. */
@RunWith(RobolectricTestRunner::class)
class ConfigureTest {
    /**
     * Application context used for strings, system services and every store call in these tests.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * The server must accept connections before a fetch starts. WorkManager must be set up before
     * the activity enqueues anything. Without the network capability, fetches see the device as
     * offline.
     */
    @Before
    fun setUp() {
        Host.server()
        Host.work(app)
        Host.online(app)
    }

    /**
     * A null id leaves EXTRA_APPWIDGET_ID out of the intent, which withoutAWidgetNothingIsStored
     * relies on. setup() drives the activity through create, start and resume before it is
     * returned.
     */
    private fun configure(id: Int?): ActivityController<ConfigureActivity> {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ConfigureActivity::class.java)
        id?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
        return Robolectric.buildActivity(ConfigureActivity::class.java, intent).setup()
    }

    private fun Activity.status() = findViewById<TextView>(R.id.status).text.toString()

    /**
     * The adapter is reset first so that a list left by an earlier search cannot end the wait. The
     * wait then ends on the first non-empty status or on any new adapter.
     */
    private fun Activity.search(text: String): ListView {
        val list = findViewById<ListView>(R.id.results)
        list.adapter = null
        findViewById<EditText>(R.id.query).setText(text)
        findViewById<TextView>(R.id.search).performClick()
        Host.await { status().isNotEmpty() || list.adapter != null }
        return list
    }

    @Test
    fun searchStoresThePlaceWithItsModelAndFetchesIt() {
        Host.widget(app, WeatherWidgetReceiver::class.java, 7)
        val screen = configure(7).get()
        // Two letters padded with spaces must give the too-short status. A name with no match must
        // give search_empty.
        assertEquals(app.getString(R.string.search_short), screen.search(" Be ").let { screen.status() })
        assertEquals(app.getString(R.string.search_empty), screen.search("Atlantis").let { screen.status() })

        val list = screen.search("Berlin")
        assertEquals("Berlin, Berlin, Deutschland", list.adapter.getItem(0))
        // The model is chosen before the item click because the click stores the place together
        // with the spinner's current model. Position 3 must come back as "dwd_icon".
        screen.findViewById<Spinner>(R.id.model).setSelection(3)
        shadowOf(list).performItemClick(0)

        // Read without waiting: the item click stores the place before performItemClick returns.
        val place = WidgetStore.get(app, 7)!!
        assertEquals("Berlin" to "dwd_icon", place.name to place.model)
        assertTrue(screen.isFinishing)
        // The launcher's configure contract needs RESULT_OK plus the same widget id in the result
        // intent. Otherwise the widget would not be kept.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(7, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The first fetch runs on another thread, so the test polls until WeatherStore holds an
        // entry under the place's key.
        Host.await { WeatherStore.read(app, place.key()) != null }
        assertEquals("Berlin", WeatherStore.read(app, place.key())!!.weather.getJSONObject("location").getString("name"))
        // Opened again for that widget, the spinner shows the stored model.
        assertEquals(3, configure(7).get().findViewById<Spinner>(R.id.model).selectedItemPosition)
    }

    @Test
    fun withoutAWidgetNothingIsStored() {
        val screen = configure(null).get()
        // No widget is bound: tapping the first Hamburg result must only set the widget_unbound
        // status and must leave WidgetStore empty.
        shadowOf(screen.search("Hamburg")).performItemClick(0)
        assertEquals(app.getString(R.string.widget_unbound), screen.status())
        assertTrue(WidgetStore.all(app).isEmpty())
    }

    @Test
    fun locationAsksPermissionAndNeedsAProvider() {
        Host.widget(app, WeatherWidgetReceiver::class.java, 8)
        val screen = configure(8).get()
        // Permission is not yet granted, so the tap must request ACCESS_FINE_LOCATION rather than
        // read a position.
        screen.findViewById<TextView>(R.id.location).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Answers the request with PERMISSION_DENIED for every permission asked, which must show
        // location_denied.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(app.getString(R.string.location_denied), screen.status())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // With the permission granted but fused, network and GPS providers all off, the tap must
        // stop at location_off and store nothing.
        for (p in listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER))
            locations.setProviderEnabled(p, false)
        screen.findViewById<TextView>(R.id.location).performClick()
        assertEquals(app.getString(R.string.location_off), screen.status())
        assertNull(WidgetStore.get(app, 8))
    }

    /**
     * Returns the name stored for the widget after a simulated GPS fix at lat/lon. Only the GPS
     * provider is enabled, so that is the one the screen must listen on.
     */
    private fun fix(id: Int, lat: Double, lon: Double): String {
        Host.widget(app, WeatherWidgetReceiver::class.java, id)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val screen = configure(id).get()
        // Tapped twice before a fix: the earlier request is replaced, not left running.
        screen.findViewById<TextView>(R.id.location).performClick()
        screen.findViewById<TextView>(R.id.location).performClick()
        // location_wait is the status while no fix has arrived.
        assertEquals(app.getString(R.string.location_wait), screen.status())
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
        // The first wait must pass before the second: the place is stored once under the name
        // "Standort" and renamed later. The second wait dereferences the entry with !!, which
        // would throw on null.
        Host.await { WidgetStore.get(app, id) != null }
        Host.await { WidgetStore.get(app, id)!!.name != "Standort" }
        // An empty listener list shows that neither tap's request stayed registered after the fix.
        assertTrue(locations.locationUpdateListeners.isEmpty())
        return WidgetStore.get(app, id)!!.name
    }

    @Test
    fun locationFixIsStoredThenNamed() {
        // 52.5201, 13.4049 must be named "Berlin" by the server's reverse lookup.
        assertEquals("Berlin", fix(9, 52.5201, 13.4049))
        // The next manual fetch only after the 30 s wait.
        app.getSharedPreferences("jw-refresh-log", Context.MODE_PRIVATE).edit().remove("manual").commit()
        // For 10.0, 20.0 no place name is expected. The coordinates themselves become the name,
        // with two decimals and the letters N and O.
        assertEquals("10.00° N, 20.00° O", fix(10, 10.0, 20.0))
    }

    @Test
    fun diagnosticsLineIsCurrentOnResume() {
        Host.widget(app, WeatherWidgetReceiver::class.java, 11)
        val controller = configure(11)
        val diag = controller.get().findViewById<TextView>(R.id.diag)
        // The line is filled at creation from RefreshLog.summary. With widget 11 bound, the count
        // reads 1.
        assertEquals(RefreshLog.summary(app), diag.text.toString())
        assertTrue(diag.text.startsWith("Widgets aktiv: 1\nLetzte Planung: "))
        RefreshLog.noteError(app, "netz")
        // Only pause and resume follow the noted error, so the line must be rebuilt in onResume.
        // The code "netz" must appear as "keine Verbindung".
        controller.pause().resume()
        assertTrue(diag.text.contains("Letzter Fehler: keine Verbindung"))
    }
}
