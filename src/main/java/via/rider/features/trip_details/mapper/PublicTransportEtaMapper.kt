/*
 * Merges a transit leg's line data with its live vehicle reading. A null leg only leaves the line
 * fields null. The line colour is parsed from hex with or without '#', falling back to the app
 * accent colour when it is missing or cannot be parsed.
 */
package via.rider.features.trip_details.mapper

import android.content.Context
import androidx.core.content.ContextCompat
import com.ridewithvia.lou.saintlouis.R
import via.rider.frontend.entity.directions.LiveVehicleData
import via.rider.frontend.entity.directions.MultiLeg
import via.rider.model.multileg.PublicTransportEtaData

/**
 * The live vehicle of a transit leg; null when the leg has no vehicle with a known position.
 */
object PublicTransportEtaMapper {

    @JvmStatic
    fun map(context: Context, leg: MultiLeg?, liveVehicleData: LiveVehicleData?): PublicTransportEtaData? {
        // Without a vehicle location there is nothing to place on the map, so the result is null.
        val position = liveVehicleData?.location ?: return null
        return PublicTransportEtaData(
            lineName = leg?.lineName,
            lineColor = leg?.lineColor?.let { parseColor(it) } ?: ContextCompat.getColor(context, R.color.colorAccent),
            destination = leg?.destinationTitle,
            etaTimestamp = liveVehicleData.eta?.timestamp,
            isLive = !liveVehicleData.isStale,
            vehiclePosition = position,
            polyline = liveVehicleData.polyline,
        )
    }

    private fun parseColor(hex: String): Int? = try {
        // "1A2B3C" becomes "#1A2B3C". parseColor throws IllegalArgumentException for an unknown
        // colour, which becomes null so the caller falls back to the accent colour.
        android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
    } catch (_: IllegalArgumentException) {
        null
    }
}
