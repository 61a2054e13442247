// Stand-in for io.smooch.core.Smooch of the Smooch (Sunshine Conversations) chat SDK, which no registry
// here serves. It keeps its settings, the push token and the delegates in memory; the current
// conversation starts when the conversation screen first opens.
package io.smooch.core;

import android.app.Application;
import android.text.TextUtils;

import java.util.Map;
import java.util.UUID;

public final class Smooch {
    private static Settings settings;
    private static InitializationStatus initializationStatus = InitializationStatus.UNKNOWN;
    private static String firebaseCloudMessagingToken;
    private static MessageModifierDelegate messageModifierDelegate;
    private static ConversationDelegate conversationDelegate;
    private static Conversation conversation;

    private Smooch() {
    }

    public static void init(Application application, Settings settings, SmoochCallback<InitializationStatus> callback) {
        Smooch.settings = settings;
        initializationStatus = TextUtils.isEmpty(settings.getIntegrationId())
                ? InitializationStatus.INVALID_ID
                : InitializationStatus.SUCCESS;
        if (callback != null) {
            boolean success = initializationStatus == InitializationStatus.SUCCESS;
            callback.run(new SmoochCallback.Response<>(success ? 200 : 400,
                    success ? null : "Invalid integration id", initializationStatus));
        }
    }

    public static Settings getSettings() {
        return settings;
    }

    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static void setFirebaseCloudMessagingToken(String token) {
        firebaseCloudMessagingToken = token;
    }

    public static String getFirebaseCloudMessagingToken() {
        return firebaseCloudMessagingToken;
    }

    public static void setMessageModifierDelegate(MessageModifierDelegate delegate) {
        messageModifierDelegate = delegate;
    }

    public static MessageModifierDelegate getMessageModifierDelegate() {
        return messageModifierDelegate;
    }

    public static void setConversationDelegate(ConversationDelegate delegate) {
        conversationDelegate = delegate;
    }

    public static ConversationDelegate getConversationDelegate() {
        return conversationDelegate;
    }

    /** The current conversation, or null while the rider has not opened the chat yet. */
    public static Conversation getConversation() {
        return conversation;
    }

    /** Starts the current conversation if there is none yet. */
    public static Conversation startConversation() {
        if (conversation == null) {
            conversation = new Conversation(UUID.randomUUID().toString());
        }
        return conversation;
    }

    /**
     * Updates a conversation of this user. Null arguments leave that part as it is; the custom fields
     * are added to the conversation's metadata.
     */
    public static void updateConversationById(String conversationId, String displayName, String description,
                                              String iconUrl, Map<String, ?> metadata,
                                              SmoochCallback<Conversation> callback) {
        if (conversation == null || !conversation.getId().equals(conversationId)) {
            callback.run(new SmoochCallback.Response<>(404, "Conversation not found: " + conversationId, null));
            return;
        }
        if (metadata != null) {
            conversation.putMetadata(metadata);
        }
        callback.run(new SmoochCallback.Response<>(200, null, conversation));
    }
}
