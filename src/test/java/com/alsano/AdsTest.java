/*
 * Checks the ad plugins under Robolectric by sending commands and asserting on the notifications
 * they send back. Interstitial and rewarded AdMob ads are shown, closed and reloaded. A failed
 * rewarded preload is simulated by swapping in an ad that never loaded. Unity Ads success, skip
 * and error paths are driven through the plugin's callbacks, and a final test counts MobileAds
 * initialization logs for a fresh activity.
 */
package com.alsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsano.admob.ADMobBasePlugin;
import com.alsano.admob.ADMobInterstitialPlugin;
import com.alsano.admob.ADMobRewardedAdPlugin;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.sydatro.unity_ads.UnityADsPlugin;
import com.synonex.runandgun.GameActivity;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

public class AdsTest extends GameTest {
    @Test
    public void interstitialShowsOnlyWhenLoadedAndReloadsAfterClosing() throws Exception {
        // Showing before any prepare must not report a close.
        command("interstitial_show", "", 0);
        assertFalse(notified("interstitial_closed", "", 0));
        command("interstitial_prepare", "", 0);
        command("interstitial_show", "", 0);
        assertTrue(notified("interstitial_closed", "", 0));
        // After closing, the plugin has a loaded ad ready for the next show.
        assertTrue(((InterstitialAd) field(plugin(ADMobInterstitialPlugin.class), "m_adInterstitial")).isLoaded());
    }

    @Test
    public void rewardedAdRewardsCancelsAndFails() throws Exception {
        ADMobRewardedAdPlugin rewarded = plugin(ADMobRewardedAdPlugin.class);
        command("admob_rewarded_ad_show", "", 0);
        // A show without an explicit prepare still succeeds, with reward "reward" and amount 1.
        assertTrue(notified("admob_rewarded_ad_success", "reward", 1));
        assertTrue(((RewardedVideoAd) field(rewarded, "m_Ad")).isLoaded());
        // Opening and closing with no reward in between is reported as a cancel.
        rewarded.onRewardedVideoAdOpened();
        rewarded.onRewardedVideoAdClosed();
        assertTrue(notified("admob_rewarded_ad_cancel", "", 0));

        // A fresh ad instance that never loaded is put in the plugin's m_Ad, so the next show
        // finds nothing loaded.
        RewardedVideoAd failedPreload = MobileAds.getRewardedVideoAdInstance(game);
        failedPreload.setRewardedVideoAdListener(rewarded);
        Field ad = ADMobRewardedAdPlugin.class.getDeclaredField("m_Ad");
        ad.setAccessible(true);
        ad.set(rewarded, failedPreload);
        // Clearing first lets the exact list check below prove that the failure is the only
        // notification.
        calls.clear();
        command("admob_rewarded_ad_show", "", 0);
        assertEquals(Arrays.asList(notify("admob_rewarded_ad_failed", "", 0)), calls);
        // A show after the failure succeeds again.
        command("admob_rewarded_ad_show", "", 0);
        assertTrue(notified("admob_rewarded_ad_success", "reward", 1));
    }

    @Test
    public void unityAdsSucceedCancelAndFail() throws Exception {
        command("unity_ads_show", "rewardedVideo", 0);
        assertTrue(notified("unity_ads_success", "", 0));
        UnityADsPlugin unity = plugin(UnityADsPlugin.class);
        unity.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        assertTrue(notified("unity_ads_cancel", "", 0));
        // An empty placement id fails the show.
        command("unity_ads_show", "", 0);
        assertTrue(notified("unity_ads_failed", "", 0));
        calls.clear();
        unity.onUnityAdsError(UnityAds.UnityAdsError.INITIALIZE_FAILED, "rewardedVideo");
        assertTrue(notified("unity_ads_failed", "", 0));
    }

    @Test
    public void mobileAdsIsInitializedOnce() throws Exception {
        Field initialized = ADMobBasePlugin.class.getDeclaredField("m_IsInitialized");
        initialized.setAccessible(true);
        // Resetting the static flag lets the new activity initialize again. Its two AdMob plugins
        // must still produce only one MobileAds log.
        initialized.set(null, false);
        ShadowLog.clear();
        Robolectric.setupActivity(GameActivity.class);
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").size());
    }
}
