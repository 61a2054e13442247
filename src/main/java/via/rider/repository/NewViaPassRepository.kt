package via.rider.repository

import javax.inject.Inject

/**
 * The ride passes on offer.
 */
class NewViaPassRepository @Inject constructor()
