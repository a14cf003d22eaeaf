package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for AdMob's rewarded video (an ad service, not rebuilt). show() of a loaded ad plays
 * it to the end for a viewer who watches it all and earns one "reward"; the ad is then no longer
 * loaded.
 */
public class RewardedVideoAd {
    private final Handler m_Main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener m_Listener;
    private boolean m_Loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        m_Listener = listener;
    }

    public boolean isLoaded() {
        return m_Loaded;
    }

    public void loadAd(final String unitId, AdRequest request) {
        m_Main.post(new Runnable() {
            public void run() {
                if (unitId == null || unitId.isEmpty()) {
                    m_Listener.onRewardedVideoAdFailedToLoad(3);
                } else {
                    m_Loaded = true;
                    m_Listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!m_Loaded) {
            return;
        }
        m_Loaded = false;
        m_Main.post(new Runnable() {
            public void run() {
                m_Listener.onRewardedVideoAdOpened();
                m_Listener.onRewardedVideoStarted();
                m_Listener.onRewarded(new RewardItem() {
                    public String getType() {
                        return "reward";
                    }

                    public int getAmount() {
                        return 1;
                    }
                });
                m_Listener.onRewardedVideoCompleted();
                m_Listener.onRewardedVideoAdClosed();
            }
        });
    }
}
