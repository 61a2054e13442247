package via.rider.features.dialog.models

/**
 * An [AlertDialogModel] for a failed request.
 */
class ErrorDialogModel(
    dismiss: () -> Unit,
    dismissible: Boolean = true,
    tag: String,
    title: String? = null,
    content: String?,
    button: String,
    onBackPressedCallback: (() -> Unit)? = null,
) : AlertDialogModel(dismiss, dismissible, tag, title, content, button, onBackPressedCallback)
