// Stand-in for zendesk.core.Zendesk of the Zendesk Support SDK (help centre), which no registry here
// serves. init keeps the help centre URL and the app's keys; an invalid URL throws
// IllegalArgumentException.
package zendesk.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

public enum Zendesk {
    INSTANCE;

    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        Uri uri = Uri.parse(zendeskUrl);
        if (!("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) || TextUtils.isEmpty(uri.getHost())) {
            throw new IllegalArgumentException("Invalid Zendesk URL: " + zendeskUrl);
        }
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public boolean isInitialized() {
        return zendeskUrl != null;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }
}
