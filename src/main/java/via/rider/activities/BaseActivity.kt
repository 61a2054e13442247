package via.rider.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's screens: each may name its layout and its toolbar's view id; 0 means the screen has
 * none (it builds its views in code).
 */
abstract class BaseActivity : AppCompatActivity() {
    open fun getLayoutResId(): Int = 0

    open fun getToolbarId(): Int = 0
}
