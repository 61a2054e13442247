package via.rider.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import via.rider.features.splash.SplashActivityKt

object VectorBitmapUtils {

    /**
     * Renders a (vector) drawable resource into a bitmap of its intrinsic size.
     */
    @JvmStatic
    fun bitmapFromVector(context: Context, @DrawableRes resId: Int): Bitmap =
        BitmapUtils.toBitmap(ContextCompat.getDrawable(context, resId)!!)

    /**
     * Starts the app again from the splash screen and closes [activity].
     */
    @JvmStatic
    fun goToSplashScreen(activity: Activity) {
        val intent = Intent(activity, SplashActivityKt::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
    }
}
