package via.rider.analytics.enums

/**
 * The screen a flow was opened from, as analytics reports it.
 */
enum class AccessFromScreenEnum(val value: String) {
    Billing("billing"),
    BookRide("book_ride"),
    Booking("booking"),
    InRide("in_ride"),
    NotAvailable("not_available"),
    Proposal("proposal"),
    SetPickup("set_pickup"),
    SideMenu("side_menu"),
    ViaPass("via_pass"),
    ViaPassList("via_pass_list"),
    WaitForRide("wait_for_ride"),
}
