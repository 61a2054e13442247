package via.rider.features.common.drawer

/**
 * How an announcement drawer looks: the default, or a warning for something that went wrong.
 */
enum class AnnouncementStyle {
    DEFAULT,
    WARNING,
}
