// Stand-in for io.smooch.core.Conversation of the Smooch (Sunshine Conversations) chat SDK, which no
// registry here serves: a conversation has an id, its messages and the custom fields the app sets on it.
package io.smooch.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Conversation {
    private final String id;
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Object> metadata = new HashMap<>();

    Conversation(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public Map<String, Object> getMetadata() {
        return new HashMap<>(metadata);
    }

    public void sendMessage(Message message) {
        messages.add(message);
    }

    void putMetadata(Map<String, ?> fields) {
        metadata.putAll(fields);
    }
}
