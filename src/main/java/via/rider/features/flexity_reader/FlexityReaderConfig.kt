/*
 * Pairs the unauthenticated and authenticated settings into the single configuration that a
 * Success result carries.
 */
package via.rider.features.flexity_reader

data class FlexityReaderConfig(
    val flexityReaderConfigUnauthenticated: FlexityReaderConfigUnauthenticated,
    val flexityReaderConfigAuthenticated: FlexityReaderConfigAuthenticated,
)
