package via.rider.components.booking

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import via.rider.components.tracking.BookingFlowTracker
import via.rider.components.tracking.BookingFlowTrackingHeaderView
import via.rider.components.tracking.BookingFlowTrackingStep

/**
 * A step of the booking flow: it slides in with its header titled, then tells the caller it is
 * shown.
 */
abstract class BookingStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var isFirstStep = false

    abstract fun getFlowTrackingHeader(): BookingFlowTrackingHeaderView

    abstract fun getStep(): BookingFlowTrackingStep

    abstract fun showProgress(show: Boolean)

    /**
     * Slides the step in from the bottom (a first step fades in), then calls [onShown].
     * [makeTimeslotsMethodsRequest] and [continueFlow] are for steps that load or skip on their own.
     */
    open fun showStepAnimated(
        isFirstStep: Boolean,
        onShown: Observer<Any?>,
        makeTimeslotsMethodsRequest: Boolean,
        continueFlow: Boolean
    ) {
        this.isFirstStep = isFirstStep
        getFlowTrackingHeader().setTitleText(context.getString(getStep().titleId))
        if (isFirstStep) {
            alpha = 0f
            translationY = 0f
        } else {
            alpha = 1f
            translationY = height.toFloat()
        }
        animate().alpha(1f).translationY(0f).setDuration(ANIMATION_DURATION_MS)
            .withEndAction { onShown.onChanged(null) }
            .start()
    }

    protected fun notifyStepShown() {
        BookingFlowTracker.getInstance().onStepShown(getStep(), isFirstStep)
    }

    private companion object {
        const val ANIMATION_DURATION_MS = 250L
    }
}
