package via.rider.features.splash

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.ridewithvia.lou.saintlouis.R
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import via.rider.activities.BaseViaRiderActivity
import via.rider.features.common.viewmodel.RequestState
import via.rider.features.splash.usecase.LoadSplashUseCaseProvider

/**
 * The launcher: shows the app's name while the splash data loads, then opens the home map.
 */
@AndroidEntryPoint(BaseViaRiderActivity::class)
class SplashActivityKt : Hilt_SplashActivityKt() {
    private var isReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.app_name) })
        lifecycleScope.launch {
            LoadSplashUseCaseProvider.create().execute(lifecycleScope).collect { state ->
                if (state !is RequestState.Success) return@collect
                when (val data = state.data) {
                    is SplashState.Ready -> isReady = true
                    is SplashState.Status -> if (isReady) openMap(data.status)
                }
            }
        }
    }

    /**
     * The map opens with the first heartbeat when the rider's data loaded. A rider who is not
     * signed in (a failure without an error) reaches the map too; sign-in is not part of this app.
     */
    private fun openMap(status: SplashStatus) {
        if (status is SplashStatus.Failure && status.error != null) {
            return
        }
        // MapActivity is named by its class name until it compiles (it is still parked).
        val intent = Intent().setClassName(this, MAP_ACTIVITY)
        (status as? SplashStatus.Success)?.heartbeatResult?.let {
            intent.putExtra(EXTRA_INITIAL_HEARTBEAT, it.heartBeatResponse)
        }
        startActivity(intent)
        finish()
    }

    private companion object {
        const val MAP_ACTIVITY = "via.rider.activities.MapActivity"
        const val EXTRA_INITIAL_HEARTBEAT = "via.rider.activities.MapActivity.EXTRA_INITIAL_HEARTBEAT"
    }
}
