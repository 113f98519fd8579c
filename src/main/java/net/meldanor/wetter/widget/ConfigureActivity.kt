/*
 * Lets the user pick a place for a home-screen widget, either by searching a typed name through
 * WeatherApi or from the device location, and stores it in WidgetStore together with the chosen
 * forecast model. The widget id comes from saved state first, then from the launching intent, then
 * from the newest placed widget of the three receiver classes that has no stored entry yet. Search
 * runs on a background thread and posts its results back to the UI thread. Location updates arrive
 * on the main looper, so locationDone and the listener fields are only touched there. Both paths
 * end in save, which requests a manual refresh, returns RESULT_OK with the id and finishes.
 */
package net.meldanor.wetter.widget

import android.Manifest
import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import kotlin.concurrent.thread

import net.meldanor.wetter.R
import net.meldanor.wetter.data.Place
import net.meldanor.wetter.data.WeatherApi
import net.meldanor.wetter.data.WidgetStore
import net.meldanor.wetter.refresh.Refresh
import net.meldanor.wetter.refresh.RefreshLog

class ConfigureActivity : AppCompatActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID until a lookup finds an id; the lifecycle methods and save retry
     * the lookup while it is invalid.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Current search hits, in the same order as the list rows, so a clicked position maps straight
     * back to a Place.
     */
    private var places: List<Place> = emptyList()
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    /**
     * Set once a fix has been saved; it stops deliver and the timeout from acting twice for one
     * request.
     */
    private var locationDone = false
    /**
     * After the first successful bind, this keeps onResume from resetting the spinner to the
     * stored model, so the user's choice survives.
     */
    private var modelReady = false
    /**
     * Either grant is enough, the same rule locationGranted applies.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grant ->
        val ok = grant[Manifest.permission.ACCESS_FINE_LOCATION] == true || grant[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (ok) readLocation() else status(getString(R.string.location_denied))
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Set before anything else, so backing out or failing to find an id reports cancellation
        // to the host.
        setResult(RESULT_CANCELED)
        // Saved state wins over the intent, so a recreated activity keeps the id it had.
        widgetId = state?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            widgetId = readWidgetId(intent)
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // When no id was supplied, this picks an already placed widget that has no
            // configuration yet.
            widgetId = unboundWidgetId()
        }
        setContentView(R.layout.activity_configure)
        val query = findViewById<EditText>(R.id.query)
        val list = findViewById<ListView>(R.id.results)
        query.setOnEditorActionListener { _, code, _ ->
            if (code == EditorInfo.IME_ACTION_SEARCH) {
                // Returning true marks the search action as consumed; other editor actions fall
                // through.
                search(query.text.toString()); true
            } else false
        }
        findViewById<Button>(R.id.search).setOnClickListener { search(query.text.toString()) }
        findViewById<Button>(R.id.location).setOnClickListener { useLocation() }
        // Must run after setContentView, because bindModel looks up the spinner.
        bindModel()
        showDiag()
        list.setOnItemClickListener { _, _, index, _ ->
            val place = places.getOrNull(index) ?: return@setOnItemClickListener
            save(place)
        }
    }


    override fun onResume() {
        super.onResume()
        // Retries the lookup in case the id was still unknown in onCreate.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            widgetId = readWidgetId(intent)
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                widgetId = unboundWidgetId()
            }
        }
        bindModel()
        showDiag()
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        // Only a real id is saved; otherwise the getInt default in onCreate leaves the id invalid.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            state.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        }
    }

    override fun onNewIntent(incoming: Intent) {
        super.onNewIntent(incoming)
        // Makes later readWidgetId(intent) calls in onResume read this intent instead of the first
        // one.
        setIntent(incoming)
        val next = readWidgetId(incoming)
        if (next != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // An incoming intent without a usable id keeps the current one.
            widgetId = next
        }
    }

    private fun search(raw: String) {
        // Text with fewer than three non-space characters, e.g. " ab ", is rejected before any
        // network call; the untrimmed text is what gets sent.
        if (raw.trim().length < 3) {
            status(getString(R.string.search_short))
            return
        }
        // Clears any earlier message.
        status("")
        thread {
            // Any exception becomes null, so showSearchResults can tell a failure apart from an
            // empty result.
            val found = try { WeatherApi.search(raw) } catch (e: Exception) { null }
            // Views may only be touched on the UI thread.
            runOnUiThread { showSearchResults(found) }
        }
    }

    private fun showSearchResults(found: List<Place>?) {
        if (found == null) {
            status(getString(R.string.search_fail))
            return
        }
        // Replaced even when empty, so an empty result also clears the old rows.
        places = found
        if (places.isEmpty()) {
            status(getString(R.string.search_empty))
        }
        // Blank parts are skipped: name "Bern", state "", country "CH" becomes "Bern, CH".
        val labels = places.map { listOf(it.name, it.state, it.country).filter(String::isNotBlank).joinToString(", ") }
        findViewById<ListView>(R.id.results).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
    }

    private fun useLocation() {
        if (!locationGranted()) {
            // The result arrives in the permission callback, which calls readLocation when either
            // permission is granted.
            permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        readLocation()
    }

    private fun locationGranted(): Boolean {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    @SuppressLint("MissingPermission")
    private fun readLocation() {
        val mgr = getSystemService(LocationManager::class.java)
        // This check is what the MissingPermission suppression rests on.
        if (!locationGranted()) {
            status(getString(R.string.location_denied))
            return
        }
        // Only enabled providers are kept; if none is enabled, location counts as off.
        val names = providers(mgr!!)
        if (names.isEmpty()) {
            status(getString(R.string.location_off))
            return
        }
        status(getString(R.string.location_wait))
        // Resets the guard so a new tap can save again.
        locationDone = false
        // Newest last-known fix across the enabled providers, compared by Location.time; it is
        // used only as a fallback.
        var best: Location? = null
        for (name in names) {
            // A SecurityException or a missing stored fix skips that provider.
            val last = (try { mgr.getLastKnownLocation(name) } catch (e: SecurityException) { null }) ?: continue
            if (best == null || best.time < last.time) {
                best = last
            }
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                deliver(loc)
            }
        }
        // A second tap replaces the earlier request, so its listener is removed first.
        stopLocation()
        locationListener = listener
        locationManager = mgr
        // True once at least one provider accepted the request.
        var armed = false
        for (name in names) {
            try {
                // An interval of zero and a distance of zero ask for updates as often as the
                // provider gives them; callbacks run on the main looper.
                mgr.requestLocationUpdates(name, 0L, 0f, listener, Looper.getMainLooper())
                armed = true
            } catch (e: Exception) {
                Log.w(TAG, "Standortabfrage fehlgeschlagen: ${e.javaClass.simpleName}")
            }
        }
        // With no request armed there is nothing to wait for, so the last-known fix is used
        // whatever its age.
        if (!armed) {
            if (best != null) {
                deliver(best)
            } else {
                status(getString(R.string.location_missing))
            }
            return
        }
        // If no update arrives in time, fall back to a last-known fix that is at most two minutes old.
        window.decorView.postDelayed({
            // If a fix was already saved, the timeout does nothing.
            if (locationDone) return@postDelayed
            stopLocation()
            // For example, a fix 90_000 ms old is used, while one 150_000 ms old is not.
            if (best != null && System.currentTimeMillis() - best.time <= 120_000) {
                deliver(best)
            } else {
                status(getString(R.string.location_missing))
            }
        }, 12_000)
    }

    private fun providers(mgr: LocationManager): List<String> {
        val names = mutableListOf<String>()
        // FUSED_PROVIDER is only referenced on API level S and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            names.add(LocationManager.FUSED_PROVIDER)
        }
        names.add(LocationManager.NETWORK_PROVIDER)
        names.add(LocationManager.GPS_PROVIDER)
        // The order is fused, network, gps; a provider whose check throws counts as disabled.
        return names.filter { name -> try { mgr.isProviderEnabled(name) } catch (e: Exception) { false } }
    }

    private fun deliver(loc: Location) {
        // Updates that arrive from other providers after the first save are ignored.
        if (locationDone) return
        val place = Place("Standort", "", "", loc.latitude, loc.longitude)
        // A Place that usable() rejects leaves locationDone false, so the next update or the
        // timeout can still succeed.
        if (!place.usable()) return
        locationDone = true
        // Stops updates before save finishes the activity.
        stopLocation()
        save(place)
    }

    private fun stopLocation() {
        val mgr = locationManager
        val listener = locationListener
        if (mgr != null && listener != null) {
            try {
                mgr.removeUpdates(listener)
            } catch (e: Exception) {
                Log.w(TAG, "Standortabfrage beendet: ${e.javaClass.simpleName}")
            }
        }
        // locationManager is kept; clearing only the listener is enough to make a second call a
        // no-op.
        locationListener = null
    }

    override fun onDestroy() {
        // Removes the listener before the activity goes away, so no update reaches a destroyed
        // activity.
        stopLocation()
        super.onDestroy()
    }

    private fun readWidgetId(source: Intent?): Int {
        val extra = source?.extras ?: return AppWidgetManager.INVALID_APPWIDGET_ID
        // The keys are checked in order; the second is an alternate spelling of the standard key.
        for (key in arrayOf(AppWidgetManager.EXTRA_APPWIDGET_ID, "appWidgetID")) {
            // An Int counts unless invalid, a Long only when positive, a String when it parses:
            // "42" yields 42, "abc" is skipped.
            when (val value = extra.get(key)) {
                is Int -> if (value != AppWidgetManager.INVALID_APPWIDGET_ID) return value
                is Long -> if (value > 0L) return value.toInt()
                is String -> value.toIntOrNull()?.takeIf { it != AppWidgetManager.INVALID_APPWIDGET_ID }?.let { return it }
            }
        }
        return AppWidgetManager.INVALID_APPWIDGET_ID
    }

    private fun unboundWidgetId(): Int {
        val manager = AppWidgetManager.getInstance(this)
        val providers = arrayOf<Class<*>>(
            WeatherWidgetReceiver::class.java,
            WeatherWidgetStandardReceiver::class.java,
            WeatherWidgetExtendedReceiver::class.java
        )
        val ids = providers.flatMap { manager.getAppWidgetIds(ComponentName(this, it)).toList() }
        // Among placed widgets without a stored entry, the highest id wins: for ids 5, 9 and 12
        // with 12 configured, the result is 9.
        return ids.filter { WidgetStore.get(this, it) == null }.maxOrNull() ?: AppWidgetManager.INVALID_APPWIDGET_ID
    }

    private fun save(place: Place) {
        // A last lookup before giving up on the save.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            widgetId = unboundWidgetId()
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            status(getString(R.string.widget_unbound))
            return
        }
        if (!place.usable()) {
            status(getString(R.string.location_missing))
            return
        }
        // The model is read from the spinner at save time, not when the place was found.
        val next = withModel(place)
        WidgetStore.put(this, widgetId, next)
        Refresh.requestManual(this, next.key())
        val result = Intent()
        // The host reads the id from the result extras.
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_OK, result)
        finish()
    }

    private fun status(text: String) {
        findViewById<TextView>(R.id.status).text = text
    }

    private fun showDiag() {
        // Both this method and bindModel return quietly when the layout lacks their view.
        val line = findViewById<TextView>(R.id.diag) ?: return
        line.text = RefreshLog.summary(this)
    }

    private fun bindModel() {
        val picker = findViewById<Spinner>(R.id.model) ?: return
        if (picker.adapter == null) {
            // Built only once; the entries must stay in the same order as MODEL_IDS, because
            // positions are matched by index.
            picker.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                arrayOf("Automatisch (Open-Meteo)", "OpenWeather", "ICON-CH", "DWD ICON", "ECMWF")
            )
        }
        if (!modelReady && widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // A missing entry and a blank model both count as "best_match", which is index 0.
            val current = WidgetStore.get(this, widgetId)?.model?.ifBlank { "best_match" } ?: "best_match"
            val index = MODEL_IDS.indexOf(current)
            // A stored model not in MODEL_IDS falls back to the first entry.
            picker.setSelection(if (index >= 0) index else 0)
            modelReady = true
        }
    }

    private fun withModel(place: Place): Place {
        val picker = findViewById<Spinner>(R.id.model)
        val index = picker?.selectedItemPosition ?: 0
        val model = MODEL_IDS.getOrElse(index) { "best_match" }
        // "best_match" is stored as blank, the form that bindModel reads back as index 0.
        return place.copy(model = if (model == "best_match") "" else model)
    }

    companion object {
        private const val TAG = "MeldanorWeather"
        /**
         * Same order as the spinner labels, so index i here is the model for label i.
         */
        private val MODEL_IDS = arrayOf("best_match", "openweather", "icon_ch", "dwd_icon", "ecmwf_ifs")
    }
}
