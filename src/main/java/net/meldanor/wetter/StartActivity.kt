/*
 * Decides where an app launch goes. If an update is pending and skipUpdate is not set, it forwards
 * the url extra to UpdateActivity. Otherwise it requests a refresh of stale data and an update
 * check, then opens WeatherActivity. Both paths finish this activity.
 */
package net.meldanor.wetter

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import net.meldanor.wetter.refresh.Refresh
import net.meldanor.wetter.update.UpdateActivity
import net.meldanor.wetter.update.UpdateChecker

class StartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val urlParam = intent.getStringExtra(WeatherActivity.EXTRA_URL)

        // Ein ausstehendes Update geht vor, außer skipUpdate ist gesetzt.
        val pending = if (intent.getBooleanExtra(WeatherActivity.EXTRA_SKIP_UPDATE, false)) null
            else UpdateChecker.pending(this)
        if (pending != null) {
            startActivity(
                Intent(this, UpdateActivity::class.java)
                    .putExtra(WeatherActivity.EXTRA_URL, urlParam)
            )
            finish()
            return
        }

        // Failures in these side tasks are only logged, so the weather page still opens.
        try {
            Refresh.requestIfStale(this)
            UpdateChecker.enqueueIfDue(this)
        } catch (e: Exception) {
            Log.w(TAG, "Start-Nebenarbeit", e)
        }

        val target = Intent(this, WeatherActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A blank url is left out, so WeatherActivity uses its default launch URL.
            if (!urlParam.isNullOrBlank()) putExtra(WeatherActivity.EXTRA_URL, urlParam)
        }
        startActivity(target)
        finish()
    }

    companion object {
        private const val TAG = "WeatherApp"
    }
}
