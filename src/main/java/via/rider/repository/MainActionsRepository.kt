package via.rider.repository

/**
 * The main actions the home screen offers.
 */
class MainActionsRepository
