/*
 * Tells callers whether a configuration load succeeded, and carries the config only on success.
 */
package via.rider.features.flexity_reader

sealed class FlexityReaderConfigResult {
    data class Success(val config: FlexityReaderConfig) : FlexityReaderConfigResult()

    object FlexityReaderConfigFailure : FlexityReaderConfigResult()
}
