package via.rider.repository

import android.content.Context

/**
 * Gives the POI suggestions the app context their repositories are made with.
 */
class RepositoryManager(val context: Context)
