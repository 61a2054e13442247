/*
 * Single entry point for starting a payment card scan.
 */
package via.rider.interfaces.payments

interface CardScanHandler {
    fun startCardScan()
}
