package via.rider.repository

/**
 * The rider's profile photo.
 */
class UserPhotoRepository
