package via.rider.util

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide

object ImageLoader {

    /**
     * Shows the image at [url], with [placeholderRes] while it loads, when it fails and when there
     * is no url.
     */
    @JvmStatic
    fun loadImage(url: String?, @DrawableRes placeholderRes: Int, imageView: ImageView) {
        if (url.isNullOrEmpty()) {
            imageView.setImageResource(placeholderRes)
            return
        }
        Glide.with(imageView)
            .load(url)
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .into(imageView)
    }
}
