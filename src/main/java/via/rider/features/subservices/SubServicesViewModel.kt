/*
 * Holds the home screen's sub-service selector visibility as LiveData. The value is derived from
 * whether SubServicesModule has any active sub-services. It is computed once when the view model
 * is created and again after each startSync. A separate flow status starts at FLOW_STATUS_IDLE.
 */
package via.rider.features.subservices

import via.rider.features.subservices.usecase.SubServicesUseCase
import android.app.Application
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import via.rider.features.subservices.module.SubServicesModule

/**
 * The sub-service selector of the home screen: shown while the rider has sub-services switched on.
 */
class SubServicesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * An empty active list gives View.GONE. Any entry, e.g. a single switched-on sub-service,
     * gives View.VISIBLE.
     */
    private val selectorVisibilityData = MutableLiveData(
        if (SubServicesModule.getInstance().getActiveSubServices().isEmpty()) View.GONE else View.VISIBLE,
    )

    val selectorVisibility: LiveData<Int>
        get() = selectorVisibilityData

    /**
     * Compares the current value only, so it is false whenever the value is GONE.
     */
    fun isSelectorVisible(): Boolean = selectorVisibilityData.value == View.VISIBLE

    private val flowStatus = MutableLiveData(FLOW_STATUS_IDLE)

    /**
     * The sub-service flow's status; [FLOW_STATUS_IDLE] while no sub-service flow runs.
     */
    fun getFlowStatus(): LiveData<Int> = flowStatus

    /**
     * Syncs the use case first, so it can post its change event, then recomputes visibility from
     * the module. postValue delivers the new value later, so isSelectorVisible called right after
     * may still report the old one.
     */
    fun startSync(useCase: SubServicesUseCase) {
        useCase.sync()
        selectorVisibilityData.postValue(
            if (SubServicesModule.getInstance().getActiveSubServices().isEmpty()) View.GONE else View.VISIBLE,
        )
    }

    companion object {
        const val FLOW_STATUS_IDLE = 0

        /**
         * The activity's instance.
         */
        @JvmStatic
        fun create(application: Application, activity: FragmentActivity): SubServicesViewModel =
            ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
                .get(SubServicesViewModel::class.java)
    }
}
