package via.rider.repository

import javax.inject.Inject

/**
 * The main actions the home screen offers.
 */
class MainActionsRepository @Inject constructor()
