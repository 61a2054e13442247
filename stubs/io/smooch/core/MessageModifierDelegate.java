// Stand-in for io.smooch.core.MessageModifierDelegate of the Smooch (Sunshine Conversations) chat SDK,
// which no registry here serves: the conversation screen hands each message to it before showing it.
package io.smooch.core;

public interface MessageModifierDelegate {
    Message beforeDisplay(Conversation conversation, Message message);
}
