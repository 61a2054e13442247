/*
 * Hosts a bottom sheet that switches between a public transport timetable and the details of one
 * line, and reports how much bottom space it takes. setupChildViews creates both child views, and
 * setViewModel passes the same view model LiveData to both. A tap on a timetable entry swaps the
 * sheet content to that line's details. While attached, the view observes the trip state machine
 * and reloads the timetable when a timetable state arrives. getDimensions reports the collapsed
 * peek height as occupied bottom space only while the state is IdleState and the timetable
 * visibility is ANIMATE_VISIBLE.
 */
package via.rider.components.components.timetable

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import via.rider.components.pubtrans.PublicTransportTimetableView
import via.rider.components.pubtrans.linedetails.PublicTransportLineDetailsView
import via.rider.databinding.PublicTransportationTimetableBottomLayoutBinding
import via.rider.frontend.entity.ride.PublicTransportTimetableItem
import via.rider.infra.logging.ViaLogger
import via.rider.interfaces.DimensionsProvider
import via.rider.statemachine.AnimatedVisibility
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.interfaces.IdlePublicTransportationTimetableInterface
import via.rider.viewmodel.IdleViewModel
import via.smvvm.BaseBindingView
import via.smvvm.dimensions.Dimension
import via.smvvm.dimensions.DimensionType
import com.ridewithvia.lou.saintlouis.R

class PublicTransportTimetableBottomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseBindingView<PublicTransportationTimetableBottomLayoutBinding, IdleViewModel>(context, attrs, defStyleAttr),
    DimensionsProvider {

    enum class ViewType { TIME_TABLE, LINE_DETAILS }

    /**
     * Holds the last view type applied or opened. It is null until one is shown and again after
     * clearViewType, and only this class can change it.
     */
    var currentViewType: ViewType? = null
        private set

    /**
     * Both children are lateinit, so setupChildViews must run before setViewModel, attachActivity,
     * the state observer or either show method touches them; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var timetableView: PublicTransportTimetableView
    private lateinit var lineDetailsView: PublicTransportLineDetailsView

    /**
     * Kept as a single field so the instance added in onAttachedToWindow is the same one removed
     * in onDetachedFromWindow; states that are not timetable states are ignored.
     */
    private val stateObserver = Observer<Any?> { state ->
        if (state is IdlePublicTransportationTimetableInterface) {
            timetableView.loadPoiFromState()
        }
    }

    /** Collapsed peek height of the bottom sheet. */
    val peekHeight: Int = resources.getDimensionPixelOffset(
        R.dimen.public_transportation_timetable_collapsed_peek_height
    )

    override fun getLayoutResourceId(): Int = R.layout.public_transportation_timetable_bottom_layout

    override fun setupChildViews() {
        initTimetableView()
        initLineDetailsView()
    }

    override fun bindViewModel(viewModel: MutableLiveData<IdleViewModel>) {
        binding.setViewModel(viewModel)
    }

    override fun setViewModel(viewModel: MutableLiveData<IdleViewModel>) {
        super.setViewModel(viewModel)
        // Both children get the parent's LiveData, so all three see the same IdleViewModel.
        timetableView.setViewModel(viewModel)
        lineDetailsView.setViewModel(viewModel)
    }

    private fun initTimetableView() {
        timetableView = PublicTransportTimetableView(context).apply {
            // The listener captures this outer view, so a tap on a timetable entry opens that
            // line's details in this sheet.
            setOpenLineDetailsClickListener { item -> onOpenLineDetailsClicked(this@PublicTransportTimetableBottomView, item) }
        }
    }

    private fun initLineDetailsView() {
        lineDetailsView = PublicTransportLineDetailsView(context)
    }

    /**
     * Reloads the timetable whenever the trip state machine reports a timetable state.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With no lifecycle owner in the view tree, nothing is observed; otherwise observation
        // also ends with the owner's lifecycle.
        findViewTreeLifecycleOwner()?.also { owner ->
            TripStateMachine.getInstance().getStateLiveData().observe(owner, stateObserver)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removing the observer on detach stops the singleton state machine's LiveData from
        // keeping a reference to this view after it leaves the window.
        TripStateMachine.getInstance().getStateLiveData().removeObserver(stateObserver)
        LOGGER.debug("onDetachedFromWindow")
    }

    fun attachActivity(activity: Activity) {
        timetableView.observeTimetableRefresh(activity)
    }

    /**
     * The type is recorded and the item bound before the content swap, so the details view is
     * filled even when peekHeight is 0 and the sheet is left unchanged.
     */
    private fun showLineDetailsView(item: PublicTransportTimetableItem) {
        currentViewType = ViewType.LINE_DETAILS
        viewModel.onShowLineDetailsClick()
        lineDetailsView.bindTimetableItem(item)
        lineDetailsView.bindActivity(timetableView.activity)
        LOGGER.debug("showLineDetailsViewInBottomSheet, peekHeight = $peekHeight")
        // With a peek height of 0 the sheet keeps its current content.
        if (peekHeight > 0) {
            // The sheet is made non-hideable and non-draggable, fits its content and starts from a
            // reset state, with peekHeight as its collapsed size.
            binding.sheet.setContent(
                lineDetailsView,
                null,
                peekHeight,
                false,
                4,
                4,
                false
            ).setHideable(false).resetState().setState(5).setDimBackground(false).setFitToContents(true).setSkipCollapsed(false).setDraggable(false)
        }
    }

    private fun showTimeTableView() {
        // The timetable reloads from the current state each time it is shown, not only when the
        // state changes.
        timetableView.loadPoiFromState()
        LOGGER.debug("showTimeTableViewInBottomSheet, peekHeight = $peekHeight")
        if (peekHeight > 0) {
            binding.sheet.setContent(
                timetableView,
                null,
                peekHeight,
                false,
                4,
                4,
                false
            ).setHideable(false).resetState().setState(5).setDimBackground(false).setFitToContents(true).setSkipCollapsed(false).setDraggable(false)
        }
    }

    private fun onOpenLineDetailsClicked(view: PublicTransportTimetableBottomView, item: PublicTransportTimetableItem) {
        view.showLineDetailsView(item)
    }

    /**
     * After the type is applied, the view model gets peekHeight as its fixed height; for example,
     * a dimension resolving to 240 px gives updateFixedHeight(240).
     */
    fun showViewType(viewType: ViewType) {
        applyViewType(viewType, 4)
        (viewModel as IdleViewModel).updateFixedHeight(peekHeight)
    }

    /**
     * Only TIME_TABLE changes the sheet content here. LINE_DETAILS just records the type, because
     * line details are opened through the click listener, which supplies the item.
     */
    private fun applyViewType(viewType: ViewType, targetState: Int) {
        currentViewType = viewType
        when (viewType) {
            ViewType.TIME_TABLE -> showTimeTableView()
            else -> {}
        }
    }

    /**
     * For example, IdleState with ANIMATE_VISIBLE, peekHeight 240 and measured width 1080 gives
     * one BOTTOM dimension with height 240 and width 1080. Any other state or visibility gives a
     * BOTTOM dimension of 0 by 0, so no bottom space is reported.
     */
    override fun getDimensions(): List<Dimension> {
        val currentState = TripStateMachine.getInstance().getState()
        val visibility = (viewModel as IdleViewModel).publicTransportationTimetableVisibility
        return if (currentState is IdleState && visibility == AnimatedVisibility.ANIMATE_VISIBLE) {
            // This is the last measured width, which is 0 if the view has not been measured yet.
            val width = measuredWidth
            val height = peekHeight
            LOGGER.debug(
                "getDimensions, peekHeight = $peekHeight bottomHeight: $height animatedVisibility: $visibility"
            )
            mutableListOf(
                Dimension(
                    PublicTransportTimetableBottomView::class.java,
                    DimensionType.BOTTOM,
                    height,
                    width
                )
            )
        } else {
            mutableListOf(
                Dimension(
                    PublicTransportTimetableBottomView::class.java,
                    DimensionType.BOTTOM,
                    0,
                    0
                )
            )
        }
    }

    fun clearViewType() {
        currentViewType = null
    }

    companion object {
        private val LOGGER = ViaLogger.getLogger(PublicTransportTimetableBottomView::class.java)
    }
}
