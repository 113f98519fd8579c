/*
 * Shared test set-up for the host side. server() starts a Java source program from stubs/ as a
 * child process, unless something already accepts connections on loopback port 443. online() gives
 * the active network an internet capability, and work() installs a test WorkManager. widget() and
 * bind() register a provider and bind widget ids with a fixed size, while views() and texts() walk
 * the views the shadow AppWidgetManager built. await() idles the main looper between checks, so
 * results posted back to the main thread land before a condition is tested.
 */
package net.meldanor.wetter

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.io.IOException
import java.time.Duration
import java.net.InetAddress
import java.net.Socket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part in the tests: the stand-in server of stubs/ as its own process, the device's network, WorkManager. */
object Host {

    /**
     * Synchronized on the object, so concurrent callers cannot each start a process.
     */
    @Synchronized
    fun server() {
        // Any listener on the port counts, including the process an earlier test started, so the
        // server is started once per JVM.
        if (open()) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Running java on a .java file executes it as a single-file source program. inheritIO
        // sends its output to the test's console.
        val process = ProcessBuilder(java, "stubs/WetterStub.java").inheritIO().start()
        // The child process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Up to 300 probes 100 ms apart, so about 30 s pass before the error.
        repeat(300) { if (open()) return; Thread.sleep(100) }
        error("stand-in server did not start")
    }

    /**
     * Connect-and-close probe: any IOException, such as a refused connection, counts as not open.
     */
    private fun open() = try {
        Socket(InetAddress.getLoopbackAddress(), 443).close(); true
    } catch (_: IOException) { false }

    fun online(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Only the active network gets the capability. Tests that skip this call run as offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * SynchronousExecutor runs WorkManager's own work on the calling thread. WidgetTest uses the
     * test driver from this set-up to release constraints and delays.
     */
    fun work(context: Context) = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /**
     * Blocks on the future and returns an empty list when no work has that unique name.
     */
    fun works(context: Context, name: String): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    /** Places a widget as a launcher does: binds the id, then the system's APPWIDGET_UPDATE. */
    fun widget(context: Context, receiver: Class<*>, id: Int, widthDp: Int = 150, heightDp: Int = 150) {
        bind(context, receiver, id, widthDp, heightDp)
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, receiver))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Runs the queued broadcast so that the receiver has handled APPWIDGET_UPDATE before this
        // returns.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }

    fun bind(context: Context, receiver: Class<*>, id: Int, widthDp: Int = 150, heightDp: Int = 150) {
        val manager = AppWidgetManager.getInstance(context)
        val provider = ComponentName(context, receiver)
        // Each update inflates fresh views, so getViewFor shows the latest RemoteViews alone.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true)
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(manager).bindAppWidgetId(id, provider)
        // Min and max are equal, so the receiver sees one exact size, 150 × 150 dp unless given.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        })
    }

    fun views(context: Context, id: Int): List<View> {
        // Depth first, each parent before its children. A null root gives an empty list.
        fun all(view: View?): List<View> = if (view is ViewGroup)
            listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOfNotNull(view)
        return all(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id))
    }

    /**
     * Texts come in the same tree order, for example the title "BERLIN" before the lines below it.
     */
    fun texts(context: Context, id: Int) = views(context, id).filterIsInstance<TextView>().map { it.text.toString() }

    /** Waits for work that runs on another thread (a worker's coroutine, a refresh thread). */
    fun await(condition: () -> Boolean) {
        // At most 200 rounds, each idling the main looper 100 ms and then sleeping 50 ms of real
        // time. That is about 10 s of real waiting before the error. The condition is tested after
        // idling, so posted main-thread results are already applied.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(50)
        }
        error("condition not reached")
    }
}
