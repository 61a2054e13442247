package via.rider.repository

/**
 * The ride passes on offer.
 */
class NewViaPassRepository
