/*
 * Sets up the game's launcher activity by registering, after the base plugins, the music,
 * notification, HTTP, AdMob, analytics, game-services, billing, Unity Ads and Facebook plugins.
 * The constants hold the ad, analytics and Unity identifiers passed to those plugins. Facebook's
 * SDK is initialized right before its plugin is built.
 */
package com.synonex.runandgun;

import com.alsano.BaseActivity;
import com.alsano.MusicPlayerPlugin;
import com.alsano.NotificationPlugin;
import com.alsano.admob.ADMobInterstitialPlugin;
import com.alsano.admob.ADMobRewardedAdPlugin;
import com.alsano.analytics.AnalyticsPlugin;
import com.alsano.game_services.GameServicesPlugin;
import com.alsano.http.HTTPReader;
import com.facebook.FacebookSdk;
import com.sydatro.billing.BillingPlugin;
import com.sydatro.unity_ads.UnityADsPlugin;

/**
 * The launcher activity: the base plugins, then every other plugin of the game.
 */
public class GameActivity extends BaseActivity {
    /**
     * This app ID is passed to both the interstitial and the rewarded AdMob plugins.
     */
    private static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    private static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    private static final String ADMOB_REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    private static final String ANALYTICS_TRACKING_ID = "UA-00000000-1";
    private static final String UNITY_GAME_ID = "0000000";

    @Override
    protected void initPlugins() {
        // The base activity's plugins are registered before any game plugin.
        super.initPlugins();
        registerPlugin(new MusicPlayerPlugin());
        registerPlugin(new NotificationPlugin(R.drawable.ic_notification, R.string.app_name));
        registerPlugin(new HTTPReader());
        registerPlugin(new ADMobInterstitialPlugin(ADMOB_APP_ID, ADMOB_INTERSTITIAL_UNIT_ID));
        registerPlugin(new ADMobRewardedAdPlugin(ADMOB_APP_ID, ADMOB_REWARDED_UNIT_ID));
        registerPlugin(new AnalyticsPlugin(ANALYTICS_TRACKING_ID));
        registerPlugin(new GameServicesPlugin(true));
        registerPlugin(new BillingPlugin());
        registerPlugin(new UnityADsPlugin(UNITY_GAME_ID));
        // FacebookPlugin's callback manager and token tracker need the SDK initialized.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Registered last, after sdkInitialize has run.
        registerPlugin(new FacebookPlugin());
    }
}
