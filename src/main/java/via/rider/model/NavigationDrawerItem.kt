/*
 * Lists the side menu's entries as twenty-two constants. Reordering them changes their ordinal
 * values.
 */
package via.rider.model

/**
 * The entries of the side menu.
 */
enum class NavigationDrawerItem {
    EDIT_PROFILE,
    FAVORITES,
    PROMO_CODES,
    SHARE,
    FREE_RIDES,
    RIDE_CREDIT,
    BILLING,
    VIAPASS,
    RIDE_HISTORY,
    SCHEDULED_RIDES,
    INBOX,
    HELP_CENTER,
    CONTACT_US,
    FEEDBACK,
    TICKETS,
    WEB_TICKETS,
    PURCHASE_WEB_TICKETS,
    SCAN_TICKET,
    MANUAL_TICKET,
    CONCESSION_VISUALIZATION,
    URL,
    EXTERNAL_APP_LINK,
}
