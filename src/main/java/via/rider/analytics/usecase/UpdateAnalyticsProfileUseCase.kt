package via.rider.analytics.usecase

import android.content.Context
import com.mparticle.MParticle
import javax.inject.Inject
import via.rider.frontend.entity.rider.RiderProfile

/**
 * Passes the rider's profile to the analytics SDK as attributes of its current user. Does nothing
 * without a profile or while the SDK is not started.
 */
class UpdateAnalyticsProfileUseCase @Inject constructor() {
    @Suppress("UNUSED_PARAMETER")
    fun execute(context: Context, profile: RiderProfile?) {
        if (profile == null) return
        val user = MParticle.getInstance()?.Identity()?.currentUser ?: return
        profile.name?.fullName?.let { user.setUserAttribute("name", it) }
        profile.contact?.email?.let { user.setUserAttribute("email", it) }
    }
}
