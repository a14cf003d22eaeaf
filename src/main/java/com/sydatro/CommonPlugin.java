/*
 * Turns two named string commands into Android intents: sharing plain text through an app chooser,
 * or opening a link with a view intent. The constructor registers both names with the base plugin,
 * and OnCommand matches an incoming name and passes its parameter to a private helper. Each helper
 * logs any exception instead of throwing it. Of the lifecycle hooks, only creation does anything,
 * logging in debug mode.
 */
package com.sydatro;

import android.content.Intent;
import android.net.Uri;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;

public class CommonPlugin extends BasePlugin {
    private static final String SHARE_TEXT_COMMAND = "share_text";
    private static final String OPEN_LINK_COMMAND = "open_link";

    public CommonPlugin() {
        registerCommand(SHARE_TEXT_COMMAND);
        registerCommand(OPEN_LINK_COMMAND);
    }

    public void OnActivityCreate(BaseActivity activity) {
        if (DEBUG_MODE) {
            NativeBridge.LogMessage("SharingPlugin prepared");
        }
    }

    public void OnActivityStart(BaseActivity activity) {

    }

    public void OnActivityStop(BaseActivity activity) {
    }

    public void OnActivityPause(BaseActivity activity) {
    }

    public void OnActivityResume(BaseActivity activity) {
    }

    public void OnActivityDestroy(BaseActivity activity) {
    }

    public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus) {

    }

    /**
     * Returns true as soon as a name matches, even if the helper then fails and only logs. False
     * means the name is neither command.
     */
    public boolean OnCommand(BaseActivity activity, String cmd, String param, int requestId) {
        if (cmd.equals(SHARE_TEXT_COMMAND)) {
            doShareText(activity, param);
            return true;
        } else if (cmd.equals(OPEN_LINK_COMMAND)) {
            doOpenLink(activity, param);
            return true;
        }
        return false;
    }

    /**
     * Subject and chooser title are fixed strings, so only the message text varies.
     */
    private void doShareText(BaseActivity activity, String shareMessage) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Text");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            activity.startActivity(Intent.createChooser(sharingIntent, "Share Message"));
        } catch (Exception e) {
            NativeBridge.LogError("doShareText failed, error=" + e);
        }
    }

    /**
     * A link that no app can open throws from startActivity, such as ActivityNotFoundException,
     * and is logged here.
     */
    private void doOpenLink(BaseActivity activity, String url) {
        try {
            Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(activityIntent);
        } catch (Exception e) {
            NativeBridge.LogError("doOpenLink failed, error=" + e);
        }
    }
}
