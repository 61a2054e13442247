package via.rider.statemachine.payload

/**
 * Inside the service area but where rides may not go; [buttonText] is the area's message.
 */
data class OutOfPermitted(val buttonText: String?) : InZoneStatus
