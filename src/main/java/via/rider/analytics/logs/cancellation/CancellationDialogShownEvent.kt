package via.rider.analytics.logs.cancellation

/**
 * Posted on the event bus when the cancellation dialog is shown.
 */
class CancellationDialogShownEvent(
    val cancellationFee: Any?,
    val feeExplanation: String?,
    val cancellationSource: CancellationSource,
)
