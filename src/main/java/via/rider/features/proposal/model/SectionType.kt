/*
 * Lists the sections that proposals are grouped into for display.
 */
package via.rider.features.proposal.model

import androidx.annotation.StringRes

import com.ridewithvia.lou.saintlouis.R

/**
 * title is a string resource id; buildSections resolves it only when it is non-null.
 */
enum class SectionType(@StringRes val title: Int? = null) {
    MicroTransit(R.string.micro_transit_section_title),
    InterModal(R.string.intermodal_section_title),
    ThirdParty(R.string.externalProvidersProposalsSectionTitle),
    BookableFR(R.string.bookable_fr_section_title),
    PublicTransportation(R.string.public_transportation_section_title),
}
