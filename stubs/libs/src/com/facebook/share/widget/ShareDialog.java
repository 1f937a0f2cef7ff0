// Stand-in for the Facebook SDK's ShareDialog (com.facebook:facebook-share). Sharing needs the
// Facebook app or a Facebook session, neither of which is here: canShow answers false.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return false;
    }

    public void show(ShareLinkContent content) {
    }
}
