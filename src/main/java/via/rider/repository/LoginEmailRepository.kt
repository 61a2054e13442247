package via.rider.repository

import javax.inject.Inject

/**
 * The e-mail the rider last signed in with.
 */
class LoginEmailRepository @Inject constructor()
