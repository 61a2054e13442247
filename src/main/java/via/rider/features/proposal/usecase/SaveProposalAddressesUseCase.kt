package via.rider.features.proposal.usecase

import via.rider.frontend.entity.ride.RideProposalContainer
import via.rider.repository.AddressHistoryRepository
import via.rider.repository.entities.AddressEntity

/**
 * Keeps the pickup and drop-off of the proposal being booked in the address history, at the
 * positions the proposal gives them.
 */
class SaveProposalAddressesUseCase(private val addressHistoryRepository: AddressHistoryRepository) {

    fun execute(origin: AddressEntity?, destination: AddressEntity?, selectedProposalContainer: RideProposalContainer?) {
        val rideInfo = selectedProposalContainer?.proposal?.rideInfo ?: return
        origin?.let { addressHistoryRepository.save(it, rideInfo.origin.latlng.lat, rideInfo.origin.latlng.lng, 0) }
        destination?.let {
            addressHistoryRepository.save(it, rideInfo.destination.latlng.lat, rideInfo.destination.latlng.lng, 1)
        }
    }
}
