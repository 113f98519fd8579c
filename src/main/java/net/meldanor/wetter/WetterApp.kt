package net.meldanor.wetter

import android.app.Application

import net.meldanor.wetter.refresh.Refresh

class WetterApp : Application() {
    /**
     * This runs at every process start, so scheduling is only set up while widgets exist.
     */
    override fun onCreate() {
        super.onCreate()
        // Die periodische Aktualisierung wird nur geplant, wenn es Widgets gibt.
        if (Refresh.hasWidgets(this)) Refresh.schedule(this)
    }
}
