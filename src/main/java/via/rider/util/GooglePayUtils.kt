package via.rider.util

import java.util.Currency
import java.util.Locale

object GooglePayUtils {

    /**
     * The ISO 4217 code for the server's currency, which may be a code ("usd") or a symbol ("$").
     * Unknown values give the device locale's currency.
     */
    @JvmStatic
    fun getCurrencyCode(currency: String?): String {
        if (!currency.isNullOrBlank()) {
            runCatching { return Currency.getInstance(currency.trim().uppercase(Locale.US)).currencyCode }
            Currency.getAvailableCurrencies().firstOrNull { it.getSymbol(Locale.getDefault()) == currency.trim() }
                ?.let { return it.currencyCode }
        }
        return runCatching { Currency.getInstance(Locale.getDefault()).currencyCode }.getOrDefault("USD")
    }
}
