package via.rider.features.splash.usecase.data

import com.leanplum.Leanplum

/**
 * Refreshes the Leanplum variables once Leanplum has started.
 */
class LeanplumVariablesManager {
    fun execute() {
        if (Leanplum.hasStarted()) {
            Leanplum.forceContentUpdate()
        }
    }
}
