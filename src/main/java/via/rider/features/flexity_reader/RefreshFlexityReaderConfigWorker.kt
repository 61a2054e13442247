/*
 * Runs a background WorkManager job that reloads the configuration through the repository, and it
 * reports success only when the repository returns a Success result. The companion object
 * schedules this job as a single, uniquely named periodic work request every 12 hours. Any earlier
 * schedule under that name is replaced. The companion can also send a widget update broadcast to
 * this app's own package. Hilt injects the repository, and WorkManager supplies the context and
 * worker parameters through assisted injection.
 */
package via.rider.features.flexity_reader

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import via.rider.AppContainer
import via.rider.ViaRiderApplication
import via.rider.infra.logging.ViaLogger

@HiltWorker
class RefreshFlexityReaderConfigWorker
@AssistedInject
constructor(
    @Assisted context: Context,
    @Assisted workerParameters: WorkerParameters,
    private val flexityReaderConfigRepository: FlexityReaderConfigRepository,
) : CoroutineWorker(context, workerParameters) {
    private val logger = ViaLogger.getLogger(RefreshFlexityReaderConfigWorker::class.java)

    override suspend fun doWork(): Result {
        // The refresh runs on the IO dispatcher. Any result other than Success, such as
        // FlexityReaderConfigFailure, becomes Result.failure(). Unlike Result.retry(), this does
        // not ask WorkManager for a backoff retry of this run.
        return withContext(Dispatchers.IO) {
            logger.info("doWork()")
            val refreshedConfig = flexityReaderConfigRepository.refreshAndGetConfig()

            if (refreshedConfig is FlexityReaderConfigResult.Success) {
                Result.success()
            } else {
                Result.failure()
            }
        }
    }

    companion object {
        /**
         * Asks the app's home-screen widgets to redraw with the refreshed configuration.
         */
        fun updateAppWidget() {
            val context = ViaRiderApplication.getInstance()
            // setPackage limits the broadcast to this app's own receivers, so no other app gets
            // the update intent.
            context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName))
        }

        /**
         * 43200 seconds is 12 × 3600, which is 12 hours. Because the policy is REPLACE, calling
         * this again cancels the queued request and enqueues a fresh one, which restarts the
         * period.
         */
        fun schedulePeriodicRefresh() {
            // Refresh every 12 hours
            val workRequest =
                PeriodicWorkRequest.Builder(
                    RefreshFlexityReaderConfigWorker::class.java,
                    43200L,
                    TimeUnit.SECONDS,
                ).build()

            // The fixed unique name is what lets REPLACE find the earlier request, so it must stay
            // the same on every call.
            AppContainer
                .getInstance()
                .getWorkManager()
                .enqueueUniquePeriodicWork(
                    "via.rider.repository.RIDER_FLEXITY_READER_CONFIG_REFRESH",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    workRequest,
                )
        }
    }
}
