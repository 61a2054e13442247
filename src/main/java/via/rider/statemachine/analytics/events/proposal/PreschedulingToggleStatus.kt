/*
 * Lists the prescheduling toggle statuses V1 and V3, and Off.
 */
package via.rider.statemachine.analytics.events.proposal

enum class PreschedulingToggleStatus {
    V1,
    V3,
    Off
}
