/*
 * Keeps the recently used expense codes as one JSON list in preferences, newest first and capped
 * at MAX_CODES, and serves them to a paging list. insertOrReplaceExpenseCode rewrites the whole
 * list each time. getPagedResult builds a LiveData of PagedList whose data source reads and
 * filters the stored list when the factory creates it. Each new data source therefore sees what
 * was stored at that moment.
 */
package via.rider.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.paging.PositionalDataSource
import com.fasterxml.jackson.core.type.TypeReference
import via.rider.ViaRiderApplication
import via.rider.repository.entities.ExpenseCodeEntity

/**
 * The expense codes the rider used, newest first, offered while typing a new one.
 */
class ExpenseCodesRepository(context: Context = ViaRiderApplication.getInstance()) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun insertOrReplaceExpenseCode(expenseCode: String) {
        // Putting the new code first and dropping its earlier copy moves a reused code to the top.
        // With stored [B, A] and input A, the list becomes [A, B], with A's time refreshed.
        // Matching here is case-sensitive, unlike the search.
        val codes = listOf(ExpenseCodeEntity(expenseCode, System.currentTimeMillis())) +
            readAll().filter { it.expenseCode != expenseCode }
        // take keeps the first 50, which are the newest, so the oldest code drops off when a 51st
        // arrives.
        PreferencesJson.write(preferences, EXPENSE_CODES_KEY, codes.take(MAX_CODES))
    }

    /**
     * The used codes containing [query], ignoring case; all of them for a null query.
     */
    fun getPagedResult(query: String?): LiveData<PagedList<ExpenseCodeEntity>> {
        val factory = object : DataSource.Factory<Int, ExpenseCodeEntity>() {
            // Preferences are read and filtered each time the paging library creates a data
            // source, not when getPagedResult is called.
            override fun create(): DataSource<Int, ExpenseCodeEntity> = ExpenseCodesDataSource(
                readAll().filter { query == null || it.expenseCode.contains(query, ignoreCase = true) }
            )
        }
        // PAGE_SIZE (20) is the number of items each page load asks for.
        return LivePagedListBuilder(factory, PAGE_SIZE).build()
    }

    private fun readAll(): List<ExpenseCodeEntity> =
        preferences.getString(EXPENSE_CODES_KEY, null)?.let {
            // orEmpty turns a missing stored string into an empty list.
            PreferencesJson.MAPPER.readValue(it, object : TypeReference<List<ExpenseCodeEntity>>() {})
        }.orEmpty()

    private class ExpenseCodesDataSource(private val codes: List<ExpenseCodeEntity>) :
        PositionalDataSource<ExpenseCodeEntity>() {
        override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<ExpenseCodeEntity>) {
            // The paging library's helpers clamp the position and size to the list, so subList
            // stays in range. With 45 codes and a requested initial load of 60 from position 0,
            // the size is 45.
            val start = computeInitialLoadPosition(params, codes.size)
            val size = computeInitialLoadSize(params, start, codes.size)
            callback.onResult(codes.subList(start, start + size), start, codes.size)
        }

        override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<ExpenseCodeEntity>) {
            // The end is clamped to the list size: start 40 with load size 20 on 45 codes gives
            // subList(40, 45).
            val end = minOf(params.startPosition + params.loadSize, codes.size)
            callback.onResult(codes.subList(params.startPosition, end))
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "via.rider.repository.ExpenseCodesRepository"
        const val EXPENSE_CODES_KEY = "expense_codes"
        const val MAX_CODES = 50
        const val PAGE_SIZE = 20
    }
}
