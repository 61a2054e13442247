/*
 * Builds a row of an icon and a message, with the icon hidden until a non-empty URL arrives.
 * setText and setIcon are independent and can be called in any order. setIcon hands the URL to
 * Glide, which loads the image into the icon view asynchronously.
 */
package via.rider.components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide

/**
 * A banner at the foot of a screen: an icon (loaded from its URL) and a message.
 */
class FooterBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val iconView = ImageView(context)
    private val messageView = CustomTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        // The icon is a 24dp square, kept apart from the message by marginEnd set to the 12dp
        // padding.
        val iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        iconView.visibility = View.GONE
        addView(iconView, LayoutParams(iconSize, iconSize).apply { marginEnd = padding })
        addView(messageView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setText(text: String?) {
        messageView.text = text
    }

    fun setIcon(iconUrl: String?) {
        // A null or empty URL hides the icon and starts no load. Any image loaded earlier stays in
        // the view, unseen.
        if (iconUrl.isNullOrEmpty()) {
            iconView.visibility = View.GONE
        } else {
            // The icon is shown before the load finishes, so it can be blank or show the previous
            // image until Glide sets the new one.
            iconView.visibility = View.VISIBLE
            Glide.with(this).load(iconUrl).into(iconView)
        }
    }
}
