package via.rider.statemachine.viewaction

/**
 * A multi-leg route to draw on the map once; [markShown] records that it was drawn.
 */
class MultiLegRouteViewAction(val route: Any?) {

    var isShown: Boolean = false
        private set

    fun markShown() {
        isShown = true
    }
}
