/*
 * Kotlin data class holding a nullable expense code and note, compared by value.
 */
package via.rider.statemachine.payload

data class ExpenseCodeEntryPayload(
    val expenseCode: String?,
    val expenseNote: String?
)
