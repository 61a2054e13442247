package via.rider.features.dialogs

/**
 * A dialog a view model asks its screen to show: a title (null for none) and a message.
 */
sealed class DialogRequest {
    abstract val title: String?
    abstract val message: String?
}
