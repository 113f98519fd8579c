/*
 * Covers the launcher path and WeatherActivity's link handling. start() fires the package's launch
 * intent, optionally with a URL extra, and returns the intent StartActivity starts next, which
 * tests match by class name. Setup only initialises WorkManager: there is no server and no network
 * unless a test calls Host.online. website() builds WeatherActivity directly, asserts that it
 * starts an ACTION_VIEW, and returns that intent's URI.
 */
package net.meldanor.wetter

import android.content.Context
import android.content.Intent
import android.net.Uri
import net.meldanor.wetter.update.UpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opening the app and the website. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.work(app)
    }

    private fun start(url: String?): Intent {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        url?.let { launch.putExtra(WeatherActivity.EXTRA_URL, it) }
        val activity = Robolectric.buildActivity(StartActivity::class.java, launch).setup().get()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun launcherOpensWebsiteAndQueuesTheUpdateCheck() {
        // The URL extra must reach WeatherActivity unchanged.
        val next = start("https://wetter.example/?lat=52.52")
        assertEquals(WeatherActivity::class.java.name, next.component?.className)
        assertEquals("https://wetter.example/?lat=52.52", next.getStringExtra(WeatherActivity.EXTRA_URL))
        // Online, the daily update check is queued; a blank url is not passed on.
        Host.online(app)
        assertFalse(start("  ").hasExtra(WeatherActivity.EXTRA_URL))
        // Of the two starts, only the second ran online; exactly one work info must exist under
        // the update check's name.
        assertEquals(1, Host.works(app, "jw-update-check").size)
    }

    @Test
    fun pendingUpdateOpensTheUpdateScreen() {
        // A stored pending offer (code, download URL, a 64-character sha256) must route the start
        // to UpdateActivity. The URL extra must still be passed along.
        app.getSharedPreferences("jw-update", Context.MODE_PRIVATE).edit()
            .putInt("code", 12).putString("url", "https://weather.example/download/a.apk")
            .putString("sha256", "ab".repeat(32)).commit()
        val next = start("https://wetter.example/x")
        assertEquals(UpdateActivity::class.java.name, next.component?.className)
        assertEquals("https://wetter.example/x", next.getStringExtra(WeatherActivity.EXTRA_URL))
    }

    private fun website(url: String?): Uri? {
        val intent = Intent(app, WeatherActivity::class.java)
        url?.let { intent.putExtra(WeatherActivity.EXTRA_URL, it) }
        val activity = Robolectric.buildActivity(WeatherActivity::class.java, intent).setup().get()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        return view.data
    }

    @Test
    fun websiteOpensOwnLinksOnlyElseTheDefault() {
        // No extra gives the site's root.
        assertEquals("https://wetter.example/", website(null).toString())
        assertEquals("https://wetter.example/?lat=1", website("https://wetter.example/?lat=1").toString())
        // Each of these must fall back to the root: the http scheme, a subdomain and a foreign
        // host are all refused.
        for (other in listOf("http://wetter.example/a", "https://evil.wetter.example/", "https://example.org/"))
            assertEquals("https://wetter.example/", website(other).toString())
    }
}
