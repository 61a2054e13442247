package via.rider.statemachine.states.idle.suggestions

import android.view.View

/**
 * Suggestions for the typed origin address are being fetched; the progress shows.
 */
open class RequestingOriginAddressAutoCompleteState : EditOriginAddressState() {

    override val addressesSuggestionsProgressVisibility: Int
        get() = View.VISIBLE
}
