package via.rider.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the app's screens, under [BaseViaRiderActivity].
 */
abstract class PoiPage : AppCompatActivity()
