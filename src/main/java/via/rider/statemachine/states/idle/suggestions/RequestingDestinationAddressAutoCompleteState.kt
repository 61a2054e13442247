package via.rider.statemachine.states.idle.suggestions

import android.view.View

/**
 * Suggestions for the typed destination address are being fetched; the progress shows.
 */
open class RequestingDestinationAddressAutoCompleteState : EditDestinationAddressState() {

    override val addressesSuggestionsProgressVisibility: Int
        get() = View.VISIBLE
}
