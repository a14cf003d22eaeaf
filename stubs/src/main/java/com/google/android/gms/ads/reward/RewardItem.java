package com.google.android.gms.ads.reward;

/** Stand-in for AdMob's reward (an ad service, not rebuilt). */
public interface RewardItem {
    String getType();

    int getAmount();
}
