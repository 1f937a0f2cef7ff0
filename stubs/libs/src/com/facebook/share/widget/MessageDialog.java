// Stand-in for the Facebook SDK's MessageDialog (com.facebook:facebook-share). Sending needs the
// Messenger app, which is not here: canShow answers false.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class MessageDialog {
    private MessageDialog() {
    }

    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return false;
    }

    public static void show(Activity activity, ShareLinkContent content) {
    }
}
