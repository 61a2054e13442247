package via.rider.features.subservices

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

    private val selectorVisibilityData = MutableLiveData(
        if (SubServicesModule.getInstance().getActiveSubServices().isEmpty()) View.GONE else View.VISIBLE,
    )

    val selectorVisibility: LiveData<Int>
        get() = selectorVisibilityData

    fun isSelectorVisible(): Boolean = selectorVisibilityData.value == View.VISIBLE

    companion object {
        /**
         * The activity's instance.
         */
        @JvmStatic
        fun getInstance(application: Application, activity: FragmentActivity): SubServicesViewModel =
            ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
                .get(SubServicesViewModel::class.java)
    }
}
