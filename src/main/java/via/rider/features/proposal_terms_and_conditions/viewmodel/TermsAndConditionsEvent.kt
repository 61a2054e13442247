/*
 * States the UI observes for an acceptance request: in progress, succeeded, failed, or idle.
 */
package via.rider.features.proposal_terms_and_conditions.viewmodel

sealed class TermsAndConditionsEvent {
    object Accepting : TermsAndConditionsEvent()
    object Accepted : TermsAndConditionsEvent()
    object Failed : TermsAndConditionsEvent()
    object Idle : TermsAndConditionsEvent()
}
