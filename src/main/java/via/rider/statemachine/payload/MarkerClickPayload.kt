package via.rider.statemachine.payload

import com.google.android.gms.maps.model.Marker
import via.rider.model.SerializableFavorite
import via.rider.repository.entities.PoiEntity

/**
 * A tapped map marker: a POI (or merged POIs) or a saved favorite.
 */
class MarkerClickPayload(
    val markerType: MapMarkerType,
    val favoriteType: Int,
    val marker: Marker?,
    val poi: PoiEntity?,
    val favorite: SerializableFavorite?
)
