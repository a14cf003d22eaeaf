/*
 * Starts the real GameActivity and checks that a sample of plugin commands is supported, that the
 * RenderView is the first child of the content view's first child, and that the window keeps the
 * screen on.
 */
package com.synonex.runandgun;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.alsano.RenderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startRegistersEveryPluginAndShowsTheRenderView() {
        GameActivity game = Robolectric.setupActivity(GameActivity.class);
        for (String command : new String[] { "accelerometer_start", "share_text", "start_music", "notification_schedule",
                "http_reader_read", "interstitial_show", "admob_rewarded_ad_show", "analytics_track_page",
                "game_service_check_signin", "cloud_save_data", "billing_request_prices", "unity_ads_show",
                "facebook_check_login" }) {
            assertTrue(command, game.isCommandSupported(command));
        }
        ViewGroup main = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(main.getChildAt(0) instanceof RenderView);
        // Other window flags may be set too, so only the keep-screen-on bit is masked out and
        // tested.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
