package via.rider.features.im_late.mapper

import via.rider.features.im_late.models.ImLateUIModel
import via.rider.frontend.response.MultilegProposalResponse

/**
 * The trip's footer banner as the "I'm late" popup; null when the trip has none.
 */
class ImLateDataObjectMapper {
    fun map(response: MultilegProposalResponse): ImLateUIModel? =
        response.footerBanner?.let { banner ->
            banner.message?.let { ImLateUIModel(it, banner.icon) }
        }
}
