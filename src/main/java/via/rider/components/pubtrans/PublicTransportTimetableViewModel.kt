/*
 * Each loadTimetable call makes its own progress, response and error LiveData, binds the caller's
 * observers to them and sends one request. That request's callbacks end the progress and then
 * publish either the result or the error. The refresh timer is separate: startRefresh cancels any
 * pending job, sets refreshState to false, and launches a coroutine that sets it to true after the
 * interval. stopRefresh cancels the job and leaves the state false.
 */
package via.rider.components.pubtrans

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.request.PublicTransportTimetableRequest
import via.rider.frontend.response.PublicTransportTimetableResponse
import via.rider.repository.repository.RepositoriesContainer
import via.rider.uimodel.TimetableParams

/**
 * Loads a stop's departures from the server and, once they are shown, asks for a reload every
 * [REFRESH_INTERVAL_MILLIS] until the refresh is stopped.
 */
class PublicTransportTimetableViewModel : ViewModel() {

    /**
     * Holds no value until the first start or stop; false while waiting, true once a full interval
     * has passed since the last start.
     */
    private val refreshState = MutableLiveData<Boolean?>()
    private var refreshJob: Job? = null

    fun getRefreshState(): LiveData<Boolean?> = refreshState

    /**
     * Each load reports to its own observers, which live as long as [owner].
     */
    fun loadTimetable(
        owner: LifecycleOwner,
        params: TimetableParams,
        progressObserver: Observer<Boolean>,
        responseObserver: Observer<PublicTransportTimetableResponse?>,
        errorObserver: Observer<Exception>
    ) {
        // New LiveData on every call keeps earlier loads' observers bound only to their own load;
        // LiveData drops these observers when owner is destroyed.
        val progress = MutableLiveData<Boolean>()
        val response = MutableLiveData<PublicTransportTimetableResponse?>()
        val error = MutableLiveData<Exception>()
        progress.observe(owner, progressObserver)
        response.observe(owner, responseObserver)
        error.observe(owner, errorObserver)
        // Set before sending so the progress shows before either callback can run.
        progress.value = true
        val repositories = RepositoriesContainer.getInstance()
        // selectedTime is divided by 1000 in the arguments below, so the server gets whole
        // seconds, e.g. 90,500 ms becomes 90.
        PublicTransportTimetableRequest(
            repositories.credentialsRepository.getCredentials().orElse(null),
            repositories.cityRepository.currentCityId,
            repositories.clientUtil.getClientInfo(),
            params.externalId,
            params.poiLatLng?.let { ViaLatLng(it) },
            params.selectedTime / 1000,
            params.walkingTimeToWlp,
            {
                // Progress is cleared before the result is published; setValue needs the main
                // thread, so these callbacks must arrive there.
                progress.value = false
                response.value = it
            },
            {
                progress.value = false
                error.value = it
            }
        ).send()
    }

    fun onResponseReceived() {
        startRefresh()
    }

    fun startRefresh() {
        // Cancelling first keeps at most one pending timer, so two quick calls restart the wait
        // instead of firing true twice.
        refreshJob?.cancel()
        refreshState.value = false
        // The job runs in viewModelScope, so clearing the ViewModel cancels it and no true is set
        // afterwards.
        refreshJob = viewModelScope.launch {
            delay(REFRESH_INTERVAL_MILLIS)
            refreshState.value = true
        }
    }

    fun stopRefresh() {
        refreshJob?.cancel()
        // Dropping the job here leaves nothing for a later startRefresh to cancel.
        refreshJob = null
        refreshState.value = false
    }

    companion object {
        const val REFRESH_INTERVAL_MILLIS = 60_000L
    }
}
