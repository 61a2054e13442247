/*
 * Data-free event class, distinguished from other events only by type.
 */
package via.rider.eventbus.event

class VoucherCodeErrorShownEvent
