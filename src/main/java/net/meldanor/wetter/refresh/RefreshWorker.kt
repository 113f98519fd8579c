/*
 * Runs one WorkManager background refresh for the widgets through Refresh. A failed fetch or any
 * exception returns retry, so WorkManager schedules the work again.
 */
package net.meldanor.wetter.refresh

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hintergrundaktualisierung für die Widgets. */
class RefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            // Without any widget there is nothing to update, so no network
            // request is started.
            if (!Refresh.hasWidgets(applicationContext)) {
                // With no widgets left, the work ends as success, so WorkManager does not retry
                // it.
                Refresh.cancelIfIdle(applicationContext)
                return Result.success()
            }
            // The blocking fetch runs on the IO dispatcher. Its Boolean result is true on failure.
            val failed = withContext(Dispatchers.IO) {
                Refresh.fetch(applicationContext, Refresh.Mode.BACKGROUND, "")
            }
            if (failed) Result.retry() else Result.success()
        } catch (e: Exception) {
            Log.w("MeldanorWeather", "Hintergrundaktualisierung", e)
            Result.retry()
        }
    }
}
