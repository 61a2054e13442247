// Stands in for com.leanplum.LeanplumPushFirebaseMessagingService of Leanplum's FCM module
// (leanplum-fcm), which no registry here serves (only leanplum-core and leanplum-push are): the
// Firebase messaging service that hands Leanplum's pushes and the push token to Leanplum. Here it
// keeps what it was given, so the app's subclass and tests can read it back.
package com.leanplum;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LeanplumPushFirebaseMessagingService extends FirebaseMessagingService {
    private static final List<RemoteMessage> receivedMessages = Collections.synchronizedList(new ArrayList<>());
    private static volatile String lastToken;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        receivedMessages.add(message);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        lastToken = token;
    }

    /** The pushes handed to Leanplum, oldest first. */
    public static List<RemoteMessage> getReceivedMessages() {
        return new ArrayList<>(receivedMessages);
    }

    public static String getLastToken() {
        return lastToken;
    }
}
