/*
 * Pairs an optional logo URL with an always-set drawable resource id.
 */
package via.rider.features.history

data class ImageResult(val url: String?, val resourceId: Int)
