/*
 * Builds the history screen in code: it wires the repository and the logo use case, returns an
 * empty scroll view at once, and fills it from a coroutine once the payment events arrive. A
 * failed load shows the error text, an empty result shows a fixed message, and each event adds one
 * image row.
 */
package via.rider.features.history.list.presentation

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.lifecycleScope
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.launch
import via.rider.AppContainer
import via.rider.activities.ScreenActivity
import via.rider.features.flexity_reader.usecase.GetProposalOptionUseCase
import via.rider.features.history.GetHistoryEventLogoInfoUseCase
import via.rider.features.history.HistoryListRepositoryFactory
import via.rider.repository.repository.RepositoriesContainer
import via.rider.util.ImageLoader

/**
 * The rider's past rides: one row per payment event, with the logo chosen for it.
 */
class HistoryActivity : ScreenActivity(R.string.screen_history) {
    override fun createContent(): View {
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val repositories = RepositoriesContainer.getInstance()
        val repository = HistoryListRepositoryFactory().createHistoryListRepository(
            application, repositories.credentialsRepository, repositories.cityRepository, repositories.clientUtil,
        )
        val logos = GetHistoryEventLogoInfoUseCase(GetProposalOptionUseCase(AppContainer.getInstance().flexityReaderConfigRepository))
        // Runs in lifecycleScope, so it is cancelled with the activity, and rows are added after
        // createContent has already returned.
        lifecycleScope.launch {
            // Offline or refused, the screen says why instead of listing.
            val events = try {
                repository.getPaymentEvents()
            } catch (e: Exception) {
                // A null message becomes an empty text row.
                rows.addView(textContent(e.message.orEmpty()))
                return@launch
            }
            // Shown only when the load succeeds with no events.
            if (events.isEmpty()) rows.addView(textContent(getString(R.string.screen_history_empty)))
            events.forEach { event ->
                val logo = logos.getHistoryEventLogoInfo(event)
                // Each row is given both the logo's url and its resourceId, and ImageLoader
                // decides which one is shown.
                rows.addView(ImageView(this@HistoryActivity).also { ImageLoader.loadImage(logo.url, logo.resourceId, it) })
            }
        }
        return ScrollView(this).apply { addView(rows) }
    }
}
