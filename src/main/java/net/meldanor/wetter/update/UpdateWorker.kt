package net.meldanor.wetter.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Background check — runs at most once a day. */
class UpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Failures are swallowed inside check, so the worker always reports success and is never
        // retried.
        UpdateChecker.check(applicationContext)
        return Result.success()
    }
}
