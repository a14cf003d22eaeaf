package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Unity Ads (an ad service, not rebuilt). After initialize with a game id, every
 * named placement is ready, and show() plays it to the end; callbacks come on the main thread.
 */
public class UnityAds {
    public enum FinishState { SKIPPED, COMPLETED }

    public enum UnityAdsError { INITIALIZE_FAILED }

    private static final Handler s_Main = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener s_Listener;
    private static boolean s_Initialized;

    public static void initialize(Activity activity, final String gameId, final IUnityAdsListener listener) {
        s_Listener = listener;
        s_Initialized = gameId != null && !gameId.isEmpty();
        if (!s_Initialized) {
            s_Main.post(new Runnable() {
                public void run() {
                    listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "empty game id");
                }
            });
        }
    }

    public static boolean isReady(String placementId) {
        return s_Initialized && placementId != null && !placementId.isEmpty();
    }

    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            return;
        }
        s_Main.post(new Runnable() {
            public void run() {
                s_Listener.onUnityAdsStart(placementId);
                s_Listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
