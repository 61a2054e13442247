package via.rider.repository

import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.ConcurrentHashMap
import via.rider.repository.entities.PoiEntity

/**
 * The points of interest last loaded for the map, by position.
 */
class PoiDataRepository {

    /**
     * Finds the point of interest behind a marker from the marker's position.
     */
    class PoiBitmapFactory {
        fun getPoiEntity(latLng: LatLng): PoiEntity? = pois[latLng]
    }

    companion object {
        private val pois = ConcurrentHashMap<LatLng, PoiEntity>()

        @JvmStatic
        fun getAll(): List<PoiEntity> = pois.values.toList()

        @JvmStatic
        fun save(poiEntities: List<PoiEntity>) {
            pois.clear()
            poiEntities.forEach { pois[it.latLng] = it }
        }
    }
}
