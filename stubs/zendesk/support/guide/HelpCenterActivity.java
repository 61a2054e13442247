// Stand-in for zendesk.support.guide.HelpCenterActivity of the Zendesk Support SDK (help centre), which
// no registry here serves: the help centre screen. It shows the help centre it was set up with (URL,
// identity, category filter) and the settings of every screen it was given; its "Contact us" button,
// when visible, opens the request screen with the request settings.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import zendesk.configurations.Configuration;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.request.RequestActivity;

/**
 * Shows the help centre as plain text lines: a title, the help centre URL, any anonymous identity,
 * and the settings of each configuration that Builder.intent puts into the intent. A Contact us
 * button is added only when the first configuration allows it. Unlike the Zendesk SDK's help
 * centre, this stub loads and shows no categories, sections or articles. The collapse,
 * conversations-menu and category-id settings are only printed and never applied.
 */
public class HelpCenterActivity extends Activity {
    private static final String EXTRA_CONFIGURATIONS = "zendesk.support.guide.CONFIGURATIONS";
    private static final String CONTACT_US_VISIBLE = "contact_us_visible";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Configuration> configurations = (List<Configuration>) getIntent().getSerializableExtra(EXTRA_CONFIGURATIONS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        addText(root, "Help centre");
        addText(root, Zendesk.INSTANCE.getZendeskUrl());
        if (Zendesk.INSTANCE.getIdentity() instanceof AnonymousIdentity) {
            AnonymousIdentity identity = (AnonymousIdentity) Zendesk.INSTANCE.getIdentity();
            addText(root, identity.getName() + " <" + identity.getEmail() + ">");
        }
        for (Configuration configuration : configurations) {
            addText(root, configuration.toString());
        }
        if (Boolean.TRUE.equals(configurations.get(0).getSettings().get(CONTACT_US_VISIBLE))) {
            Button contactUs = new Button(this);
            contactUs.setText("Contact us");
            contactUs.setOnClickListener(v -> openRequest(configurations));
            root.addView(contactUs);
        }
        setContentView(root);
    }

    private void addText(LinearLayout root, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        root.addView(view);
    }

    private void openRequest(List<Configuration> configurations) {
        for (Configuration configuration : configurations) {
            if (RequestActivity.class.getName().equals(configuration.getScreen())) {
                startActivity(RequestActivity.intent(this, configuration));
                return;
            }
        }
        startActivity(RequestActivity.intent(this, RequestActivity.builder().config()));
    }

    public static class Builder {
        private boolean categoriesCollapsed;
        private boolean contactUsButtonVisible = true;
        private boolean showConversationsMenuButton = true;
        private long[] categoryIds = new long[0];

        public Builder withCategoriesCollapsed(boolean collapsed) {
            categoriesCollapsed = collapsed;
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public Builder withShowConversationsMenuButton(boolean show) {
            showConversationsMenuButton = show;
            return this;
        }

        public Builder withArticlesForCategoryIds(long... categoryIds) {
            this.categoryIds = categoryIds;
            return this;
        }

        public Intent intent(Context context, Configuration... configurations) {
            LinkedHashMap<String, Serializable> settings = new LinkedHashMap<>();
            settings.put("categories_collapsed", categoriesCollapsed);
            settings.put(CONTACT_US_VISIBLE, contactUsButtonVisible);
            settings.put("show_conversations_menu_button", showConversationsMenuButton);
            settings.put("category_ids", Arrays.toString(categoryIds));
            ArrayList<Configuration> all = new ArrayList<>();
            all.add(new Configuration(HelpCenterActivity.class.getName(), settings));
            Collections.addAll(all, configurations);
            return new Intent(context, HelpCenterActivity.class).putExtra(EXTRA_CONFIGURATIONS, all);
        }
    }
}
