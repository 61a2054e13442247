/*
 * Opens the app's pages on social networks: an abstract base holds the SocialLinkSettings and each
 * nested subclass provides the view id, icon, accessibility text and network name for one network.
 * Every openLink follows the same three-way choice: with no page id it views the configured URL;
 * with a page id and that network's app installed it opens a deep link built from the page id and
 * bound to the app's package; otherwise it views the URL. Accessibility text is read through the
 * application-wide context, so it does not need the activity. None of the openLink methods catch
 * exceptions, so a failure from startActivity reaches the caller.
 */
package via.rider.util.social;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;

import com.ridewithvia.lou.saintlouis.R;

import via.rider.ViaRiderApplication;
import via.rider.activities.BaseViaRiderActivity;
import via.rider.frontend.entity.sharing.SocialLinkSettings;
import via.rider.util.AppInstallChecker;

public abstract class SocialPlatform {

    /**
     * Supplies both the web URL and the page id that each openLink chooses between.
     */
    final SocialLinkSettings config;

    /**
     * Package-private, so only classes in this package can extend the base, while the nested
     * subclasses expose public constructors.
     */
    SocialPlatform(SocialLinkSettings config) {
        this.config = config;
    }

    public abstract int getViewId();

    public abstract void openLink(BaseViaRiderActivity activity);

    public abstract String getContentDescription();

    public abstract String getNetworkName();

    @DrawableRes
    public abstract int getIconRes();

    public static class FacebookPlatform extends SocialPlatform {

        public FacebookPlatform(SocialLinkSettings config) {
            super(config);
        }

        @Override
        public int getViewId() {
            return R.id.ivFollowFacebook;
        }

        @Override
        public String getContentDescription() {
            return ViaRiderApplication.getInstance().getContext().getString(R.string.talkback_follow_us_on_facebook);
        }

        @Override
        public String getNetworkName() {
            return "Facebook";
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_support_follow_facebook;
        }

        @Override
        public void openLink(BaseViaRiderActivity activity) {
            // Null and empty page ids both take the web URL path, whether or not the app is
            // installed.
            if (TextUtils.isEmpty(config.getPageId())) {
                Uri webpage = Uri.parse(config.getUrl());
                activity.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
            } else if (AppInstallChecker.isAppInstalled(activity, "com.facebook.katana")) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://page/" + config.getPageId()));
                // Binding the intent to the app's package keeps the deep link from being offered
                // to other handlers.
                facebookIntent.setPackage("com.facebook.katana");
                activity.startActivity(facebookIntent);
            } else {
                // The app is missing, so the configured web URL is opened in whatever handles it
                // instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getUrl())));
            }
        }
    }

    public static class InstagramPlatform extends SocialPlatform {

        public InstagramPlatform(SocialLinkSettings config) {
            super(config);
        }

        @Override
        public int getViewId() {
            return R.id.ivFollowInstagram;
        }

        @Override
        public String getContentDescription() {
            return ViaRiderApplication.getInstance().getContext().getString(R.string.talkback_follow_us_on_instagram);
        }

        @Override
        public String getNetworkName() {
            return "Instagram";
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_support_follow_instagram;
        }

        @Override
        public void openLink(BaseViaRiderActivity activity) {
            if (TextUtils.isEmpty(config.getPageId())) {
                Uri webpage = Uri.parse(config.getUrl());
                activity.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
            } else if (AppInstallChecker.isAppInstalled(activity, "com.instagram.android")) {
                // The deep link is an ordinary web address; binding it to the app's package below
                // is what makes the app, not a browser, handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/_u/" + config.getPageId()));
                intent.setPackage("com.instagram.android");
                activity.startActivity(intent);
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getUrl())));
            }
        }
    }

    public static class TwitterPlatform extends SocialPlatform {

        public TwitterPlatform(SocialLinkSettings config) {
            super(config);
        }

        @Override
        public int getViewId() {
            return R.id.ivFollowTwitter;
        }

        @Override
        public String getContentDescription() {
            return ViaRiderApplication.getInstance().getContext().getString(R.string.talkback_follow_us_on_twitter);
        }

        @Override
        public String getNetworkName() {
            return "Twitter";
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_support_follow_twitter;
        }

        @Override
        public void openLink(BaseViaRiderActivity activity) {
            if (TextUtils.isEmpty(config.getPageId())) {
                Uri webpage = Uri.parse(config.getUrl());
                activity.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
            } else if (AppInstallChecker.isAppInstalled(activity, "com.twitter.android")) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("twitter://user?user_id=" + config.getPageId()));
                intent.setPackage("com.twitter.android");
                activity.startActivity(intent);
            } else {
                // Without the app the configured URL is used, the same fallback as an empty page
                // id.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getUrl())));
            }
        }
    }
}
