package via.rider.util

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.ridewithvia.lou.saintlouis.R
import java.text.DecimalFormat

/**
 * Standardized Helper class for text formatting
 */
object TextFormatUtils : ResourceUtil() {
    /**
     * This shared pattern always prints two decimals, e.g. 1050 cents gives "10.50". The decimal
     * separator follows the default locale.
     */
    private val decimalFormat = DecimalFormat("0.00")
    /**
     * This will take a Map (K,V) and output it as a string
     * @param map any Map of <String,String>
     * @return String output like "{key:value}"
     */
    @JvmStatic
    fun mapToString(map: Map<String, String>): String {
        // Entries follow the map's iteration order: {a=1, b=2} gives "{a:1, b:2}" and an empty map
        // gives "{}".
        val sb = StringBuilder("{")
        map.keys.forEach { key -> sb.append(key + ":" + map[key] + ", ") }
        // drop the trailing ", " only when at least one entry was written
        if (map.isNotEmpty()) {
            sb.delete(sb.length - 2, sb.length)
        }
        sb.append("}")
        return sb.toString()
    }

    /**
     * Trims the String to remove the white-space just incase
     * @param string a string to trim
     * @return trimmed string, without the white-space on front and behind
     */
    @JvmStatic
    fun trimString(string: String): String {
        return string.trim()
    }

    /**
     * Replace dash (-) with "Until"
     * @param message to be formatted
     *
     * @return if the message to be formatted is not an empty then
     *          It will make a string resource of talkback_until (Until) and replace "-" with it
     *
     */
    @JvmStatic
    fun replaceDashWithUntil(message: String, context: Context): String? {
        return when {
            message.isNotEmpty() -> {
                val untilText = context.getString(R.string.talkback_until)
                // Every dash is replaced, including hyphens inside words, and no spaces are added
                // around the inserted text.
                message.replace("-", untilText)
            }
            else -> null
        }
    }

    /**
     * Format a price for UI presentation. Only applies formatting when there are cents involved. In this case then 2 decimal places will be shown.
     *
     * @param priceInCents integer price in cents which will be formatted.
     * @return correctly formatted price
     */
    @JvmStatic
    fun formatPrice(priceInCents: Int): String {
        // Zero and negative prices both show "0". Whole amounts drop the decimals: 1000 gives
        // "10", 1005 gives "10.05".
        return if (priceInCents > 0) {
            if (priceInCents % 100 == 0) {
                // no cents
                (priceInCents / 100).toString()
            } else {
                // has cents
                decimalFormat.format(priceInCents.toDouble() / 100).toString()
            }
        } else {
            "0"
        }
    }

    /**
     *  This function  gets string from its key name
     */
    @JvmStatic
    fun getStringByName(context: Context, name: String): String? {
        val resId = context.resources.getIdentifier(name, "string", context.packageName)
        // getIdentifier returns 0 when no string of that name exists in this package.
        return if (resId == 0) null else context.getString(resId)
    }

    /**
     * This function will hide the values of the given query parameters of a URL.
     * Returns an empty string if the URL is blank or there is nothing to hide.
     */
    @JvmStatic
    fun hideQueryParams(url: String, valuesToHide: List<String>): String {
        if (url.isBlank() || valuesToHide.isEmpty()) {
            return ""
        }
        val uri = Uri.parse(url)
        val builder = uri.buildUpon()
        val queryParamNames = uri.queryParameterNames
        // The query is rebuilt from the set of unique names, so a repeated parameter keeps only
        // its first value. Names are matched against valuesToHide exactly, including case.
        builder.clearQuery()
        queryParamNames.forEach { paramName ->
            builder.appendQueryParameter(
                paramName,
                if (valuesToHide.contains(paramName)) "HIDDEN" else uri.getQueryParameter(paramName)
            )
        }
        return builder.build().toString()
    }

    /**
     * Assign a string value to a text view, or hide the view if the value is null or empty.
     *
     * @param textToSet the text to assign to the text view.
     * @param textView the text view to assign the text to.
     */
    @JvmStatic
    fun setTextOrHide(textToSet: String?, textView: TextView) {
        if (textToSet.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            // Set explicitly so a view hidden by an earlier call shows again.
            textView.visibility = View.VISIBLE
            textView.text = textToSet
        }
    }

    /**
     * Set text or hide the view if text is null or empty
     */
    fun TextView.bindText(textToSet: String?) {
        // As a member extension this is usable only where TextFormatUtils is in scope, e.g. inside
        // with(TextFormatUtils).
        setTextOrHide(textToSet, this)
    }

}
