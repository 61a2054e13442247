package via.rider.infra.repository

import android.content.Context
import android.content.SharedPreferences

/**
 * Base class for repositories kept in the app's shared preferences, one file per prefName.
 */
open class BaseRepository(context: Context, prefName: String) {

    protected fun initSharedPreferences(context: Context, prefName: String): SharedPreferences =
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
}
