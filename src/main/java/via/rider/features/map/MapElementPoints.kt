package via.rider.features.map

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * The points an element is drawn at, read from its JSON form: every object holding a lat and a lng,
 * in order. A marker has one point, a line several.
 */
fun MapElement<*>.points(gson: Gson): List<LatLng> = pointsOf(gson.toJsonTree(value))

private fun pointsOf(json: JsonElement): List<LatLng> = when {
    json.isJsonArray -> json.asJsonArray.flatMap(::pointsOf)
    json.isJsonObject -> {
        val obj = json.asJsonObject
        if (obj.has("lat") && obj.has("lng")) {
            listOf(LatLng(obj["lat"].asDouble, obj["lng"].asDouble))
        } else {
            obj.entrySet().flatMap { pointsOf(it.value) }
        }
    }
    else -> emptyList()
}
