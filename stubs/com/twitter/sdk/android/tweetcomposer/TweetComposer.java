// Stand-in for com.twitter.sdk.android.tweetcomposer.TweetComposer of Twitter's tweet-composer kit,
// which no registry here serves. The builder makes the share intent: Twitter's web "tweet" intent with
// the text, which the Twitter app or a browser opens.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Intent createIntent() {
            Uri uri = new Uri.Builder()
                    .scheme("https")
                    .authority("twitter.com")
                    .path("intent/tweet")
                    .appendQueryParameter("text", text == null ? "" : text)
                    .build();
            return new Intent(Intent.ACTION_VIEW, uri);
        }

        public void show() {
            context.startActivity(createIntent());
        }
    }
}
