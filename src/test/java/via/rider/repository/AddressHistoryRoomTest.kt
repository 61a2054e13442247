/*
 * Checks the address DAO against a Room AddressDatabase kept in memory. JUnit makes a new test
 * instance for each test, so each test gets a fresh database, and close shuts it afterwards. The
 * rows show type 0 as pickup history and type 1 as drop-off history. Deleting the pickup list
 * leaves the drop-off rows. Saving a search term replaces the earlier term of the same type.
 */
package via.rider.repository

import androidx.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import via.rider.repository.dao.AddressDatabase
import via.rider.repository.entities.AddressEntity
import via.rider.repository.entities.AutoCompleteSearchTermEntity

@RunWith(RobolectricTestRunner::class)
class AddressHistoryRoomTest {
    /**
     * Queries run straight on the Robolectric test thread, which is the main looper thread, so
     * Room must be allowed to run them there.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AddressDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.addressDao()

    @After
    fun close() = db.close()

    /**
     * Longitude is always 2.0 and the place id comes from the name, so latitude and type are what
     * tell rows apart.
     */
    private fun address(name: String, type: Int, lat: Double) = AddressEntity().apply {
        this.name = name; addressType = type; latitude = lat; longitude = 2.0; placeId = "p-$name"
    }

    @Test
    fun historyIsStoredAndReadBackPerType() {
        // Inserted in the order Home (0), Gym (1), Work (0); the pickup list returns the two type
        // 0 rows in that order.
        dao.insertAll(listOf(address("Home", 0, 1.0), address("Gym", 1, 3.0), address("Work", 0, 5.0)))
        assertEquals(listOf("Home", "Work"), dao.pickupList.blockingGet().map { it.name })
        assertEquals(listOf("Gym"), dao.dropoffList.blockingGet().map { it.name })
        // A delta of 0.0 needs the stored latitude to come back exactly as 3.0.
        assertEquals(3.0, dao.dropoffList.blockingGet().single().latitude, 0.0)

        dao.deleteAllPickupList()
        // all returns every row; only the type 1 row is left.
        assertEquals(listOf("Gym"), dao.all.map { it.name })
    }

    @Test
    fun searchTermIsReplacedPerAddressType() {
        dao.saveAndReplaceSearchTerm(AutoCompleteSearchTermEntity("main st", 0))
        // The second term has the same type 0, so it replaces "main st" instead of adding a second
        // row.
        dao.saveAndReplaceSearchTerm(AutoCompleteSearchTermEntity("main street", 0))
        assertEquals("main street", dao.pickupSavedSearchTerm.searchTerm)
        // No type 1 term was saved, so the drop-off lookup gives null.
        assertNull(dao.dropoffSavedSearchTerm)
    }
}
