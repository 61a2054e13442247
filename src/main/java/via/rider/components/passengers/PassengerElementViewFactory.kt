package via.rider.components.passengers

import android.content.Context
import via.rider.frontend.entity.rider.PlusOneType
import via.rider.infra.interfaces.ActionCallback

/**
 * Builds the row of a passenger or item type, reporting its count changes to [onCountChanged].
 */
class PassengerElementViewFactory(private val context: Context) {
    fun create(plusOneType: PlusOneType, onCountChanged: ActionCallback<PlusOneType?>): PassengerElementView =
        PlusOneTypeElementView(context).apply { bind(plusOneType, onCountChanged) }
}
