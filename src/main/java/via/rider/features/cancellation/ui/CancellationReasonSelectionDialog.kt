/*
 * A list dialog starts empty, and each onStart launches a fetch in the fragment's lifecycle scope
 * that fills its ListView with the reasons for the given type. A tap looks up the tapped row by
 * its position in reasons, which holds the same list the adapter was built from.
 */
package via.rider.features.cancellation.ui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import via.rider.AppContainer
import via.rider.features.cancellation.CancelReasonType
import via.rider.features.cancellation.CancellationReasonModel
import via.rider.features.cancellation.CancellationReasonsApi
import via.rider.features.cancellation.CancellationReasonsRequestBody
import via.rider.repository.CredentialsRepository

/**
 * Fetches the cancellation reasons of [cancelReasonType] and lets the rider pick one; a failed
 * fetch closes the dialog through [onError].
 */
class CancellationReasonSelectionDialog(
    private val context: Context,
    private val cancelReasonType: CancelReasonType,
    private val onDetailsSelected: (CancellationReasonModel) -> Unit,
    private val onDismiss: () -> Unit,
    private val onError: (Exception) -> Unit,
) : DialogFragment() {
    private var reasons: List<CancellationReasonModel> = emptyList()

    /**
     * The empty item array still makes AlertDialog create its ListView, which onStart fills later.
     * The handler reads reasons when a row is tapped, not when the dialog is built.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.cancel)
            .setItems(emptyArray<CharSequence>()) { _, which -> onDetailsSelected(reasons[which]) }
            .create()

    override fun onStart() {
        super.onStart()
        lifecycleScope.launch {
            try {
                // With no stored credentials the request carries a null whoAmI. A reason without
                // public text is listed by its id.
                reasons = AppContainer.getInstance().retrofit.create(CancellationReasonsApi::class.java).getReasons(
                    CancellationReasonsRequestBody(
                        CredentialsRepository(context).getCredentials().orElse(null),
                        cancelReasonType.serverName
                    )
                ).reasons
                (dialog as? AlertDialog)?.listView?.adapter = ArrayAdapter(
                    context,
                    android.R.layout.simple_list_item_1,
                    reasons.map { it.publicReasonText ?: it.reasonId }
                )
            } catch (e: CancellationException) {
                // Rethrown so that a fetch cut off by the fragment's destruction is not reported
                // as a failure.
                throw e
            } catch (e: Exception) {
                // Allows state loss because the failure can arrive after the fragment's state was
                // saved; onError runs after the dismissal.
                dismissAllowingStateLoss()
                onError(e)
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Only back or a touch outside reaches here; picking a reason closes the dialog without
        // calling onDismiss.
        onDismiss()
    }
}
