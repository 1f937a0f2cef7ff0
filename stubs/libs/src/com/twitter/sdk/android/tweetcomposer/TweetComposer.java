// Stand-in for Twitter Kit's TweetComposer (com.twitter.sdk.android:tweet-composer): hands the tweet
// to whatever app opens a tweet web intent, if one is installed.
package com.twitter.sdk.android.tweetcomposer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {
    public static class Builder {
        private final Context context;
        private URL url;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public void show() {
            Uri.Builder intentUri = Uri.parse("https://twitter.com/intent/tweet").buildUpon();
            if (url != null) {
                intentUri.appendQueryParameter("url", url.toString());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, intentUri.build());
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException noApp) {
                // Nothing here can compose a tweet.
            }
        }
    }
}
