package via.rider.features.feedback

/**
 * A tip could not be paid; [message] is the text to show the rider.
 */
class TipSubmissionException(message: String) : Exception(message)
