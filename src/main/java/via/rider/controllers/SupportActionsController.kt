/*
 * Opens the help center and the in-app chat for one activity, and ties the chat SDK's global
 * delegates to that activity's life. The constructor registers the controller as a lifecycle
 * observer. If the SDK is already initialized and a chat key is stored, it installs the Smooch
 * delegates at once; otherwise initChat or the chat-initialized event installs them later.
 * Delegate events reach onConversationEvent, which drives the once-per-conversation enrichment
 * tracked by enrichmentSent. On destroy the delegates are cleared and the observer is removed,
 * while help center launches show a loading state that a delayed main-thread callback hides.
 */
package via.rider.controllers

import android.content.Intent
import android.text.TextUtils

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.google.firebase.messaging.FirebaseMessaging
import com.google.android.gms.tasks.Task
import com.ridewithvia.lou.saintlouis.R
import com.zendesk.logger.Logger

import io.smooch.core.InitializationStatus
import io.smooch.core.Smooch
import io.smooch.core.SmoochCallback
import io.smooch.ui.ConversationActivity

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import via.rider.ViaRiderApplication
import via.rider.activities.BaseViaRiderActivity
import via.rider.account.data_manager.AccountManager
import via.rider.controllers.chat.EnrichmentDataController
import via.rider.controllers.chat.SmoochConversationController
import via.rider.controllers.chat.SmoochConversationController.SmoochConversationEventType
import via.rider.eventbus.event.SmoochChatInitializedEvent
import via.rider.frontend.response.GetAccountResponse
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.ActivityUtil
import via.rider.infra.utils.ObjectUtils
import via.rider.interfaces.SupportCallbacks
import via.rider.repository.repository.RepositoriesContainer

import zendesk.configurations.Configuration
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.Support
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.guide.ViewArticleActivity
import zendesk.support.request.RequestActivity

/**
 * Contains all support actions used by BaseViaRiderActivity
 */
