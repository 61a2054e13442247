package via.rider.activities

import android.content.Intent
import android.os.Bundle
import dagger.hilt.android.AndroidEntryPoint
import via.rider.features.splash.SplashActivityKt

/**
 * Receives the app's deep links: the app starts from the splash with the link's data.
 */
@AndroidEntryPoint(BaseViaRiderActivity::class)
class DeeplinkingActivity : Hilt_DeeplinkingActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivityWithSlide(Intent(this, SplashActivityKt::class.java).setData(intent.data), true)
        finish()
    }
}
