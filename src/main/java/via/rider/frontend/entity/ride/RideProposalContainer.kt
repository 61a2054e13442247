package via.rider.frontend.entity.ride

/**
 * The proposal list holds the same objects under both names.
 */
typealias RideProposalContainer = ProposalAnnouncementInfo
