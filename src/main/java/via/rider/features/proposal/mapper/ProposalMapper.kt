/*
 * Turns backend ride proposals (RideProposal, ProposalAnnouncementInfo) into the Proposal UI
 * model, and turns a RideProposal into an immediate announcement. toProposalModel takes its legs
 * from the legs preview when one exists and otherwise builds walk/supplier/walk fallback legs;
 * toProposalModelFromItem always uses the fallback legs and leaves the map empty. Which time text
 * appears (ETA, departure list, schedule, arrival) depends on whether the first non-walking leg is
 * direct (it has a line id and alternative lines), on the time display type and on the recurring
 * schedule. Option icons and names come from blocking calls to GetProposalOptionUseCase, and
 * display strings come from the application singleton's resources.
 */
package via.rider.features.proposal.mapper

import android.text.TextUtils
import android.text.format.DateUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import via.rider.ViaRiderApplication
import via.rider.activities.multileg.MultiLegType
import via.rider.components.map.ProposalMarkerView
import via.rider.components.timepicker.timeslots.RideSchedule
import via.rider.features.flexity_reader.usecase.GetProposalOptionUseCase
import via.rider.features.map.MapElement
import via.rider.features.map.MapElements
import via.rider.features.map.ProposalMarker
import via.rider.features.map.ProposalStraightWalkingPolyline
import via.rider.features.proposal.model.LegLabel
import via.rider.features.proposal.model.Proposal
import via.rider.features.proposal.model.ProposalId
import via.rider.features.proposal.model.ProposalLeg
import via.rider.features.proposal.model.ProposalLegLines
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.frontend.entity.ride.ProposalType
import via.rider.frontend.entity.ride.RideInfo
import via.rider.frontend.entity.ride.RideProposal
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.frontend.entity.ride.TimeDisplayType
import via.rider.frontend.entity.ride.recurring.LegPreview
import via.rider.frontend.entity.ride.recurring.RecurringType
import via.rider.infra.utils.ObjectUtils
import via.rider.model.AddressEntity
import via.rider.model.MarkerType
import via.rider.util.RelativeDateTimeUtils
import via.rider.util.TimeFormatter
import com.ridewithvia.lou.saintlouis.R

/**
 * Keeps only the option use case and no mutable state, so one instance can map any number of
 * proposals.
 */
