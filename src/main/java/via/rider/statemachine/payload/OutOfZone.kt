/*
 * Data-less InZoneStatus case; unlike OutOfPermitted, it carries no button text.
 */
package via.rider.statemachine.payload

data object OutOfZone : InZoneStatus
