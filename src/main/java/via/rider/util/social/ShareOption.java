/*
 * Provides the channels a rider can use to share referral content: an abstract base holds the
 * ShareContent, and a nested subclass per channel (system share, WhatsApp, tweet composer, email,
 * SMS) supplies its view id, name, icon, title and share action. Each share call first logs an
 * analytics event through logShareEvent with the channel and whether the rider is on a ride, then
 * builds and starts an intent or composer for that channel. Email and SMS replace an empty message
 * through getShareMessageOrFallback, which reads the current account data for the referral code;
 * the tweet path uses its own fixed fallback text, while native and WhatsApp send the message as
 * given. WhatsApp, email and SMS catch launch failures and show a dialog message instead of
 * throwing.
 */
package via.rider.util.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.forter.mobile.fortersdk.models.TrackType;
import com.mparticle.MParticle;
import com.ridewithvia.lou.saintlouis.R;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.HashMap;

import via.rider.account.data_manager.AccountManager;
import via.rider.activities.BaseViaRiderActivity;
import via.rider.frontend.entity.sharing.ShareContent;
import via.rider.frontend.response.GetAccountResponse;
import via.rider.infra.analytics.AnalyticsLogger;
import via.rider.util.AppInstallChecker;
import via.rider.util.DialogUtils;
import via.rider.util.EmailIntentUtils;
import via.rider.util.ShareTracker;

public abstract class ShareOption {

    /**
     * Set once by the constructor and read by every subclass's share method; the class does not
     * check it for null, so a null value would fail on the first getter call inside share.
     */
    final ShareContent shareData;

    public ShareOption(ShareContent shareData) {
        this.shareData = shareData;
    }

    /**
     * The four getters below return fixed constants in every subclass; only share does work.
     */
    public abstract int getViewId();

    public abstract String getName();

    @DrawableRes
    public abstract int getIconRes();

    @StringRes
    public abstract int getTitleRes();

    /**
     * Implementations log the share before launching anything, so the event is recorded even when
     * the launch then fails.
     */
    public abstract void share(BaseViaRiderActivity activity, boolean riderIsOnRide);

    /**
     * Sends one custom "InitiateReferral" social event whose properties are the channel and a Y/N
     * ride flag, then a SHARE tracking event; for example shareType "sms" with riderIsOnRide true
     * gives {channel=sms, during_ride=Y}. Being final, no subclass can change this logging.
     */
    final void logShareEvent(BaseViaRiderActivity activity, String shareType, boolean riderIsOnRide) {
        HashMap<String, String> info = new HashMap<>();
        info.put("channel", shareType);
        info.put("during_ride", riderIsOnRide ? "Y" : "N");
        AnalyticsLogger.logCustomProperty("InitiateReferral", MParticle.EventType.Social, info);

        ShareTracker.trackEvent(TrackType.SHARE, "COPY_REFERRAL_CODE");
    }

    // Falls back to a default text carrying the rider's referral code when no message is given
    final String getShareMessageOrFallback(BaseViaRiderActivity activity, String shareMessage) {
        // Null and empty messages both take the fallback path, since TextUtils.isEmpty covers
        // both.
        if (TextUtils.isEmpty(shareMessage)) {
            // The account data may not be loaded yet, so a null response or rider account leaves
            // the code as "" and the fallback text is still formatted, just without a code.
            GetAccountResponse data = AccountManager.get().getData().getValue();
            String referralCode = "";
            if (data != null && data.getRiderAccount() != null) {
                referralCode = data.getRiderAccount().getReferralCode();
            }
            // The referral code fills the format placeholder of the localized fallback body.
            return String.format(activity.getResources().getString(R.string.refer_friend_fallback_body), referralCode);
        }
        return shareMessage;
    }

    public static class NativeShareOption extends ShareOption {

        public NativeShareOption(ShareContent shareData) {
            super(shareData);
        }

        @Override
        public int getViewId() {
            return R.id.ivShareGeneral;
        }

        @Override
        public String getName() {
            return "Native";
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_share_general;
        }

        @Override
        public int getTitleRes() {
            return R.string.talkback_share_via_system_options;
        }

        @Override
        public void share(BaseViaRiderActivity activity, boolean riderIsOnRide) {
            logShareEvent(activity, "general", riderIsOnRide);
            // The message goes to the shared helper unchanged, with no fallback applied.
            EmailIntentUtils.shareText(activity, shareData.getShareMessage());
        }
    }

    public static class WhatsappShareOption extends ShareOption {

        public WhatsappShareOption(ShareContent shareData) {
            super(shareData);
        }

        @Override
        public int getViewId() {
            return R.id.ivShareWhatsapp;
        }

        @Override
        public String getName() {
            return "Whatsapp";
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_share_whatapp;
        }

        @Override
        public int getTitleRes() {
            return R.string.talkback_share_via_whatsapp;
        }

