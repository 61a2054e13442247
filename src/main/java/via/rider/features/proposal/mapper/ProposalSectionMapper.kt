package via.rider.features.proposal.mapper

import android.content.res.Resources

import via.rider.ViaRiderApplication
import via.rider.components.timepicker.timeslots.RideSchedule
import via.rider.features.proposal.di.ProposalComponent
import via.rider.features.proposal.model.ProposalEntry
import via.rider.features.proposal.model.ProposalGroups
import via.rider.features.proposal.model.SectionHeader
import via.rider.features.proposal.model.SectionType
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.frontend.response.ProposalResponse
import via.rider.frontend.response.ValidatePrescheduledRideResponse
import via.rider.model.AddressEntity

/**
 * Maps API proposal responses into section-grouped UI models for the proposal list.
 *
 * Converts [ProposalResponse] / [ValidatePrescheduledRideResponse] into [ProposalGroups].
 *
 * ## Section classification rules
 *
 * Each proposal from the backend carries two sometimes overlapping classification fields:
 * - `rideSupplier` — who operates the proposal provider ([RideSupplier])
 * - `proposalType` — structural/behavioral type of the proposal
 *
 * The mapper uses a single unified priority chain to resolve a section:
 *
 * | Priority | Condition | Section |
 * |----------|-----------|---------|
 * | 1 (highest) | `proposalType == "bookable_fixed_line"` | BookableFR |
 * | 2 | `proposalType == "third_party"` | ThirdParty |
 * | 3 | `rideSupplier` → see table below | (see rider table) |
 *
 * **rideSupplier / Priority 3 rules:**
 *
 * | rideSupplier | Condition | Section |
 * |--------------|-----------|---------|
 * | `VIA_PRIVATE` | — | MicroTransit |
 * | `FLEX` | `proposalType == "multi_providers"` | InterModal |
 * | `FLEX` | other | MicroTransit |
 * | `VIA_EXPRESS` | — | MicroTransit |
 * | `VIA` | `proposalType == "multi_providers"` | InterModal |
 * | `VIA` | `isAirportExpress == true` | MicroTransit |
 * | `VIA` | `isLowEmission == true` | MicroTransit |
 * | `VIA` | other | MicroTransit |
 * | `PUBLIC_TRANSPORT` | — | PublicTransportation |
 * | `AUTONOMOUS_VEHICLE` | — | MicroTransit |
 * | other or missing | — | resolved as `VIA` |
 *
 * This chain is implemented in [resolveSectionType].
 */
