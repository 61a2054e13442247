package via.rider.features.splash

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ridewithvia.lou.saintlouis.R
import dagger.hilt.android.AndroidEntryPoint

/**
 * The launcher: shows the app's name while the app gets ready.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SplashActivityKt : Hilt_SplashActivityKt() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.app_name) })
    }
}
