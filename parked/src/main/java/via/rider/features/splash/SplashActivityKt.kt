package via.rider.features.splash

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.ridewithvia.lou.saintlouis.R
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import via.rider.activities.BaseViaRiderActivity
import via.rider.activities.MapActivity
import via.rider.features.common.viewmodel.RequestState
import via.rider.features.splash.usecase.LoadSplashUseCaseProvider

/**
 * The launcher: shows the app's name while the splash data loads, then opens the home map.
 */
@AndroidEntryPoint(BaseViaRiderActivity::class)
class SplashActivityKt : Hilt_SplashActivityKt() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.app_name) })
        lifecycleScope.launch {
            LoadSplashUseCaseProvider.create().execute(lifecycleScope).collect { state ->
                if (state is RequestState.Success && state.data is SplashState.Status) {
                    startActivity(Intent(this@SplashActivityKt, MapActivity::class.java))
                    finish()
                }
            }
        }
    }
}