class ProposalSectionMapper(
    private val resources: Resources,
    private val supportPriceBreakdown: Boolean,
    private val originAddress: AddressEntity?,
) {
    /**
     * Resolved once per mapper instance from the application-wide component, so all map calls
     * share one proposal mapper.
     */
    private val proposalMapper = ProposalComponent.create(ViaRiderApplication.getInstance()).getProposalMapper()

    private fun createEmptySections(): Map<SectionType, MutableList<ProposalEntry>> {
        // Every SectionType gets an empty list up front, so the later `sections[type]?.add`
        // lookups always find a list. The lists keep the enum's declaration order.
        return SectionType.values().associateWith { mutableListOf<ProposalEntry>() }
    }

    private fun buildSections(
        enumMap: Map<SectionType, List<ProposalEntry>>,
    ): ProposalGroups {
        // mapKeys keeps the enum order from createEmptySections. Sections with no entries are
        // dropped, so a header never appears without proposals.
        val sections = enumMap
            .mapKeys { (type, _) ->
                SectionHeader(type = type, title = type.title?.let { resources.getString(it) })
            }
            .filterValues { it.isNotEmpty() }
        return ProposalGroups(sections)
    }

    /**
     * Resolves the proposal section from the provider-level `rideSupplier` and the
     * per-proposal `proposalType`, following the priority chain documented on this class.
     *
     * @param rideSupplier supplier of the proposal provider
     * @param proposalType proposal type string from the per-proposal response
     * @param isAirportExpress whether the proposal is an airport express
     * @param isLowEmission whether the proposal uses low-emission vehicles
     */
    fun resolveSectionType(
        rideSupplier: RideSupplier?,
        proposalType: String?,
        isAirportExpress: Boolean = false,
        isLowEmission: Boolean = false,
    ): SectionType = if (proposalType == "bookable_fixed_line") {
        // bookable fixed routes
        SectionType.BookableFR
    } else if (proposalType == "third_party") {
        // proposalType is checked before rideSupplier, so a PUBLIC_TRANSPORT proposal typed
        // "third_party" still lands in ThirdParty.
        SectionType.ThirdParty
    } else {
        // A null or unlisted supplier recurses once as VIA. That call always ends because VIA has
        // its own branch.
        when (rideSupplier) {
            RideSupplier.PUBLIC_TRANSPORT -> SectionType.PublicTransportation
            RideSupplier.FLEX -> when (proposalType) {
                "multi_providers" -> SectionType.InterModal
                else -> SectionType.MicroTransit
            }

            RideSupplier.VIA_PRIVATE -> SectionType.MicroTransit
            // "multi_providers" is checked before the airport-express and low-emission flags.
            // Every non-multi-provider VIA proposal ends up in MicroTransit.
            RideSupplier.VIA -> when {
                proposalType == "multi_providers" -> SectionType.InterModal
                isAirportExpress -> SectionType.MicroTransit
                isLowEmission -> SectionType.MicroTransit
                else -> SectionType.MicroTransit
            }

            RideSupplier.VIA_EXPRESS -> SectionType.MicroTransit
            RideSupplier.AUTONOMOUS_VEHICLE -> SectionType.MicroTransit
            else -> resolveSectionType(
                RideSupplier.VIA,
                proposalType,
                isAirportExpress,
                isLowEmission
            )
        }
    }

    fun mapProposalResponse(proposalResponse: ProposalResponse): ProposalGroups {
        val sections = createEmptySections()

        // A null proposals list adds nothing. Within a section, entries keep the response order.
        proposalResponse.proposals?.forEach { proposalAnnouncementInfo ->
            val sectionType = resolveSectionType(
                proposalAnnouncementInfo.rideSupplier,
                proposalAnnouncementInfo.proposal.proposalType,
                proposalAnnouncementInfo.isAirportExpress,
                proposalAnnouncementInfo.proposal.isLowEmission
            )
            // Decided by proposalType and the constructor flag only, not by the resolved section.
            val showPriceBreakdown = shouldShowPriceBreakdown(proposalAnnouncementInfo.proposal.proposalType)
            val entry = proposalMapper.toProposalModelFromItem(
                proposalAnnouncementInfo,
                shouldShowPriceBreakdown = showPriceBreakdown,
                originAddress = originAddress,
                requestId = proposalResponse.requestId
            )
            // Available proposals are added before unavailable providers, so unavailable entries
            // come last in each section.
            sections[sectionType]?.add(entry)
        }

        proposalResponse.unavailableProviders?.forEach { unavailable ->
            val sectionType = resolveSectionType(unavailable.rideSupplier, unavailable.proposalType)
            val entry = UnavailableProposalMapper.map(unavailable)
            sections[sectionType]?.add(entry)
        }

        return buildSections(sections)
    }

    fun mapPrescheduledResponse(
        validatePrescheduledRideResponse: ValidatePrescheduledRideResponse,
        rideSchedule: RideSchedule,
    ): ProposalGroups {
        val sections = createEmptySections()

        // The single proposal is added before the proposals list, so it leads its section.
        validatePrescheduledRideResponse.proposal?.let { proposal ->
            val sectionType = resolveSectionType(
                proposal.rideSupplier, proposal.proposalType,
                isLowEmission = proposal.isLowEmission
            )
            // This path passes no showPriceBreakdown and no isAirportExpress, unlike
            // mapProposalResponse.
            val entry = proposalMapper.toProposalModel(
                proposal,
                rideSchedule,
                originAddress = originAddress,
                requestId = validatePrescheduledRideResponse.requestId
            )
            sections[sectionType]?.add(entry)
        }

        validatePrescheduledRideResponse.proposals?.forEach { proposal ->
            val sectionType = resolveSectionType(
                proposal.rideSupplier, proposal.proposalType,
                isLowEmission = proposal.isLowEmission
            )
            val entry = proposalMapper.toProposalModel(
                proposal, rideSchedule,
                originAddress = originAddress,
                requestId = validatePrescheduledRideResponse.requestId
            )
            sections[sectionType]?.add(entry)
        }

        validatePrescheduledRideResponse.unavailableProviders?.forEach { unavailable ->
            val sectionType = resolveSectionType(unavailable.rideSupplier, unavailable.proposalType)
            val entry = UnavailableProposalMapper.map(unavailable)
            sections[sectionType]?.add(entry)
        }

        return buildSections(sections)
    }

    /**
     * Price breakdown is shown when supported, except for multi-leg public transportation
     * and multi-provider proposals.
     *
     * @param proposalType proposal type string from the per-proposal response
     */
    fun shouldShowPriceBreakdown(proposalType: String?): Boolean {
        // A null proposalType matches neither string, so it counts as not special.
        val isSpecialCase = proposalType.let {
            it == "multi_leg_public_transportation" ||
                    it == "multi_providers"
        }
        // Example: with support on, "multi_providers" gives false and null gives true. With
        // support off, every type gives false.
        return supportPriceBreakdown && !isSpecialCase
    }
}
