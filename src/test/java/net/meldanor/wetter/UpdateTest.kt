/*
 * Tests the update check and the update screen against the manifest served by the local server.
 * The "jw-update" preferences hold the code, URL and sha256 that UpdateChecker.pending reads back;
 * tests write to them directly to set up offers. check() enqueues the daily work, waits until it
 * has finished and requires a pending offer. The signer tests set both the installed app's signing
 * info and the archive info the shadow PackageManager returns for the cached APK path. download()
 * then taps the button and waits for a final status.
 */
package net.meldanor.wetter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.widget.TextView
import java.io.File
import net.meldanor.wetter.update.UpdateActivity
import net.meldanor.wetter.update.UpdateChecker
import net.meldanor.wetter.update.UpdateInfo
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
import org.robolectric.shadow.api.Shadow

/** The daily update check and the update screen. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.server()
        Host.work(app)
        Host.online(app)
    }

    private fun check(): UpdateInfo {
        UpdateChecker.enqueueIfDue(app)
        // single() also requires exactly one work under the unique name.
        Host.await { Host.works(app, "jw-update-check").single().state.isFinished }
        return UpdateChecker.pending(app)!!
    }

    @Test
    fun dailyCheckStoresTheServersManifestOnce() {
        val info = check()
        // Expected values are those of the server's manifest.
        assertEquals(12, info.code)
        assertEquals("1.2.0", info.name)
        assertTrue(info.url.startsWith("https://weather.example/"))
        // Checked today: no second check is queued.
        app.getSharedPreferences("jw-update", Context.MODE_PRIVATE).edit().putInt("code", 0).commit()
        UpdateChecker.enqueueIfDue(app)
        // The unique work is still the finished first run, so this wait returns at once.
        Host.await { Host.works(app, "jw-update-check").single().state.isFinished }
        assertNull(UpdateChecker.pending(app))
    }

    @Test
    fun downloadFromAnotherHostIsNotOffered() {
        app.getSharedPreferences("jw-update", Context.MODE_PRIVATE).edit()
            .putInt("code", 12).putString("url", "https://weather.example.org/a.apk")
            .putString("sha256", "ab".repeat(32)).commit()
        assertNull(UpdateChecker.pending(app))
    }

    private fun screen(): Activity {
        // The URL extra is the page the screen continues to after "later".
        val intent = Intent(app, UpdateActivity::class.java).putExtra("url", "https://wetter.example/?a=1")
        return Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
    }

    @Test
    fun laterHidesTheOfferForADayAndOpensTheWebsite() {
        check()
        val screen = screen()
        screen.findViewById<TextView>(R.id.update_later).performClick()
        // After "later", no offer may be pending.
        assertNull(UpdateChecker.pending(app))
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(WeatherActivity::class.java.name, next.component?.className)
        assertEquals("https://wetter.example/?a=1", next.getStringExtra("url"))
    }

    /**
     * Builds a PackageInfo whose SigningInfo carries one Signature per hex string in certs.
     */
    private fun signers(name: String, vararg certs: String): PackageInfo = PackageInfo().apply {
        packageName = name
        signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
            shadowOf(it).setSignatures(certs.map(::Signature).toTypedArray())
        }
    }

    /** Taps "download" and waits until the screen shows a result. */
    private fun download(screen: Activity): String {
        val status = screen.findViewById<TextView>(R.id.update_status)
        // Cleared so the result of an earlier tap cannot end the wait.
        status.text = ""
        screen.findViewById<TextView>(R.id.update_go).performClick()
        // update_working is the in-progress text and is not accepted as a result.
        Host.await { status.text.isNotEmpty() && status.text != app.getString(R.string.update_working) }
        return status.text.toString()
    }

    @Test
    fun downloadIsVerifiedThenHandedToTheInstaller() {
        check()
        val pm = shadowOf(app.packageManager)
        // The installed app gets one signer, which the downloaded archive must match.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signers(app.packageName, "c0ffee").signingInfo
        // The path the download is written to; archive info is registered for this exact path.
        val apk = File(app.cacheDir, "apk/meldanor-weather-update.apk").absolutePath
        val screen = screen()

        pm.setPackageArchiveInfo(apk, signers(app.packageName, "bad0"))
        // Signer differs: rejected.
        assertEquals(app.getString(R.string.update_bad), download(screen))
        pm.setPackageArchiveInfo(apk, signers("org.other", "c0ffee"))
        // Signer matches but the package name differs: also rejected. Both must match.
        assertEquals(app.getString(R.string.update_bad), download(screen))

        pm.setPackageArchiveInfo(apk, signers(app.packageName, "c0ffee"))
        pm.setCanRequestPackageInstalls(false)
        // A verified archive without install permission must show update_sources and open the
        // unknown-sources settings.
        assertEquals(app.getString(R.string.update_sources), download(screen))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).nextStartedActivity.action)

        pm.setCanRequestPackageInstalls(true)
        screen.findViewById<TextView>(R.id.update_go).performClick()
        // Peeked first so the wait does not consume the intent read on the next line.
        Host.await { shadowOf(screen).peekNextStartedActivity() != null }
        val install = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is passed as a content URI under the "net.meldanor.wetter.files" authority, with
        // a read grant for the installer.
        assertEquals("content://net.meldanor.wetter.files/apk/meldanor-weather-update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun hashMismatchIsRejected() {
        val info = check()
        app.getSharedPreferences("jw-update", Context.MODE_PRIVATE).edit()
            .putString("sha256", info.sha256.reversed()).commit()
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signers(app.packageName, "c0ffee").signingInfo
        pm.setPackageArchiveInfo(File(app.cacheDir, "apk/meldanor-weather-update.apk").absolutePath, signers(app.packageName, "c0ffee"))
        assertEquals(app.getString(R.string.update_bad), download(screen()))
    }
}
