package via.rider.components.skeleton

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import com.airbnb.lottie.LottieAnimationView

/**
 * A placeholder shown while content loads: the content's shape (the subclass's [getLayoutId]
 * layout, which it inflates in [inflateLayout]) over a looping shimmer animation from the app's
 * assets.
 */
abstract class SkeletonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val shimmer = LottieAnimationView(context)

    init {
        inflateLayout()
    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    /** The shimmer animation's file in the assets. */
    abstract fun getLottieFileName(): String

    /** Adds the shimmer; subclasses inflate [getLayoutId] over it after calling this. */
    open fun inflateLayout() {
        removeAllViews()
        shimmer.setFailureListener { shimmer.visibility = GONE }
        val hasAnimation = context.assets.list("")?.contains(getLottieFileName()) == true
        if (hasAnimation) {
            shimmer.setAnimation(getLottieFileName())
            shimmer.repeatCount = com.airbnb.lottie.LottieDrawable.INFINITE
            shimmer.playAnimation()
        }
        shimmer.visibility = if (hasAnimation) VISIBLE else GONE
        addView(shimmer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
