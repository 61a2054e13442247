package via.rider.activities

import com.mparticle.MParticle

/**
 * Every resumed screen is logged as a screen view under its class name.
 */
fun onActivityResumed(activity: BaseViaRiderActivity) {
    MParticle.getInstance()?.logScreen(activity.javaClass.simpleName)
}
