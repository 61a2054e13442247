/*
 * Handles incoming Firebase push messages and token refreshes for two SDKs. A message whose data
 * has an "lp_message" key goes to the Leanplum superclass, after its "_lpx" action payload is
 * rewritten so the opened URL carries app_launch_from_push_notification=true. Any other message
 * goes to the Smooch FCM handler, but only when a Sunshine chat account key is stored. A new token
 * goes to the superclass, is saved in the credentials repository, and is passed to Smooch under
 * the same key check. Smooch failures are logged and reported, not rethrown.
 */
package via.rider.services;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.LeanplumPushFirebaseMessagingService;
import com.ridewithvia.lou.saintlouis.R;

import io.smooch.core.FcmService;
import io.smooch.core.Smooch;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import via.rider.ViaRiderApplication;
import via.rider.infra.logging.ViaLogger;
import via.rider.infra.utils.ObjectUtils;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.repository.RepositoriesContainer;

public class ViaFirebaseMessagingService extends LeanplumPushFirebaseMessagingService {
    private static final ViaLogger logger = ViaLogger.getLogger(ViaFirebaseMessagingService.class);

    /**
     * Separate repository instance built from the application. It is read only for the error log
     * in triggerSmoochNotification; the key check itself reads through RepositoriesContainer.
     */
    private CredentialsRepository credentialsRepository = new CredentialsRepository(ViaRiderApplication.getInstance());

    /**
     * TextUtils.isEmpty counts null as empty, so a missing key and an empty key both return false.
     */
    private boolean hasSunshineAccountKey() {
        return !TextUtils.isEmpty(RepositoriesContainer.getInstance().getCredentialsRepository().getSunshineChatAccountKey());
    }

    private static Boolean isLeanplumMessage(RemoteMessage message) {
        return message.getData().containsKey("lp_message");
    }

    /**
     * A null message or a missing account key drops the message after logging, and nothing is
     * forwarded to Smooch.
     */
    private void triggerSmoochNotification(@Nullable RemoteMessage message) {
        if (message != null && hasSunshineAccountKey()) {
            Map<String, String> data = message.getData();
            logger.debug("Calling FcmService.triggerSmoochNotification");
            FcmService.triggerSmoochNotification(data, getApplicationContext());
        } else {
            logger.error("MessagingService: unable to process Sunshine Conversations message, account key = " + credentialsRepository.getSunshineChatAccountKey());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        logger.debug("MessagingService, message received ");
        if ((Boolean) ObjectUtils.resolveOrElse(() -> isLeanplumMessage(message), Boolean.FALSE)) {
            logger.debug("MessagingService, LP message received");
            Map<String, String> data = message.getData();
            if (data.containsKey("_lpx")) {
                String payload = data.get("_lpx");
                if (payload != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(payload);
                        // The test runs on the raw JSON text, so "Open URL" anywhere in the
                        // payload selects this branch. Without a "URL" key, getString throws and
                        // the catch below leaves the map untouched. Uri.Builder keeps any existing
                        // query, so a URL with query x=1 ends as
                        // x=1&app_launch_from_push_notification=true.
                        if (payload.contains("Open URL")) {
                            String url = jsonObject.getString("URL");
                            Uri uriToOpen = Uri.parse(url);
                            String actionUrl = uriToOpen.buildUpon()
                                    .appendQueryParameter("app_launch_from_push_notification", String.valueOf(true))
                                    .build()
                                    .toString();
                            jsonObject.put("URL", actionUrl);
                            // Writes the rewritten JSON back into the message's data map, so the
                            // superclass call below reads the updated action.
                            data.put("_lpx", jsonObject.toString());
                        } else if (jsonObject.length() == 1) {
                            jsonObject.put("__name__", "Open URL");
                            getString(R.string.string_app_scheme);
                            String actionUrl = getString(R.string.string_app_scheme) + "://default?app_launch_from_push_notification=true";
                            jsonObject.put("URL", actionUrl);
                            data.put("_lpx", jsonObject.toString());
                        }
                    } catch (Exception e) {
                        // A parse failure is only logged; the message still reaches the superclass
                        // with its payload unchanged.
                        logger.error("Failed to parse message", e);
                    }
                }
            }
            super.onMessageReceived(message);
        } else {
            // Throwable is caught so any error from the chat SDK is logged and reported instead of
            // escaping the service callback.
            try {
                logger.debug("MessagingService, ZD message received");
                triggerSmoochNotification(message);
            } catch (Throwable e) {
                logger.error("MessagingService, can't send message to ZD SDK", e);
                ViaRiderApplication.getInstance().getExceptionLogger().logException(e);
            }
        }
    }

    @Override
    public void onNewToken(@NotNull String token) {
        // The superclass receives the token first, whether or not a chat account key exists.
        super.onNewToken(token);
        logger.debug("MessagingService: new token received");
        // Stored before the key check, so the token is kept even when it cannot yet be handed to
        // Smooch.
        RepositoriesContainer.getInstance().getCredentialsRepository().setSunshineChatPushToken(token);
        try {
            if (hasSunshineAccountKey()) {
                logger.debug("Calling Smooch.setFirebaseCloudMessagingToken");
                Smooch.setFirebaseCloudMessagingToken(token);
            } else {
                logger.error("MessagingService: can not set token to Chat, account key is empty");
            }
        } catch (Throwable e) {
            logger.error("MessagingService: can't set new token", e);
            ViaRiderApplication.getInstance().getExceptionLogger().logException(e);
        }
    }
}
