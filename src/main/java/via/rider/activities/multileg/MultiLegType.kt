package via.rider.activities.multileg

import androidx.annotation.DrawableRes
import com.ridewithvia.lou.saintlouis.R

/**
 * The kinds of leg a trip is made of; [type] is the value the server sends.
 */
enum class MultiLegType(val type: String, @DrawableRes val plexIcon: Int) {
    WALKING("walking", R.drawable.ic_plex_walk),
    VIA("via", R.drawable.ic_plex_via),
    BUS("bus", R.drawable.ic_plex_bus),
    TRAM("tram", R.drawable.ic_plex_tram),
    SUBWAY("subway", R.drawable.ic_plex_subway),
    TRAIN("train", R.drawable.ic_plex_train),
    COMMUTER_TRAIN("commuter_train", R.drawable.ic_plex_train),
    HIGH_SPEED_TRAIN("high_speed_train", R.drawable.ic_plex_train),
    LONG_DISTANCE_TRAIN("long_distance_train", R.drawable.ic_plex_train);

    companion object {
        /**
         * Matches the server's value ignoring case; an unknown value gives null.
         */
        @JvmStatic
        fun fromType(type: String): MultiLegType? = values().firstOrNull { it.type.equals(type, ignoreCase = true) }
    }
}
