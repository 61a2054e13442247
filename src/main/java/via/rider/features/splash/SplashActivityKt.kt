package via.rider.features.splash

import via.rider.activities.MapActivity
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
        val intent = Intent(this, MapActivity::class.java)
        (status as? SplashStatus.Success)?.heartbeatResult?.let {
            intent.putExtra(EXTRA_INITIAL_HEARTBEAT, it.heartBeatResponse)
        }
        startActivity(intent)
        finish()
    }

    private companion object {
        const val EXTRA_INITIAL_HEARTBEAT = "via.rider.activities.MapActivity.EXTRA_INITIAL_HEARTBEAT"
    }
}
