package via.rider.features.options.ui

import android.content.Context
import com.ridewithvia.lou.saintlouis.R

/**
 * One row of the ride options sheet: its title and what a tap does.
 */
sealed class OptionItem(val title: String, val onClick: () -> Unit) {

    class Action(context: Context, onClick: () -> Unit) :
        OptionItem(context.getString(R.string.cancel_ride), onClick)

    class Share(context: Context, onClick: () -> Unit) :
        OptionItem(context.getString(R.string.share_my_ride_button), onClick)
}
