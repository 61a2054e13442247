/*
 * Event naming, as an AccessFromScreenEnum, the screen the click came from.
 */
package via.rider.eventbus.event

import via.rider.analytics.enums.AccessFromScreenEnum

class PaymentMethodClickEvent(val source: AccessFromScreenEnum)
