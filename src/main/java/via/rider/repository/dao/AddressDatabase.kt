package via.rider.repository.dao

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The SQLite database of the address history. Its implementation is the hand-written
 * [AddressDatabase_Impl], found by Room by name; no @Database here, so Room's processor leaves it alone.
 */
abstract class AddressDatabase : RoomDatabase() {
    abstract fun addressDao(): AddressDao

    companion object {
        const val DATABASE_NAME = "via_rider_addresses.db"

        @Volatile
        private var instance: AddressDatabase? = null

        // The history is read while suggestions are built on the main thread.
        @JvmStatic
        fun getInstance(context: Context): AddressDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AddressDatabase::class.java, DATABASE_NAME)
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
