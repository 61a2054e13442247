package via.rider.features.accessible_poi.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import via.rider.repository.entities.PoiEntity

/**
 * The stop whose accessibility details are on show, shared by the views of the hosting activity.
 */
class AccessiblePoiViewModel : ViewModel() {

    private val _poi = MutableLiveData<PoiEntity>()
    val poi: LiveData<PoiEntity> = _poi

    fun setPoi(poi: PoiEntity) {
        _poi.value = poi
    }
}
