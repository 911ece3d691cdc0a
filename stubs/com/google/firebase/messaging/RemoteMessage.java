package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's received message (com.google.firebase.messaging.RemoteMessage,
 * firebase-messaging): its sender and data payload. Built with the public constructor by whatever
 * plays the push service (a test, the start command) and handed to the app's
 * FirebaseMessagingService.onMessageReceived.
 */
public class RemoteMessage {
    private final String _from;
    private final Map<String, String> _data;

    /**
     * @param from the sender: a sender id, or "/topics/<name>" for a topic message
     * @param data the data payload
     */
    public RemoteMessage(String from, Map<String, String> data) {
        _from = from;
        _data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return _from;
    }

    public Map<String, String> getData() {
        return _data;
    }
}
