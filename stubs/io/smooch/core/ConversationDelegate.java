// Stand-in for io.smooch.core.ConversationDelegate of the Smooch (Sunshine Conversations) chat SDK,
// which no registry here serves: told when the conversation screen is hidden.
package io.smooch.core;

public interface ConversationDelegate {
    void onConversationHidden();
}
