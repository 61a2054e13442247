package via.rider.model.multileg

/**
 * A transit vehicle drawn on the trip map: the trip's live vehicle data under the map's name.
 */
typealias EtaMarker = PublicTransportEtaData
