// Stand-in for io.smooch.ui.ConversationActivity of the Smooch (Sunshine Conversations) chat SDK, which
// no registry here serves: the chat screen. It opens the current conversation, lists its messages (each
// handed to the message modifier delegate before it is shown) and sends what the rider types.
package io.smooch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.smooch.core.Conversation;
import io.smooch.core.Message;
import io.smooch.core.MessageModifierDelegate;
import io.smooch.core.Smooch;

public class ConversationActivity extends Activity {
    private Conversation conversation;
    private LinearLayout messageList;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The conversation and its messages exist only in memory here, where the Smooch SDK's
        // screen loads them from its servers.
        conversation = Smooch.startConversation();

        messageList = new LinearLayout(this);
        messageList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(messageList);

        EditText input = new EditText(this);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            String text = input.getText().toString();
            if (!text.isEmpty()) {
                Message message = new Message(text);
                // Sending only appends to that in-memory list, whereas the SDK sends the message
                // to its servers.
                conversation.sendMessage(message);
                display(message);
                input.setText("");
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(input);
        root.addView(send);
        setContentView(root);

        for (Message message : conversation.getMessages()) {
            display(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Smooch.getConversationDelegate() != null) {
            Smooch.getConversationDelegate().onConversationHidden();
        }
    }

    private void display(Message message) {
        MessageModifierDelegate delegate = Smooch.getMessageModifierDelegate();
        Message shown = delegate != null ? delegate.beforeDisplay(conversation, message) : message;
        if (shown != null) {
            TextView view = new TextView(this);
            view.setText(shown.getText());
            messageList.addView(view);
        }
    }

    public static class Builder {
        private int flags;

        public Builder withFlags(int flags) {
            this.flags = flags;
            return this;
        }

        private Intent intent(Context context) {
            return new Intent(context, ConversationActivity.class).addFlags(flags);
        }

        public void show(Context context) {
            context.startActivity(intent(context));
        }
    }
}
