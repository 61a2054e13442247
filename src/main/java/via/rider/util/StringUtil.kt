package via.rider.util

object StringUtil {

    /**
     * At most [maxLength] characters, the last of them "…" when the text was cut.
     */
    @JvmStatic
    fun truncate(text: String?, maxLength: Int): String? =
        if (text == null || text.length <= maxLength) text else text.take(maxLength - 1) + "…"
}