        @Override
        public void share(BaseViaRiderActivity activity, boolean riderIsOnRide) {
            logShareEvent(activity, "whatsapp", riderIsOnRide);

            // When the app's package is not installed no intent is built and the same dialog as a
            // missing handler is shown.
            if (AppInstallChecker.isAppInstalled(activity, "com.whatsapp")) {
                try {
                    String shareMessage = shareData.getShareMessage();

                    Intent waIntent = new Intent(Intent.ACTION_SEND);
                    waIntent.setType("text/plain");
                    // Setting the package restricts the send intent to that one app instead of
                    // offering a chooser.
                    waIntent.setPackage("com.whatsapp");
                    waIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    activity.startActivity(waIntent);
                } catch (ActivityNotFoundException e) {
                    DialogUtils.showMessage(activity, activity.getString(R.string.whatsapp_sharing_exception));
                } catch (Exception e) {
                    DialogUtils.showMessage(activity, activity.getString(R.string.general_sharing_exception));
                }
            } else {
                DialogUtils.showMessage(activity, activity.getString(R.string.whatsapp_sharing_exception));
            }
        }
    }

    public static class TwitterShareOption extends ShareOption {

        public TwitterShareOption(ShareContent shareData) {
            super(shareData);
        }

        @Override
        public int getViewId() {
            return R.id.ivShareTwitter;
        }

        @Override
        public String getName() {
            return "Twitter";
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_share_twitter;
        }

        @Override
        public int getTitleRes() {
            return R.string.talkback_share_via_twitter;
        }

        @Override
        public void share(BaseViaRiderActivity activity, boolean riderIsOnRide) {
            logShareEvent(activity, "twitter", riderIsOnRide);

            // No exceptions are caught here, so a failure inside the composer reaches the caller.
            new TweetComposer.Builder(activity)
                    .text(buildShareText(activity))
                    .show();
        }

        /**
         * Null or empty share messages become the fixed tweet text resource; any other message is
         * used verbatim.
         */
        private String buildShareText(Context context) {
            String shareMessage = shareData.getShareMessage();
            if (TextUtils.isEmpty(shareMessage)) {
                return context.getResources().getString(R.string.twitter_share_text);
            } else {
                return shareMessage;
            }
        }
    }

    public static class EmailShareOption extends ShareOption {

        public EmailShareOption(ShareContent shareData) {
            super(shareData);
        }

        @Override
        public int getViewId() {
            return R.id.ivShareEmail;
        }

        @Override
        public String getName() {
            return "Email";
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_share_email;
        }

        @Override
        public int getTitleRes() {
            return R.string.talkback_share_via_email;
        }

        @Override
        public void share(BaseViaRiderActivity activity, boolean riderIsOnRide) {
            logShareEvent(activity, "email", riderIsOnRide);

            // The body falls back to the referral text when empty, but the subject below is
            // replaced only when null, so an empty subject is sent as is.
            String emailBody = getShareMessageOrFallback(activity, shareData.getEmailBody());
            String subject = shareData.getEmailSubject();
            if (subject == null) {
                subject = activity.getResources().getString(R.string.refer_friend_fallback_subject);
            }

            try {
                // SENDTO with the "mailto:" data set below limits resolution to handlers of mail
                // links, so the body and subject reach a mail composer rather than a general share
                // target.
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                email.putExtra(Intent.EXTRA_TEXT, emailBody);
                email.setData(Uri.parse("mailto:"));
                // The composer is started in a new task, separate from the rider app's task.
                email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                activity.startActivity(email);
            } catch (ActivityNotFoundException e) {
                DialogUtils.showMessage(activity, activity.getString(R.string.error_no_sendmail_activity));
            } catch (Exception e) {
                DialogUtils.showMessage(activity, activity.getString(R.string.general_sharing_exception));
            }
        }
    }

    public static class SmsShareOption extends ShareOption {

        public SmsShareOption(ShareContent shareData) {
            super(shareData);
        }

        @Override
        public int getViewId() {
            return R.id.ivShareSMS;
        }

        @Override
        public String getName() {
            return "SMS";
        }

        @Override
        public int getIconRes() {
            return R.drawable.ic_share_text;
        }

        @Override
        public int getTitleRes() {
            return R.string.talkback_share_via_sms;
        }

        @Override
        public void share(BaseViaRiderActivity activity, boolean riderIsOnRide) {
            logShareEvent(activity, "sms", riderIsOnRide);

            try {
                // A "smsto:" URI with no recipient opens a message composer where the rider picks
                // the contact.
                Intent sendSmsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                // The text travels in the "sms_body" extra, after the same referral fallback as
                // email.
                sendSmsIntent.putExtra("sms_body", getShareMessageOrFallback(activity, shareData.getShareMessage()));
                sendSmsIntent.putExtra("compose_mode", true);
                activity.startActivity(sendSmsIntent);
            } catch (ActivityNotFoundException e) {
                DialogUtils.showMessage(activity, activity.getString(R.string.error_no_sendsms_activity));
            } catch (Exception e) {
                DialogUtils.showMessage(activity, activity.getString(R.string.general_sharing_exception));
            }
        }
    }
}
