package via.rider.controllers

/**
 * Base of the controllers behind the support entry points (help centre, chat).
 */
abstract class BaseSupportController {
    abstract fun isSupportEnabled(): Boolean
}
