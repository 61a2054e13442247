// Stand-in for zendesk.support.request.RequestActivity of the Zendesk Support SDK (help centre), which no
// registry here serves: the "contact us" request screen. It shows who the request comes from and the
// settings it was given.
package zendesk.support.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import zendesk.configurations.Configuration;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;

/**
 * Shows a title, any anonymous identity and the passed configuration as text. Unlike the Zendesk
 * SDK's request screen, this stub has no message field and creates no support request.
 */
public class RequestActivity extends Activity {
    private static final String EXTRA_CONFIGURATION = "zendesk.support.request.CONFIGURATION";

    public static Builder builder() {
        return new Builder();
    }

    public static Intent intent(Context context, Configuration configuration) {
        return new Intent(context, RequestActivity.class).putExtra(EXTRA_CONFIGURATION, configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        addText(root, "Contact us");
        if (Zendesk.INSTANCE.getIdentity() instanceof AnonymousIdentity) {
            AnonymousIdentity identity = (AnonymousIdentity) Zendesk.INSTANCE.getIdentity();
            addText(root, identity.getName() + " <" + identity.getEmail() + ">");
        }
        addText(root, String.valueOf(getIntent().getSerializableExtra(EXTRA_CONFIGURATION)));
        setContentView(root);
    }

    private void addText(LinearLayout root, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        root.addView(view);
    }

    public static class Builder {

        public Configuration config() {
            return new Configuration(RequestActivity.class.getName(), new LinkedHashMap<>());
        }
    }
}
