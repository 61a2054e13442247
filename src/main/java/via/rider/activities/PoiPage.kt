package via.rider.activities

/**
 * The base of the app's screens, under [BaseViaRiderActivity].
 */
abstract class PoiPage : BaseActivity()
