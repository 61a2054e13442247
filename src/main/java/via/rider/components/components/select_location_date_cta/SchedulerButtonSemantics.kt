package via.rider.components.components.select_location_date_cta

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

// The icons of the location and date bar are decorative: their semantics are cleared and nothing
// is set, so TalkBack reads the row they sit in.

internal fun SemanticsPropertyReceiver.addressIconSemantics() = Unit

internal fun SemanticsPropertyReceiver.dateIconSemantics() = Unit

internal fun SemanticsPropertyReceiver.arrowIconSemantics() = Unit

internal fun SemanticsPropertyReceiver.locationAndDateRowSemantics() {
    role = Role.Button
}

internal fun SemanticsPropertyReceiver.locationOnlyRowSemantics() {
    role = Role.Button
}

internal fun SemanticsPropertyReceiver.schedulerButtonSemantics() {
    role = Role.Button
}
