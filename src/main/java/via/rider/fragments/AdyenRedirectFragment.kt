/*
 * Suspends a payment until the provider's page, opened in a separate activity, returns, then
 * resumes with the redirect result taken from the returned URI. startRedirect adds a view-less
 * fragment that holds the continuation, and onCreate launches the action's URL. The launcher
 * callback resumes or fails the continuation through finish, which also removes the fragment. The
 * continuation is also kept in a companion field, so a fragment recreated while the page is open
 * can still resume it.
 */
package via.rider.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import via.rider.features.payments.errors.PaymentCancelFlowException
import via.rider.model.payments.NonceCreationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs a payment provider action that needs the rider on the provider's page (PayPal, 3DS): opens
 * the action's URL and hands back what the page returned to the app's return URL. Leaving the
 * page without a result cancels the payment.
 */
class AdyenRedirectFragment : Fragment() {
    private var continuation: CancellableContinuation<String>? = null
    private lateinit var launcher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered on every onCreate, recreation included, so a result that arrives for a
        // recreated fragment is delivered here.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val returned: Uri? = result.data?.data
            // Prefers redirectResult and falls back to payload; a URI with neither yields null and
            // cancels.
            val redirectResult = returned?.getQueryParameter(REDIRECT_RESULT) ?: returned?.getQueryParameter(PAYLOAD)
            if (result.resultCode == Activity.RESULT_OK && !redirectResult.isNullOrEmpty()) {
                finish { it.resume(redirectResult) }
            } else {
                finish { it.resumeWithException(PaymentCancelFlowException("the rider left the provider's page")) }
            }
        }
        if (savedInstanceState != null) {
            // Recreated while the provider's page is open: its result arrives through the launcher.
            continuation = pendingContinuation
            // Returning here keeps the page from being launched a second time.
            return
        }
        // Null when the action is null, is not JSON, or has no url or an empty one.
        val url = arguments?.getString(ARG_ACTION)?.let { actionUrl(it) }
        if (url == null) {
            finish { it.resumeWithException(NonceCreationException("the payment action has no url")) }
        } else {
            launcher.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    private fun finish(resume: (CancellableContinuation<String>) -> Unit) {
        // Because the field is cleared afterwards, this fragment resumes a continuation at most
        // once.
        continuation?.let(resume)
        // Cleared only if it is this fragment's own, so another redirect's pending continuation
        // stays.
        if (pendingContinuation === continuation) pendingContinuation = null
        continuation = null
        // Allows removal even after the activity saved its state, when a plain commit would throw.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        private const val TAG = "AdyenRedirectFragment"
        private const val ARG_ACTION = "action"
        private const val REDIRECT_RESULT = "redirectResult"
        private const val PAYLOAD = "payload"

        private var pendingContinuation: CancellableContinuation<String>? = null

        private fun actionUrl(action: String): String? =
            runCatching { JSONObject(action).optString("url") }.getOrNull()?.takeIf { it.isNotEmpty() }

        /**
         * Suspends until the provider's page returns; the result is the provider's redirect result.
         */
        @JvmStatic
        suspend fun startRedirect(activity: FragmentActivity, action: String?): String =
            suspendCancellableCoroutine { continuation ->
                val fragment = AdyenRedirectFragment().apply {
                    arguments = Bundle().apply { putString(ARG_ACTION, action) }
                    this.continuation = continuation
                }
                pendingContinuation = continuation
                // On cancellation the fragment drops the continuation, so a later page result
                // resumes nothing but still removes the fragment.
                continuation.invokeOnCancellation {
                    fragment.continuation = null
                    if (pendingContinuation === continuation) pendingContinuation = null
                }
                activity.supportFragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
            }
    }
}
