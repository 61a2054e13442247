/*
 * State-machine event with type argument PaymentNonce, adding no members.
 */
package via.rider.statemachine.events.proposal

import via.rider.frontend.entity.payment.PaymentNonce
import via.statemachine.Event

class PaymentNonceResponseEvent : Event<PaymentNonce>()
