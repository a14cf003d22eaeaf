package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AdMob's interstitial (an ad service, not rebuilt). show() of a loaded ad opens it
 * and closes it again, as a viewer who watches it all; the ad is then no longer loaded.
 */
public class InterstitialAd {
    private final Handler m_Main = new Handler(Looper.getMainLooper());
    private String m_UnitId = "";
    private AdListener m_Listener = new AdListener() { };
    private boolean m_Loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String unitId) {
        m_UnitId = unitId;
    }

    public void setAdListener(AdListener listener) {
        m_Listener = listener;
    }

    public boolean isLoaded() {
        return m_Loaded;
    }

    public void loadAd(AdRequest request) {
        m_Main.post(new Runnable() {
            public void run() {
                if (m_UnitId == null || m_UnitId.isEmpty()) {
                    m_Listener.onAdFailedToLoad(3);
                } else {
                    m_Loaded = true;
                    m_Listener.onAdLoaded();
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
                m_Listener.onAdOpened();
                m_Listener.onAdClosed();
            }
        });
    }
}
