package via.rider.repository

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import via.rider.ViaRiderApplication
import via.rider.configurations.CustomIcon

/**
 * Seasonal looks of the map: icons and a map style that replace the app's own for a season.
 * A seasonal look is taken from the assets under "seasonal/" once the app has loaded; without
 * one, the app's own icons and style are used.
 */
class SeasonalConfigRepository private constructor(private val context: Context) {
    @Volatile
    private var seasonalAssets: Set<String> = emptySet()

    /**
     * Seasonal files are looked up once the first screen is up, so the start is not slowed.
     */
    fun setAppLoaded(activity: Activity) {
        seasonalAssets = activity.assets.list(SEASONAL_FOLDER)?.toSet().orEmpty()
    }

    /**
     * The seasonal icon when there is one and [allowSeasonal] is set, else the app's own.
     */
    @JvmOverloads
    fun getIcon(icon: CustomIcon, allowSeasonal: Boolean = true): Drawable {
        val seasonalFile = icon.name.lowercase() + ".png"
        if (allowSeasonal && seasonalFile in seasonalAssets) {
            context.assets.open("$SEASONAL_FOLDER/$seasonalFile").use { stream ->
                Drawable.createFromStream(stream, seasonalFile)?.let { return it }
            }
        }
        return ContextCompat.getDrawable(context, icon.defaultResId)!!
    }

    /**
     * The seasonal map style JSON, or null to keep the app's own.
     */
    fun getMapStyle(context: Context): String? =
        if (MAP_STYLE_FILE in seasonalAssets) {
            context.assets.open("$SEASONAL_FOLDER/$MAP_STYLE_FILE").bufferedReader().use { it.readText() }
        } else {
            null
        }

    companion object {
        private const val SEASONAL_FOLDER = "seasonal"
        private const val MAP_STYLE_FILE = "map_style.json"

        @Volatile
        private var instance: SeasonalConfigRepository? = null

        @JvmStatic
        fun getInstance(): SeasonalConfigRepository = instance ?: synchronized(this) {
            instance ?: SeasonalConfigRepository(ViaRiderApplication.getInstance()).also { instance = it }
        }
    }
}
