package via.rider.features.history.list.domain

import via.rider.frontend.entity.history.PaymentEvent

/**
 * The rider's payment and ride history.
 */
interface HistoryListRepository {
    suspend fun getPaymentEvents(): List<PaymentEvent>
}
