package via.rider.repository

/**
 * The counts the side menu shows as badges.
 */
class MenuBadgeRepository {
    var prescheduledRidesCount: Int = 0

    var inboxMessagesCount: Int = 0
}
