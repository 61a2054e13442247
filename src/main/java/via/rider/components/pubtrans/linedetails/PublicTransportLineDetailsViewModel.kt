/*
 * Each fetchLineInfo call gets fresh progress, response and error LiveData, binds them to the
 * caller's observers and sends one request. The reload loop is driven by the caller.
 * onLineInfoShown schedules a timer, and the timer sets shouldReload to true. The caller then
 * reloads and calls onReloadHandled, which schedules the next timer. reset breaks the loop and
 * leaves shouldReload false.
 */
package via.rider.components.pubtrans.linedetails

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import via.rider.frontend.request.GetLineInfoRequest
import via.rider.frontend.response.GetLineInfoResponse
import via.rider.repository.repository.RepositoriesContainer
import via.rider.uimodel.LineDetailsRequest

/**
 * Loads a line's details from the server and, once they are shown, asks for a reload every
 * [RELOAD_INTERVAL_MILLIS] until reset.
 */
class PublicTransportLineDetailsViewModel : ViewModel() {

    /**
     * Empty until the first schedule or reset; true means a full interval has passed since the
     * last schedule.
     */
    private val shouldReload = MutableLiveData<Boolean>()
    private var reloadJob: Job? = null

    fun getShouldReload(): LiveData<Boolean> = shouldReload

    /**
     * Each fetch reports to its own observers, which live as long as [owner].
     */
    fun fetchLineInfo(
        owner: LifecycleOwner,
        request: LineDetailsRequest,
        progressObserver: Observer<Boolean>,
        responseObserver: Observer<GetLineInfoResponse>,
        errorObserver: Observer<Exception>
    ) {
        // Fresh LiveData per fetch means a later fetch never reaches the observers of an earlier
        // one; each set is dropped when owner is destroyed.
        val progress = MutableLiveData<Boolean>()
        val response = MutableLiveData<GetLineInfoResponse>()
        val error = MutableLiveData<Exception>()
        progress.observe(owner, progressObserver)
        response.observe(owner, responseObserver)
        error.observe(owner, errorObserver)
        // Raised before the request is sent, so the progress shows before any callback runs.
        progress.value = true
        val repositories = RepositoriesContainer.getInstance()
        // request.timestamp is passed on as it is, with no unit conversion here.
        GetLineInfoRequest(
            repositories.credentialsRepository.getCredentials().orElse(null),
            repositories.cityRepository.currentCityId,
            repositories.clientUtil.getClientInfo(),
            request.lineId,
            request.timestamp,
            request.stopSequenceInLine,
            {
                // Progress goes off before the result is published, on the main thread that
                // setValue requires.
                progress.value = false
                response.value = it
            },
            {
                progress.value = false
                error.value = it
            }
        ).send()
    }

    fun onLineInfoShown() {
        scheduleReload()
    }

    /**
     * Scheduling again from here starts the next interval when the reload is handled, not when
     * true was set.
     */
    fun onReloadHandled() {
        scheduleReload()
    }

    /**
     * Stops the reloads, so no reload reaches line details that are no longer shown.
     */
    fun reset() {
        reloadJob?.cancel()
        reloadJob = null
        shouldReload.value = false
    }

    private fun scheduleReload() {
        // Only one timer is ever pending; a second call restarts the wait.
        reloadJob?.cancel()
        shouldReload.value = false
        // Tied to viewModelScope, so the timer dies with the ViewModel.
        reloadJob = viewModelScope.launch {
            delay(RELOAD_INTERVAL_MILLIS)
            shouldReload.value = true
        }
    }

    companion object {
        const val RELOAD_INTERVAL_MILLIS = 60_000L
    }
}
