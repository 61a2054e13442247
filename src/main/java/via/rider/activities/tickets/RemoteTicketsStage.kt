package via.rider.activities.tickets

/**
 * The page of the web tickets to open. The server gets the lowercase name.
 */
enum class RemoteTicketsStage {
    RIDER_TICKETS,
    PURCHASE_TICKETS,
    ADD_TICKET
}
