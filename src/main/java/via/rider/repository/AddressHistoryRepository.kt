package via.rider.repository

import via.rider.model.SerializableAddress
import via.rider.repository.dao.AddressDao
import via.rider.repository.entities.AddressEntity

/**
 * The addresses the rider picked before, kept in SQLite through [AddressDao].
 */
class AddressHistoryRepository(private val addressDao: AddressDao) {

    /**
     * Newest first, one entry per place: a replaced row is written again at the end of the table.
     */
    val history: List<SerializableAddress>
        get() = addressDao.getAll()
            .asReversed()
            .distinctBy { it.latitude to it.longitude }
            .map {
                SerializableAddress(
                    it.name, it.defaultAddress, it.description, it.getShortName(), it.fullAddress,
                    it.latitude, it.longitude, it.placeId,
                )
            }

    /**
     * Stores a picked address as a pickup (0) or dropoff (1) history entry.
     */
    fun save(address: AddressEntity, latitude: Double, longitude: Double, addressType: Int) {
        address.latitude = latitude
        address.longitude = longitude
        address.addressType = addressType
        if (address.name == null) {
            address.name = address.getShortName()
        }
        addressDao.insertAll(listOf(address))
    }

    fun clear() {
        addressDao.deleteAll()
        addressDao.deleteAllSearchTerms()
    }
}
