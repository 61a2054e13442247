package via.rider.repository

/**
 * The e-mail the rider last signed in with.
 */
class LoginEmailRepository
