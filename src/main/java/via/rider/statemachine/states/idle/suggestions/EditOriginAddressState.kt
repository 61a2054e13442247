/*
 * Fixes the input visibilities for typing the origin: the origin input is shown, and the
 * destination input and suggestions progress are hidden. Both clear-button getters are recomputed
 * on every read. Each checks its own input's visibility first and then the typed text in the
 * payload, so a subclass that overrides an input's visibility also changes that input's clear
 * button.
 */
package via.rider.statemachine.states.idle.suggestions

import android.text.TextUtils
import android.view.View
import via.rider.statemachine.payload.EditIdleAddressStatePayload
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface

/**
 * The origin address is being typed: its input shows, with the clear button once there is text.
 */
open class EditOriginAddressState : SetOriginState<EditIdleAddressStatePayload>(), EditIdleAddressStateInterface {

    override val originInputAddressVisibility: Int
        get() = View.VISIBLE

    override val destinationInputAddressVisibility: Int
        get() = View.GONE

    /**
     * Example: typed text "Ma" gives VISIBLE; a null payload, null text or "" gives GONE, since
     * TextUtils.isEmpty is true for null and empty.
     */
    override val clearOriginInputButtonVisibility: Int
        get() = if (originInputAddressVisibility == View.VISIBLE && !TextUtils.isEmpty(payload?.originAddressInputText)) View.VISIBLE else View.GONE

    /**
     * GONE in this class, because destinationInputAddressVisibility is GONE, whatever
     * destinationAddressInputText holds.
     */
    override val clearDestinationInputButtonVisibility: Int
        get() = if (destinationInputAddressVisibility == View.VISIBLE && !TextUtils.isEmpty(payload?.destinationAddressInputText)) View.VISIBLE else View.GONE

    /**
     * RequestingOriginAddressAutoCompleteState overrides this with VISIBLE while suggestions are
     * fetched.
     */
    override val addressesSuggestionsProgressVisibility: Int
        get() = View.GONE
}
