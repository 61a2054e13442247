package via.rider.features.common.drawer

import via.rider.activities.multileg.MultiLegBottomViewData
import via.rider.activities.multileg.MultiLegDetailsDrawerScreen
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.google.android.material.bottomsheet.BottomSheetBehavior
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import via.rider.features.common.accessibility.DrawersStates
import via.rider.features.proposal_terms_and_conditions.model.ProposalTermsAndConditionsModel
import via.rider.features.proposal_terms_and_conditions.ui.ProposalTermsAndConditionsDrawerScreen

/**
 * Routes the screens of the map screen's drawer: the one screen shown now, as a flow, and the
 * drawer's sheet state as the drawer host reports it.
 */
@Singleton
class DrawerRouter @Inject constructor() : DrawerController {
    private val screenState = MutableStateFlow<DrawerScreen>(DrawerScreen.None)
    private val announcementState = MutableStateFlow<AnnouncementDialogConfig?>(null)
    private val drawersStatesFlow = MutableStateFlow(
        DrawersStates(state = BottomSheetBehavior.STATE_HIDDEN, isBottomSheetExpanded = false, height = 0)
    )

    val screen: StateFlow<DrawerScreen> = screenState

    val screenFlow: StateFlow<DrawerScreen> = screenState

    /**
     * The announcement shown in the drawer, null while the drawer shows something else.
     */
    val announcementFlow: StateFlow<AnnouncementDialogConfig?> = announcementState

    @get:JvmName("currentScreenFlow")
    val currentScreen: StateFlow<DrawerScreen> = screenState

    val drawerFlow: StateFlow<DrawerScreen> = screenState

    val drawersStates: StateFlow<DrawersStates> = drawersStatesFlow

    override fun currentScreen(): StateFlow<DrawerScreen> = screenState

    fun getCurrentScreen(): StateFlow<DrawerScreen> = screenState

    fun getScreenChanges(): LiveData<DrawerScreen> = screenState.asLiveData()

    override fun show(screen: DrawerScreen) {
        screenState.value = screen
        announcementState.value = screen as? AnnouncementDialogConfig
    }

    fun open(screen: DrawerScreen) = show(screen)

    fun navigateTo(screen: DrawerScreen) = show(screen)

    fun close() = show(DrawerScreen.Closed)

    /**
     * Opens the multi-leg details of a proposal over the screen shown now, which comes back when they close.
     */
    fun showMultiLegRoute(data: MultiLegBottomViewData) {
        val back = screenState.value
        show(MultiLegDetailsDrawerScreen(data) { show(back) })
    }

    fun showProposalTermsAndConditions(
        termsAndConditions: ProposalTermsAndConditionsModel,
        onAccepted: () -> Unit,
        onBack: () -> Unit,
    ) = show(ProposalTermsAndConditionsDrawerScreen(termsAndConditions, onAccepted, onBack))

    fun isDrawerOpen(): Boolean = isOpen(screenState.value)

    fun isOpen(): Boolean = isOpen(screenState.value)

    fun drawerStateFlow(): StateFlow<DrawerScreen> = screenState

    fun observeDrawerOpen(): Flow<Boolean> = screenState.map { isOpen(it) }.distinctUntilChanged()

    /**
     * Modal screens take the whole screen.
     */
    fun isFullScreen(): Boolean = screenState.value is DrawerScreen.Modal

    /**
     * Called by the drawer host whenever its sheet moves.
     */
    fun updateDrawersStates(state: Int, height: Int) {
        drawersStatesFlow.value = drawersStatesFlow.value.copy(state = state, height = height)
    }

    private fun isOpen(screen: DrawerScreen): Boolean =
        screen !is DrawerScreen.None && screen !is DrawerScreen.Closed
}
