package via.rider.util

import via.rider.frontend.response.GetAccountResponse

object BalanceFormatter {

    /**
     * The rider's ride credit as the server words it; empty without an account.
     */
    @JvmStatic
    fun format(response: GetAccountResponse?): String =
        response?.riderAccount?.accountBalance?.balanceAsString.orEmpty()
}
