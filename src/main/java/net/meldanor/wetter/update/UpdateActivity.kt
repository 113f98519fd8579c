/*
 * Offers a pending update from UpdateChecker and, when the user confirms, downloads it on a
 * background thread into the app cache. The file is accepted only if its package name and signing
 * certificates match the installed app and its SHA-256 equals the expected hash. An accepted file
 * goes to the system installer through a FileProvider URI. With no pending update, or when the
 * user picks later, the activity forwards any incoming URL to WeatherActivity and finishes.
 */
package net.meldanor.wetter.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import net.meldanor.wetter.R
import net.meldanor.wetter.WeatherActivity

/**
 * Lädt die angebotene Version in den App-Cache, prüft Signatur und SHA-256
 * und übergibt sie an den Installationsdialog von Android.
 */
class UpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        // openSite returns Unit, so with no pending update onCreate stops here and wires no
        // buttons.
        val info = UpdateChecker.pending(this) ?: return openSite()
        findViewById<TextView>(R.id.update_body).text =
            getString(R.string.update_body) + "\n\nVersion " + info.name
        findViewById<Button>(R.id.update_later).setOnClickListener {
            UpdateChecker.defer(this); openSite()
        }
        findViewById<Button>(R.id.update_go).setOnClickListener { download(info) }
    }

    private fun download(info: UpdateInfo) {
        val status = findViewById<TextView>(R.id.update_status)
        val go = findViewById<Button>(R.id.update_go)
        // Disabling the button stops a second download from writing the same cache file at the
        // same time; it is re-enabled on the UI thread whatever the outcome.
        go.isEnabled = false
        status.text = getString(R.string.update_working)
        Thread {
            val file = fetch(info)
            // Short-circuits, so the hash is computed only for a downloaded file with a matching
            // signer. The expected hash is lowercased because sha produces lowercase hex.
            val ok = file != null && sameSigner(file) && sha(file) == info.sha256.lowercase()
            runOnUiThread {
                go.isEnabled = true
                if (!ok) { status.text = getString(R.string.update_bad); return@runOnUiThread }
                // Without permission to install packages, the user is sent to the settings screen
                // and must tap the button again afterwards.
                if (!packageManager.canRequestPackageInstalls()) {
                    status.text = getString(R.string.update_sources)
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")))
                    return@runOnUiThread
                }
                // file cannot be null here because ok requires it. The authority must match a
                // FileProvider declared for this app.
                val uri = FileProvider.getUriForFile(this, "net.meldanor.wetter.files", file!!)
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // Lets the installer read the file from this app's private cache through the
                    // content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                })
            }
        }.start()
    }

    private fun fetch(info: UpdateInfo): File? {
        val url = URL(info.url)
        // Only https to the single expected host is accepted; any other URL yields null before a
        // connection is opened.
        if (url.protocol != "https" || url.host != "weather.example") return null
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 20000
        // A redirect is not followed; its non-200 status makes fetch return null.
        c.instanceFollowRedirects = false
        c.setRequestProperty("User-Agent", "MeldanorWeather/1.0")
        return try {
            // Returning inside try still runs finally, so the connection is always closed.
            if (c.responseCode != 200) return null
            val dir = File(cacheDir, "apk"); dir.mkdirs()
            // A fixed file name means each download overwrites the previous one.
            val out = File(dir, "meldanor-weather-update.apk")
            c.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
            out
        } catch (_: Exception) { null } finally { c.disconnect() }
    }

    /**
     * Reads the whole file into memory and writes each byte as two lowercase hex digits.
     */
    private fun sha(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes())
            .joinToString("") { "%02x".format(it) }

    private fun sameSigner(file: File): Boolean {
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val downloaded = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        if (downloaded.packageName != packageName) return false
        val installed = packageManager.getPackageInfo(packageName, flags)
        fun certs(pi: PackageInfo): Set<String> {
            val signers = if (Build.VERSION.SDK_INT >= 28) pi.signingInfo?.apkContentsSigners
            else @Suppress("DEPRECATION") pi.signatures
            return (signers ?: emptyArray<Signature>()).map {
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                    .joinToString("") { b -> "%02x".format(b) }
            }.toSet()
        }
        // Equal sets alone would accept two empty sets, so the installed app must also report at
        // least one signer.
        return certs(downloaded) == certs(installed) && certs(installed).isNotEmpty()
    }

    private fun openSite() {
        val url = intent.getStringExtra(WeatherActivity.EXTRA_URL)
        startActivity(Intent(this, WeatherActivity::class.java).apply {
            // The URL extra is passed on only when it is non-blank.
            if (!url.isNullOrBlank()) putExtra(WeatherActivity.EXTRA_URL, url)
        })
        finish()
    }
}