class ProposalMapper(
    private val getProposalOptionUseCase: GetProposalOptionUseCase
) {
    /**
     * Builds a new RideProposal from the caller's fields, so the setProposalType and
     * setScheduledRidesProposal calls below change that new object and not currentProposal itself.
     */
    fun toProposalAnnouncementInfo(currentProposal: RideProposal): ProposalAnnouncementInfo {
        val proposal = RideProposal(
            currentProposal.proposalId,
            currentProposal.prescheduledRideId,
            currentProposal.proposalUUID,
            currentProposal.rideInfo,
            currentProposal.issueTime,
            currentProposal.expiryTime,
            currentProposal.timeToExpiry,
            currentProposal.isSharedTaxiBeta,
            currentProposal.isNew,
            currentProposal.isHighWay,
            currentProposal.descriptionLabel,
            currentProposal.isLowEmission,
            currentProposal.isQrBadgeDisplayed,
            currentProposal.proposalType,
            currentProposal.doEtaInfo,
            currentProposal.rideCategoryLabel,
            currentProposal.rideSupplier,
            currentProposal.callToActionButtonText,
            currentProposal.isShowPublicTransportWfr,
            currentProposal.currency,
            currentProposal.canShowRoute()
        )
        // The original type is captured before the default is applied, so the scheduled flag below
        // is judged on it. A null type becomes "scheduled_rides" with the flag true, and
        // "multi_providers" stays as it is with the flag false.
        val proposalType = proposal.proposalType
        proposal.setProposalType(if (!TextUtils.isEmpty(proposalType)) proposalType else "scheduled_rides")
        proposal.setScheduledRidesProposal(
            "multi_leg_public_transportation" != proposalType && "multi_providers" != proposalType
        )
        // A proposal with no supplier is announced as RideSupplier.VIA.
        val supplier = proposal.rideSupplier ?: RideSupplier.VIA
        // An empty button text is treated like a missing one, so the announcement gets null and
        // never "".
        val callToActionButtonText = if (!TextUtils.isEmpty(proposal.callToActionButtonText)) {
            proposal.callToActionButtonText
        } else {
            null
        }
        // The announcement type is always ProposalType.IMMEDIATE here, whatever proposalType the
        // copy carries.
        return ProposalAnnouncementInfo(
            ProposalType.IMMEDIATE,
            proposal,
            supplier,
            null,
            false,
            proposal.currency,
            null,
            false,
            proposal.rideCategoryLabel,
            null,
            proposal.doEtaInfo,
            false,
            proposal.isShowPublicTransportWfr,
            callToActionButtonText,
            proposal.canShowRoute()
        )
    }

    /**
     * Inside with(it) the receiver and `it` are the same proposal. The schedule's start time and
     * recurring type decide between arrival text and schedule text.
     */
    fun toProposalModel(
        it: RideProposal,
        rideSchedule: RideSchedule,
        originAddress: AddressEntity?,
        requestId: String?,
    ): Proposal = with(it) {
        // Resolved once and reused: isEtaChanged is true when the backend's pickupShortDescription
        // equals this resolved text.
        val pickupDescription = resolvePickupDescription(it, originAddress)
        // A null legs preview switches to the fallback legs, but an empty preview gives an empty
        // leg list.
        Proposal(
            id = ProposalId(proposalUUID, proposalId),
            requestId = requestId,
            eta = buildPickupTimeText(rideInfo),
            pickupDescription = pickupDescription,
            legs = it.rideInfo.legsPreview?.map { leg ->
                buildLeg(rideInfo, leg)
            } ?: buildFallbackLegs(
                rideInfo = rideInfo,
                rideSupplier = it.rideSupplier ?: RideSupplier.VIA,
                badgeText = it.rideCategoryLabel
            ),
            rideCostChanged = buildRideCostChangedReasonText(rideInfo),
            originalRideCost = buildOriginalCostText(rideInfo),
            rideCost = buildRideCostText(rideInfo),
            tollRoadText = rideInfo.tollRoadText,
            startingText = if (it.rideInfo.timeDisplayType != null && rideSchedule.startTime == null) {
                // Arrival text is shown only when a time display type is set and the schedule has
                // no start time.
                buildArrivalText(it.rideInfo.dropoff?.etaTime?.toLong())
            } else null,
            duration = formatDuration(it.rideInfo.duration),
            departingText = if (isFirstWalkLegDirect(it.rideInfo)) {
                // departingText and schedule exclude each other: a direct first leg gets the
                // departure list and no schedule, and any other proposal gets the schedule and no
                // departure list.
                buildDepartingText(it.rideInfo)
            } else null,
            schedule = if (isFirstWalkLegDirect(it.rideInfo)) {
                null
            } else {
                buildScheduleText(it.rideInfo, rideSchedule)
            },
            rideSupplier = it.rideSupplier,
            legsLabels = buildLegsLabels(it.rideInfo.legsPreview),
            mapItems = buildMapItems(it),
            isEtaChanged = it.rideInfo.pickupShortDescription == pickupDescription,
            isHighwayRide = it.isHighWay ?: false,
            isQuickBookSaved = it.isQrBadgeDisplayed,
            isPrivate = it.rideSupplier == RideSupplier.VIA_PRIVATE,
            isExpress = it.rideSupplier == RideSupplier.VIA_EXPRESS,
            isThirdParty = isThirdPartyProposal(proposal = it)
        )
    }

    /**
     * Unlike toProposalModel, supplier and badge come from the announcement item and not from its
     * proposal, the ETA is the raw etaDescription, departing and schedule texts are empty strings,
     * and no map elements are built.
     */
    fun toProposalModelFromItem(
        item: ProposalAnnouncementInfo,
        shouldShowPriceBreakdown: Boolean,
        originAddress: AddressEntity?,
        requestId: String?,
    ): Proposal = with(item.proposal) {
        // Computed once for both pickupDescription and isEtaChanged.
        val pickupDescription = resolvePickupDescription(item.proposal, originAddress)
        Proposal(
            id = ProposalId(item.proposal.proposalUUID, item.proposal.proposalId),
            requestId = requestId,
            eta = item.proposal.rideInfo.pickup?.etaDescription,
            pickupDescription = pickupDescription,
            legs = buildFallbackLegs(
                rideInfo = item.proposal.rideInfo,
                rideSupplier = item.rideSupplier ?: RideSupplier.VIA,
                badgeText = item.rideCategoryLabel
            ),
            originalRideCost = item.proposal.rideInfo.originalPriceAsString,
            rideCost = item.proposal.rideInfo.rideCostAsString,
            tollRoadText = item.proposal.rideInfo.tollRoadText,
            startingText = buildArrivalText(item.proposal.rideInfo.dropoff?.etaTime?.toLong()),
            duration = formatDuration(item.proposal.rideInfo.duration),
            departingText = "",
            schedule = "",
            rideSupplier = item.rideSupplier,
            mapItems = MapElements(),
            isEtaChanged = item.proposal.rideInfo.pickupShortDescription == pickupDescription,
            isHighwayRide = item.proposal.isHighWay ?: false,
            isQuickBookSaved = item.proposal.isQrBadgeDisplayed,
            isPrivate = item.rideSupplier == RideSupplier.VIA_PRIVATE,
            isExpress = item.rideSupplier == RideSupplier.VIA_EXPRESS,
            isShowPriceBreakdown = shouldShowPriceBreakdown
        )
    }

    /**
     * A null type, or null from fromType, becomes WALKING. Only walking legs keep their duration
     * (null counts as 0), and every other leg gets 0. Each leg with an option id triggers two
     * blocking lookups for the same id.
     */
    private fun buildLeg(rideInfo: RideInfo, leg: LegPreview): ProposalLeg = ProposalLeg(
        type = leg.type?.let { MultiLegType.fromType(it) } ?: MultiLegType.WALKING,
        badges = buildLegLines(rideInfo, leg),
        duration = if (leg.isWalkingType) leg.duration ?: 0 else 0,
        isShortConnection = leg.isShortConnection,
        proposalOptionsIcon = getIconForProposalOptions(leg.proposalOptionsId),
        proposalOptionsName = getNameForProposalOptions(leg.proposalOptionsId)
    )

    /**
     * The branches are tried in order: a direct leg gets its own line plus alternatives; a train,
     * subway or tram leg with stops gets one badge; any other non-walking leg with a line id gets
     * one badge; the rest get none.
     */
    private fun buildLegLines(rideInfo: RideInfo, leg: LegPreview): List<ProposalLegLines.LegLine> =
        if (isDirectLeg(leg)) {
            // Alternatives are filtered against the pickup ETA, so a direct leg without that ETA
            // gets no badges at all.
            val pickupTs = rideInfo.pickup?.etaTime?.toLong()
            if (pickupTs == null) emptyList() else buildDirectLegLines(pickupTs, leg)
        } else if ((leg.isTrainType || leg.isSubwayType || leg.isTramType) && !leg.stops.isNullOrEmpty()) {
            listOf(ProposalLegLines.LegLine(line = leg.lineId, color = LineColorMapper.toColor(leg.lineColor)))
        } else if (!leg.isWalkingType && leg.lineId != null) {
            listOf(ProposalLegLines.LegLine(line = leg.lineId, color = LineColorMapper.toColor(leg.lineColor)))
        } else {
            emptyList()
        }

    /**
     * The leg's own line first, followed by the distinct other lines of the upcoming alternatives.
     */
    private fun buildDirectLegLines(
        proposalDepartureTs: Long,
        leg: LegPreview
    ): List<ProposalLegLines.LegLine> {
        // The leg's own line is always first, and a missing line id is shown as "".
        val lines = mutableListOf(
            ProposalLegLines.LegLine(line = leg.lineId ?: "", color = LineColorMapper.toColor(leg.lineColor))
        )
        // getAlternativesAfter keeps at most two alternatives. For own line "12" and alternatives
        // "12" and "40", only "40" is appended, because duplicates and the own line are removed.
        lines.addAll(
            getAlternativesAfter(leg, proposalDepartureTs)
                .distinctBy { it.lineInfo?.shortName }
                .filter { it.lineInfo?.shortName != (leg.lineId ?: "") }
                .map {
                    ProposalLegLines.LegLine(
                        line = it.lineInfo?.shortName ?: "",
                        color = LineColorMapper.toColor(it.lineInfo?.color)
                    )
                }
        )
        return lines
    }

    /**
     * Leg order is walk to pickup, supplier leg, walk from dropoff. A pickup walk of 120 m and a
     * dropoff walk of 0 m give [WALKING, supplier leg].
     */
    private fun buildFallbackLegs(
        rideInfo: RideInfo,
        rideSupplier: RideSupplier,
        badgeText: String?
    ): List<ProposalLeg> = buildList {
        rideInfo.pickup?.let { buildWalkingLeg(it.walkingDistanceInMeters)?.let(::add) }
        add(buildSupplierLeg(rideSupplier, badgeText))
        rideInfo.dropoff?.let { buildWalkingLeg(it.walkingDistanceInMeters)?.let(::add) }
    }

    /**
     * Only the first non-walking leg is checked. A null preview, or one made only of walking legs,
     * counts as not direct.
     */
    private fun isFirstWalkLegDirect(rideInfo: RideInfo): Boolean = rideInfo.legsPreview
        ?.firstOrNull { it.isWalkingType.not() }
        ?.let(::isDirectLeg)
        ?: false

    /**
     * Formats the dropoff time and prefixes it with the arrival string and a space. A null
     * timestamp yields null.
     */
    private fun buildArrivalText(dropOffEtaTs: Long?): String? = dropOffEtaTs
        ?.let { TimeFormatter.getTimeFormatted(it) }
        ?.let {
            "${
                ViaRiderApplication.getInstance().applicationContext
                    .getString(R.string.arrival_string)
            } $it"
        }

    /**
     * Produces the depart_at string, then the pickup time, then up to two later departures, all
     * separated by commas.
     */
    private fun buildDepartingText(rideInfo: RideInfo): String? {
        val pickupTs = rideInfo.pickup?.etaTime?.toLong()
        // The leg is the first one whose type string differs from WALKING's type.
        val leg = rideInfo.legsPreview
            ?.firstOrNull { it.type != MultiLegType.WALKING.type }

        // Directness is checked again here, so calling this on its own still returns null for
        // non-direct proposals or when pickup time or leg is missing.
        if (isFirstWalkLegDirect(rideInfo) && (pickupTs != null) && (leg != null)) {
            // For a pickup at 08:00 and alternatives at 08:10, 08:20 and 08:30, the text is
            // "<depart_at> 08:00, 08:10, 08:20".
            val list = getAlternativesAfter(leg, pickupTs)

            return with(StringBuilder()) {
                append("${ViaRiderApplication.getInstance().getString(R.string.depart_at)}")
                append(" ${TimeFormatter.getTimeFormatted(pickupTs)}")
                for (alt in list) {
                    alt.trip?.plannedDepartureTs?.let { altTs ->
                        append(", ${TimeFormatter.getTimeFormatted(altTs)}")
                    }
                }
                toString()
            }
        }

        return null
    }

    /**
     * Builds the scheduled pickup line from up to four parts, which buildPickupString joins.
     */
    private fun buildScheduleText(
        rideInfo: RideInfo,
        rideSchedule: RideSchedule
    ): String? {
        // Direct legs show a departure list instead, and PICKUP_ETA proposals show a relative ETA,
        // so both get no schedule text.
        if (isFirstWalkLegDirect(rideInfo) || TimeDisplayType.PICKUP_ETA == rideInfo.timeDisplayType) return null
        val etaTs = rideInfo.pickup?.etaTime
        // OT is the fallback passed in when the schedule carries no recurring series type.
        val recurringType = getRecurringType(rideSchedule)
        var pickupString = ""
        var addPickupPrefix = false
        val addOnPrefix: Boolean
        // With a pickup start time and OT, only the pickup prefix is added, with no frequency and
        // no at-time prefix.
        if (rideInfo.pickupStartTs != null && recurringType == RecurringType.OT) {
            // the result is not used
            DateUtils.isToday(TimeUnit.SECONDS.toMillis(rideInfo.pickupStartTs))
            addOnPrefix = false
            addPickupPrefix = true
        } else if (setOf(RecurringType.D, RecurringType.W, RecurringType.CD).any { it == recurringType }) {
            rideInfo.frequencyStr?.let { frequencyStr ->
                pickupString = rideInfo.frequency?.let { frequency ->
                    frequencyStr.replace("{frequency}", frequency.joinToString(", "))
                } ?: frequencyStr
            }
            addOnPrefix = true
        } else {
            addOnPrefix = false
        }
        // The pickup prefix is also added whenever the time display type is null, whatever the
        // recurring type.
        return buildPickupString(
            rideInfo.timeDisplayType == null || addPickupPrefix,
            addOnPrefix,
            pickupString,
            rideInfo,
            etaTs
        )
    }

    /**
     * Gives an ETA only for PICKUP_ETA display. pickupStartTs is preferred over the pickup ETA,
     * and both are read as epoch seconds by formatRelativeTime.
     */
    private fun buildPickupTimeText(rideInfo: RideInfo): String? {
        if (isFirstWalkLegDirect(rideInfo)) return null
        val eta = rideInfo.pickup?.etaTime
        val timeDisplayType = rideInfo.timeDisplayType
        return if (TimeDisplayType.PICKUP_ETA == timeDisplayType) {
            val pickupStartTs = rideInfo.pickupStartTs
            if (pickupStartTs != null) {
                formatRelativeTime(pickupStartTs)
            } else {
                eta?.let { formatRelativeTime(it.toLong()) }
            }
        } else {
            null
        }
    }

    /**
     * Adds a pickup marker and a straight walking line from origin to pickup, then a dropoff
     * marker, then a walking line from dropoff to destination. The dropoff marker's z-index 11
     * draws it above the pickup marker's 10.
     */
    private fun buildMapItems(proposal: RideProposal?): MapElements {
        val mapElements = mutableListOf<MapElement<*>>()

        proposal?.let {
            // Pickup elements are built only when the pickup has coordinates. A PUBLIC_TRANSPORT
            // supplier gets the public-transport pickup marker style.
            it.rideInfo.pickup?.location?.latlng?.let {
                val proposalMarkerType =
                    if (proposal.rideSupplier == RideSupplier.PUBLIC_TRANSPORT) {
                        ProposalMarkerView.ProposalMarkerType.PICKUP_PUBLIC_TRANSPORT
                    } else {
                        ProposalMarkerView.ProposalMarkerType.PICKUP
                    }
                // The key combines marker type and position, so two markers are told apart by
                // both.
                val markerElement = MapElement(
                    key = ProposalMarker.createKey(markerType = proposalMarkerType, latLng = it),
                    value = ProposalMarker(
                        zIndex = 10f,
                        latLng = it,
                        description = proposal.rideInfo.pickup?.location?.description,
                        shortDescription = proposal.rideInfo.nearStartPointText,
                        rideSupplier = proposal.rideSupplier,
                        markerType = MarkerType.PICKUP_MARKER,
                        proposalMarkerType = proposalMarkerType
                    )
                )
                mapElements.add(markerElement)

                // The walk-to-pickup line is added whenever a pickup position exists, even when
                // origin and pickup coincide.
                val walkToPickupPolylineElement = MapElement(
                    key = ProposalStraightWalkingPolyline.createKey(
                        polylineType = ProposalStraightWalkingPolyline.PolylineType.WalkToPickup
                    ),
                    value = ProposalStraightWalkingPolyline(
                        points = listOf(proposal.rideInfo.origin.latlng, it)
                    )
                )
                mapElements.add(walkToPickupPolylineElement)
            }
            // The dropoff marker needs dropoff coordinates, but the walk-from-dropoff line below
            // only needs a dropoff location.
            proposal.rideInfo.dropoff?.location?.latlng?.let {
                val proposalMarkerType = ProposalMarkerView.ProposalMarkerType.DROPOFF
                val markerElement = MapElement(
                    key = ProposalMarker.createKey(markerType = proposalMarkerType, latLng = it),
                    value = ProposalMarker(
                        zIndex = 11f,
                        latLng = it,
                        description = proposal.rideInfo.dropoff?.location?.description,
                        shortDescription = proposal.rideInfo.nearEndPointText,
                        rideSupplier = proposal.rideSupplier,
                        markerType = MarkerType.DROPOFF_MARKER,
                        proposalMarkerType = proposalMarkerType
                    )
                )
                mapElements.add(markerElement)
            }

            it.rideInfo.dropoff?.location?.let {
                val walkFromDropoffElement = MapElement(
                    key = ProposalStraightWalkingPolyline.createKey(
                        polylineType = ProposalStraightWalkingPolyline.PolylineType.WalkFromDropoff
                    ),
                    value = ProposalStraightWalkingPolyline(
                        points = listOf(it.latlng, proposal.rideInfo.destination.latlng)
                    )
                ).run {
                    // A line whose two end points are equal is dropped, so a dropoff at the
                    // destination draws no walk.
                    if (value.points.first() != value.points.last()) this else null
                }

                walkFromDropoffElement?.let { mapElements.add(it) }
            }
        }

        // Hands MapElements a read-only copy of the gathered elements.
        return MapElements(mapElements.toList())
    }

    /**
     * When there is no cost string, the price change reason is shown in the cost slot instead.
     */
    private fun buildRideCostText(rideInfo: RideInfo?): String? = rideInfo
        ?.rideCostAsString
        ?: rideInfo
            ?.priceDetails
            ?.priceChangeReasonText

    /**
     * The reason is given only when a cost string exists, so it appears either as the cost or as
     * the change reason, never as both.
     */
    private fun buildRideCostChangedReasonText(rideInfo: RideInfo?): String? = rideInfo
        ?.takeIf {
            it.rideCostAsString != null
        }?.priceDetails
        ?.priceChangeReasonText

    private fun buildOriginalCostText(rideInfo: RideInfo?): String? = rideInfo
        ?.originalPriceAsString

    /**
     * Labels from all legs are flattened. Values LegLabel does not recognise are dropped, and the
     * set removes duplicates.
     */
    private fun buildLegsLabels(legs: List<LegPreview>?): Set<LegLabel> = legs
        ?.mapNotNull { it.labels }
        ?.flatten()
        ?.mapNotNull { LegLabel.fromValue(it) }
        ?.toSet()
        ?: emptySet()

    /**
     * The distance only decides whether the leg exists. A walk of 0 m or less gives null, and the
     * leg's duration is always 0.
     */
    private fun buildWalkingLeg(walkingInMeters: Int) = if (walkingInMeters > 0) {
        ProposalLeg(
            type = MultiLegType.WALKING,
            duration = 0
        )
    } else {
        null
    }

    /**
     * PUBLIC_TRANSPORT becomes a BUS leg showing the badge text as one uncoloured line. Every
     * other supplier, including VIA, becomes a VIA leg with no badges.
     */
    private fun buildSupplierLeg(rideSupplier: RideSupplier, badgeText: String?) = when (rideSupplier) {
        RideSupplier.VIA -> {
            ProposalLeg(
                type = MultiLegType.VIA,
                duration = 0
            )
        }

        RideSupplier.PUBLIC_TRANSPORT -> {
            ProposalLeg(
                type = MultiLegType.BUS,
                badges = badgeText?.let {
                    listOf(ProposalLegLines.LegLine(line = it, color = null))
                } ?: emptyList(),
                duration = 0
            )
        }

        else -> {
            ProposalLeg(
                type = MultiLegType.VIA,
                duration = 0
            )
        }
    }

    /**
     * A leg is direct only when it has a line id and at least one alternative line.
     */
    private fun isDirectLeg(leg: LegPreview): Boolean = leg.alternativeLines?.isNotEmpty() == true && leg.lineId != null

    /**
     * Third-party means the proposal has no supplier and at least one third-party leg with a
     * non-blank option id. A proposal with a supplier is never third-party.
     */
    private fun isThirdPartyProposal(proposal: RideProposal): Boolean {
        val hasThirdPartyLeg = proposal.rideInfo.legsPreview?.any {
            !it.proposalOptionsId.isNullOrBlank() && it.isThirdPartyType
        } ?: false

        return (proposal.rideSupplier == null) && hasThirdPartyLeg
    }

    /**
     * Keeps alternatives that depart strictly after departureTs, with a missing time counted as 0,
     * then sorts them with DepartureComparator and keeps the first two. Departure 1000 with
     * alternatives at 900, 1100, 1200 and 1300 keeps two of the last three.
     */
    private fun getAlternativesAfter(leg: LegPreview, departureTs: Long) = leg.alternativeLines
        ?.filter { (it.trip?.plannedDepartureTs ?: 0L) > departureTs }
        ?.sortedWith(DepartureComparator())
        ?.let { it.subList(0, Integer.min(2, it.size)) }
        .orEmpty()

    private fun getRecurringType(rideSchedule: RideSchedule): RecurringType = ObjectUtils.resolveOrElse(
        { rideSchedule.recurringSeriesType },
        RecurringType.OT
    )

    // Loads the option synchronously; any failure yields no icon.
    private fun getIconForProposalOptions(proposalOptionsId: String?): String? {
        // A missing id returns null without calling the use case.
        if (proposalOptionsId == null) return null
        // runBlocking holds the calling thread until getProposalOption returns; the same id is
        // fetched again for the name.
        return runBlocking {
            try {
                getProposalOptionUseCase.getProposalOption(proposalOptionsId)?.icon
            } catch (e: Exception) {
                null
            }
        }
    }

    // Loads the option synchronously; any failure yields no name.
    private fun getNameForProposalOptions(proposalOptionsId: String?): String? {
        // A missing id returns null without calling the use case.
        if (proposalOptionsId == null) return null
        // This repeats the icon lookup for the same id and likewise blocks the caller until it
        // returns.
        return runBlocking {
            try {
                getProposalOptionUseCase.getProposalOption(proposalOptionsId)?.name
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Parts are joined by single spaces in a fixed order: pickup prefix, frequency text, at-time
     * prefix, then time. Null or empty parts are skipped, so no double spaces appear.
     */
    private fun buildPickupString(
        addPickupPrefix: Boolean,
        addOnPrefix: Boolean,
        pickupString: String?,
        rideInfo: RideInfo,
        etaTs: Double?
    ): String {
        val context = ViaRiderApplication.getInstance()
        return listOf(
            if (addPickupPrefix) context.getString(R.string.pickup_string) else null,
            pickupString,
            if (addOnPrefix) context.getString(R.string.at_time_prefix) else null,
            formatPickupTime(rideInfo, etaTs?.toLong())
        ).filter { !it.isNullOrEmpty() }.joinToString(" ")
    }

    /**
     * A pickup window with both start and end is shown as a range, a start alone as one time, and
     * otherwise the ETA. With none of these the time part is "", which buildPickupString then
     * drops.
     */
    private fun formatPickupTime(rideInfo: RideInfo, etaTs: Long?): String = rideInfo.pickupStartTs?.let {
        rideInfo.pickupEndTs?.let {
            TimeFormatter.getTimeRangeFormatted(rideInfo.pickupStartTs, rideInfo.pickupEndTs)
        } ?: TimeFormatter.getTimeFormatted(rideInfo.pickupStartTs)
    } ?: if (etaTs != null) {
        TimeFormatter.getTimeFormatted(etaTs)
    } else {
        ""
    }

    /**
     * Backend timestamps are seconds and are converted to milliseconds for the relative short
     * format.
     */
    private fun formatRelativeTime(timestamp: Long) = ViaRiderApplication.getInstance().run {
        RelativeDateTimeUtils.formatRelativeTime(
            this,
            TimeUnit.SECONDS.toMillis(timestamp),
            timeFormat = RelativeDateTimeUtils.TimeFormat.Short,
            minutesFormat = RelativeDateTimeUtils.MinutesFormat.Min
        )
    }

    /**
     * The duration text is returned unchanged.
     */
    private fun formatDuration(duration: String?) = duration

    /**
     * Uses the first non-empty value of pickup location description, pickup short description and
     * origin default address, and "" if all are empty.
     */
    private fun resolvePickupDescription(
        proposal: RideProposal,
        originAddress: AddressEntity?,
    ): String {
        val pickupDescription = proposal.rideInfo.pickup?.location?.description
        val altPickupDescription = proposal.rideInfo.pickupShortDescription
        val altOriginDescription = originAddress?.defaultAddress

        @Suppress("ComplexCondition")
        return when {
            !pickupDescription.isNullOrEmpty() -> pickupDescription
            !altPickupDescription.isNullOrEmpty() -> altPickupDescription
            !altOriginDescription.isNullOrEmpty() -> altOriginDescription
            else -> ""
        }
    }
}
