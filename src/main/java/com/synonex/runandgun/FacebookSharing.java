package com.synonex.runandgun;

import android.app.Activity;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Shares the game's store page through Facebook's share dialog, quoting the given text.
 */
public class FacebookSharing {
    public static void shareViaDialog(Activity activity, String text) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()))
                .setQuote(text)
                .build();
        new ShareDialog(activity).show(content);
    }
}
