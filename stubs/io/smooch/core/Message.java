// Stand-in for io.smooch.core.Message of the Smooch (Sunshine Conversations) chat SDK, which no
// registry here serves: one chat message.
package io.smooch.core;

public class Message {
    private final String text;

    public Message(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