@StabilityInferred(parameters = 0)
class SupportActionsController(
    private val mActivity: BaseViaRiderActivity,
    private val mSupportActionPresenterCallbacks: SupportCallbacks
) : BaseSupportController(), LifecycleObserver,
    SmoochConversationController.ConversationEventListener {

    /**
     * True while this controller's delegate object is installed in Smooch; it stops a second one
     * from being installed and tells onActivityDestroyed whether there is anything to clear.
     */
    private var listenersInitialized = false
    /**
     * Set just before the enrichment request is sent and cleared on a failed response or on a
     * conversation reset or hide, so a conversation is enriched at most once while it stays shown.
     */
    private var enrichmentSent = false

    init {
        // Registering here is what lets onActivityDestroyed run on ON_DESTROY.
        mActivity.lifecycle.addObserver(this)
        // Both checks must pass; when the SDK is not ready yet, the delegates wait for initChat or
        // onSmoochChatInitializedEvent.
        if (isSmoochInitialized() && isChatConfigured()) {
            initSmoochListeners()
        }
    }

    private fun initSmoochListeners() {
        if (!listenersInitialized) {
            logger.debug("Chat: Smooch started initListeners")
            // One object serves as both the message modifier and the conversation delegate, and it
            // is given this controller, whose onConversationEvent handles its events.
            val smoochController = SmoochConversationController(this)
            Smooch.setMessageModifierDelegate(smoochController)
            Smooch.setConversationDelegate(smoochController)
            listenersInitialized = true
            logger.debug("Chat: Successfully initListeners")
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroyed() {
        // Smooch delegates are set globally, so they are cleared here to stop the SDK from calling
        // into a controller whose activity is gone.
        if (listenersInitialized) {
            Smooch.setMessageModifierDelegate(null)
            Smooch.setConversationDelegate(null)
            listenersInitialized = false
        }
        mActivity.lifecycle.removeObserver(this)
    }

    override fun onConversationEvent(event: SmoochConversationEventType) {
        when(event) {
            // A message about to be shown triggers enrichment; enrichConversation returns early
            // once data was sent.
            SmoochConversationEventType.CHAT_WILL_DISPLAY_MESSAGE -> enrichConversation()
            // Clearing the flag lets the next conversation shown be enriched again.
            SmoochConversationEventType.CHAT_MESSAGE_RESET,
            SmoochConversationEventType.CHAT_CONVERSATION_HIDDEN -> enrichmentSent = false
            else -> Unit /* do nothing */
        }
    }

    /**
     * A null or empty account key both count as not configured.
     */
    private fun isChatConfigured() =
        !TextUtils.isEmpty(RepositoriesContainer.getInstance().credentialsRepository.sunshineChatAccountKey)

    private fun isSmoochInitialized(): Boolean {
        val initializationStatus: InitializationStatus = Smooch.getInitializationStatus()
        logger.info("Chat: Smooch.getInitializationStatus $initializationStatus")
        // Any status other than SUCCESS counts as not initialized.
        return InitializationStatus.SUCCESS == initializationStatus
    }

    private fun initZendesk(helpCenterUrl: String?) {
        if (!TextUtils.isEmpty(helpCenterUrl)) {
            logger.debug("SupportCenter: init zendesk")
            // Turns off the Zendesk SDK's own logging before init.
            Logger.setLoggable(false)
            try {
                val useZendeskLiveKeys = true
                logger.debug("SupportCenter: useZendeskLiveKeys$useZendeskLiveKeys")
                // The non-empty check above rules out null for helpCenterUrl!!, and
                // normalizeHelpCenterUrl hands the SDK an https URL ending in a slash.
                Zendesk.INSTANCE.init(
                    mActivity,
                    normalizeHelpCenterUrl(helpCenterUrl!!),
                    mActivity.getString(R.string.string_zendesk_app_id),
                    mActivity.getString(R.string.string_zendesk_oauth_client_id)
                )

                // Null when no account response is loaded, in which case the name and email
                // identifiers are empty strings.
                val riderAccountProfile = (AccountManager.getInstance()
                    .data.value as GetAccountResponse?)?.riderAccount

                Zendesk.INSTANCE.setIdentity(
                    AnonymousIdentity.Builder()
                        .withNameIdentifier(
                            if (riderAccountProfile != null) riderAccountProfile.riderProfile.name.fullName else ""
                        )
                        .withEmailIdentifier(
                            if (riderAccountProfile != null) riderAccountProfile.riderProfile.contact.email else ""
                        )
                        .build()
                )
                // Support is built from the Zendesk instance, so it has to follow
                // Zendesk.INSTANCE.init.
                Support.INSTANCE.init(Zendesk.INSTANCE)
            } catch (e: IllegalArgumentException) {
                // An invalid URL is logged and swallowed, so openSupportCenter still goes on to
                // launch the help center.
                logger.error("SupportCenter: Invalid zendesk URL: $helpCenterUrl", e)
            }
        }
    }

    fun openSupportCenter(helpCenterUrl: String?, categoryId: Long?): io.reactivex.disposables.Disposable? {
        logger.debug("SupportCenter: Start zendesk activity")
        // With a null or empty URL nothing is launched and no loading state is shown.
        if (!TextUtils.isEmpty(helpCenterUrl)) {
            // The loading state shown here is hidden 500 ms after the launch by
            // scheduleShowCallback in openHelpCenter.
            mSupportActionPresenterCallbacks.showLoading(true)
            initZendesk(helpCenterUrl)
            val configuration = RequestActivity.builder().config()
            openHelpCenter(categoryId, configuration)
        }
        return null
    }

    private fun normalizeHelpCenterUrl(helpCenterUrl: String): String {
        val url = if (!helpCenterUrl.endsWith("/")) "$helpCenterUrl/" else helpCenterUrl
        return if (!url.startsWith("https://")) "https://$url" else url
    }

    private fun openHelpCenter(categoryId: Long?, attachmentConfigs: Configuration) {
        // Categories start expanded and the contact-us and conversations buttons are hidden;
        // articles opened from the list also hide contact-us through the ViewArticleActivity
        // config.
        val builder = HelpCenterActivity.builder()
            .withCategoriesCollapsed(false)
            .withContactUsButtonVisible(false)
            .withShowConversationsMenuButton(false)
        // Without a category id the builder is left without a category filter.
        categoryId?.let { builder.withArticlesForCategoryIds(it) }
        mActivity.startActivityWithSlide(
            builder.intent(
                mActivity,
                attachmentConfigs,
                ViewArticleActivity.builder().withContactUsButtonVisible(false).config()
            )
        )
        scheduleShowCallback(false, 500L)
        mSupportActionPresenterCallbacks.onSupportCenterOpened()
    }

    /**
     * Registers the Firebase push token with Smooch and opens the conversation screen.
     */
    private fun startChat() {
        // The token request runs asynchronously, and the conversation screen below opens without
        // waiting for it.
        FirebaseMessaging
            .getInstance()
            .token
            .addOnCompleteListener {
                // Runs on success and on failure alike; onTokenTaskComplete acts only on a
                // successful, non-null result.
                onTokenTaskComplete(it)
            }
            .addOnFailureListener {
                onTokenFailure(it)
            }
        // Started from the application context rather than an activity, which is why
        // FLAG_ACTIVITY_NEW_TASK is set.
        ConversationActivity.builder()
            .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .show(ViaRiderApplication.getInstance().applicationContext)
    }

    /**
     * Enrichment data is sent once per conversation; the flag is reset
     * when the conversation is reset or hidden, or when sending fails.
     */
    private fun enrichConversation() {
        if (enrichmentSent) {
            logger.info("Chat: Enrichment data already sent")
            return
        }
        // getConversationId throws on its !! when Smooch has no current conversation; that case
        // and an empty id both end here with a log and no request.
        val conversationId = ObjectUtils.resolveOrNull { getConversationId() }
        if (TextUtils.isEmpty(conversationId)) {
            logger.info("Chat: No conversation ID unable to enrich data")
            return
        }
        val customFields = EnrichmentDataController.buildEnrichmentData()
        // Set before the asynchronous update so that further CHAT_WILL_DISPLAY_MESSAGE events in
        // the meantime send no second request; onEnrichResponse clears it on error.
        enrichmentSent = true
        Smooch.updateConversationById(conversationId!!, null, null, null, customFields) {
            onEnrichResponse(
                this,
                it
            )
        }
    }

    /**
     * @param showOrHide whether should show or hide
     * @param delay      in milliseconds
     */
    fun scheduleShowCallback(showOrHide: Boolean, delay: Long) {
        // After delay ms on the main thread, showOrHide is passed to showLoading, so false hides
        // the indicator.
        ActivityUtil.scheduleOnMainThread({ applyCallbackState(this, showOrHide) }, delay)
    }

    fun initChat() {
        if (isChatConfigured()) {
            // Asks the application to initialize the SDK before the chat is started.
            if (!isSmoochInitialized()) {
                logger.debug("Chat: Was not initialized. ")
                ViaRiderApplication.getInstance().initSmoochChat()
            }
            // Listeners are installed after the chat screen is requested, and the guard in
            // initSmoochListeners makes this do nothing when they are already in place.
            startChat()
            initSmoochListeners()
        } else {
            logger.error("Chat: Chat key is empty")
        }
    }

    override fun isSupportEnabled(): Boolean {
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSmoochChatInitializedEvent(event: SmoochChatInitializedEvent?) {
        logger.debug("Chat: Received SmoochChatInitializedEvent")
        // Runs on the main thread, and repeated events install the delegates only once thanks to
        // the listenersInitialized guard.
        initSmoochListeners()
    }

    companion object {

        private val logger = ViaLogger.getLogger(
            SupportActionsController::class.java
        )

        private fun onTokenTaskComplete(task: Task<String?>) {
            if (task.isSuccessful && task.result != null) {
                logger.debug("Chat: Token received")
                Smooch.setFirebaseCloudMessagingToken(task.result!!)
            }
        }

        /**
         * Falls back to the push token stored in the credentials repository when Firebase cannot
         * supply one.
         */
        private fun onTokenFailure(e: Exception) {
            logger.error("Chat: Can't get token", e)
            Smooch.setFirebaseCloudMessagingToken(
                RepositoriesContainer.getInstance().credentialsRepository.sunshineChatPushToken
            )
        }

        private fun applyCallbackState(controller: SupportActionsController, showOrHide: Boolean) {
            controller.mSupportActionPresenterCallbacks.showLoading(showOrHide)
        }

        private fun getConversationId(): String = Smooch.getConversation()!!.id

        private fun onEnrichResponse(
            controller: SupportActionsController,
            response: SmoochCallback.Response<*>
        ) {
            if (response.error != null) {
                logger.error("Chat: Failed to enrich data:${response.error}")
                // Clearing the flag on error lets the next displayed message retry enrichment.
                controller.enrichmentSent = false
            } else {
                logger.debug("Chat: Successfully enriched data")
            }
        }
    }
}
