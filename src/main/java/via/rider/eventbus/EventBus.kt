package via.rider.eventbus

/**
 * Posts the app's events on greenrobot's default bus.
 */
class EventBus(private val bus: org.greenrobot.eventbus.EventBus = org.greenrobot.eventbus.EventBus.getDefault()) {
    fun post(event: Any) {
        bus.post(event)
    }
}
