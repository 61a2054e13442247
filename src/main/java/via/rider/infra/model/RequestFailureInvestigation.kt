package via.rider.infra.model

/**
 * Names the place that sent a request, so a failure's log says where it came from.
 */
data class RequestFailureInvestigation(
    val callerClass: Class<*>,
    val callerName: String,
) {
    override fun toString(): String = "${callerClass.simpleName}.$callerName"
}
