package via.rider.repository

import via.rider.model.RecentExpenseCode

/**
 * The expense code the rider entered last, offered again for the same trip.
 */
class RecentExpenseCodeRepository {
    var recentExpenseCode: RecentExpenseCode? = null
        private set

    fun save(recentExpenseCode: RecentExpenseCode?) {
        this.recentExpenseCode = recentExpenseCode
    }
}
