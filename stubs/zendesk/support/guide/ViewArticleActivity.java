// Stand-in for zendesk.support.guide.ViewArticleActivity of the Zendesk Support SDK (help centre), which
// no registry here serves: only the article screen's settings, handed to the help centre (the stand-in
// help centre has no articles to open).
package zendesk.support.guide;

import java.io.Serializable;
import java.util.LinkedHashMap;

import zendesk.configurations.Configuration;

public class ViewArticleActivity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean contactUsButtonVisible = true;

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public Configuration config() {
            LinkedHashMap<String, Serializable> settings = new LinkedHashMap<>();
            settings.put("contact_us_visible", contactUsButtonVisible);
            return new Configuration(ViewArticleActivity.class.getName(), settings);
        }
    }
}
