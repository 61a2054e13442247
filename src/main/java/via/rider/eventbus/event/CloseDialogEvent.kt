/*
 * Carries no data; receiving an instance is the whole signal.
 */
package via.rider.eventbus.event

class CloseDialogEvent
