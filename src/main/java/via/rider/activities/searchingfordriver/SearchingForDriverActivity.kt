/*
 * Compose screen shown while a booking is being accepted. It draws the title, origin, destination
 * and passenger count from its intent extras. It then joins the app event bus and announces that
 * it is open. Success or failure of the proposal closes it, and onDestroy leaves the bus so the
 * bus no longer holds the finished activity.
 */
package via.rider.activities.searchingfordriver

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelvevan.design_system.ViaDesignSystemTheme
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import via.rider.ViaRiderApplication
import via.rider.eventbus.event.AcceptProposalFailedEvent
import via.rider.eventbus.event.SearchingForDriverActivityOpenedEvent
import via.rider.util.passengers.PassengersUtil
import via.rider.viewmodel.AcceptProposalSuccessEvent

/**
 * The searching-for-driver screen shown while a booking is accepted. Once open it tells the view
 * models (SearchingForDriverActivityOpenedEvent), which send the booking; it closes on the answer.
 */
class SearchingForDriverActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ViaDesignSystemTheme {
                // A missing title shows as empty, a missing passenger count counts as one, and no
                // payment method is passed.
                SearchingForDriverComposable(
                    title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                    origin = intent.getStringExtra(EXTRA_ORIGIN),
                    destination = intent.getStringExtra(EXTRA_DESTINATION),
                    formattedPassengersText = PassengersUtil.getPassengersDescription(intent.getIntExtra(EXTRA_PASSENGERS, 1), false),
                    paymentMethod = null,
                )
            }
        }
        val eventBus = ViaRiderApplication.getInstance().eventBus
        eventBus.register(this)
        // Posted only after register, so an answer sent straight back in response still reaches
        // this screen.
        eventBus.post(SearchingForDriverActivityOpenedEvent())
    }

    override fun onDestroy() {
        ViaRiderApplication.getInstance().eventBus.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAcceptProposalSuccess(event: AcceptProposalSuccessEvent) {
        // RESULT_OK tells the caller the booking went through. The failure path below finishes
        // without setting a result, so the caller gets the default RESULT_CANCELED.
        setResult(RESULT_OK)
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAcceptProposalFailed(event: AcceptProposalFailedEvent) {
        finish()
    }

    companion object {
        /**
         * The keys are private, so callers must build the intent through createIntent for onCreate
         * to find the extras.
         */
        private const val EXTRA_TITLE = "via.rider.activities.searchingfordriver.EXTRA_TITLE"
        private const val EXTRA_ORIGIN = "via.rider.activities.searchingfordriver.EXTRA_ORIGIN"
        private const val EXTRA_DESTINATION = "via.rider.activities.searchingfordriver.EXTRA_DESTINATION"
        private const val EXTRA_PASSENGERS = "via.rider.activities.searchingfordriver.EXTRA_PASSENGERS"

        @JvmStatic
        fun createIntent(context: Context, title: String, origin: String?, destination: String?, passengersCount: Int): Intent =
            Intent(context, SearchingForDriverActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_ORIGIN, origin)
                .putExtra(EXTRA_DESTINATION, destination)
                .putExtra(EXTRA_PASSENGERS, passengersCount)
    }
}
