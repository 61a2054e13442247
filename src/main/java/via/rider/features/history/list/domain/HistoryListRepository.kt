package via.rider.features.history.list.domain

/**
 * The rider's payment and ride history.
 */
interface HistoryListRepository
