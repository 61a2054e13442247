/*
 * Data-less InZoneStatus case; as a data object it has one instance.
 */
package via.rider.statemachine.payload

data object InZone : InZoneStatus
