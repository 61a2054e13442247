package via.rider.controllers.chat

import io.smooch.core.Conversation
import io.smooch.core.ConversationDelegate
import io.smooch.core.Message
import io.smooch.core.MessageModifierDelegate

/**
 * Turns the chat SDK's callbacks into conversation events for the listener; messages are shown
 * unchanged.
 */
class SmoochConversationController(
    private val listener: ConversationEventListener,
) : MessageModifierDelegate, ConversationDelegate {

    enum class SmoochConversationEventType {
        CHAT_WILL_DISPLAY_MESSAGE,
        CHAT_MESSAGE_RESET,
        CHAT_CONVERSATION_HIDDEN,
    }

    fun interface ConversationEventListener {
        fun onConversationEvent(event: SmoochConversationEventType)
    }

    override fun beforeDisplay(conversation: Conversation, message: Message): Message {
        listener.onConversationEvent(SmoochConversationEventType.CHAT_WILL_DISPLAY_MESSAGE)
        return message
    }

    override fun onConversationHidden() {
        listener.onConversationEvent(SmoochConversationEventType.CHAT_CONVERSATION_HIDDEN)
    }
}
