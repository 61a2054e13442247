package via.rider.repository

import javax.inject.Inject

/**
 * The rider's profile photo.
 */
class UserPhotoRepository @Inject constructor()
