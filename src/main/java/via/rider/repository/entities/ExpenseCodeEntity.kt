package via.rider.repository.entities

/**
 * An expense code the rider used, with when it was last used.
 */
data class ExpenseCodeEntity(
    val expenseCode: String,
    val lastUsedMillis: Long,
)
