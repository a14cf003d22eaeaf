/*
 * Shows rewarded video ads for one ad unit on command and reports the outcome to the native side
 * as one of three notifications. Creation gets the SDK's rewarded video instance, registers this
 * object as its listener and starts the first load. A show resets the reward state, onRewarded
 * records the granted item, and onRewardedVideoAdClosed turns that into a success carrying the
 * reward type and amount, or a cancel, before loading the next ad. A show with nothing loaded, or
 * any load error, sends the failure notice.
 */
package com.alsano.admob;

import com.alsano.BaseActivity;
import com.alsano.NativeBridge;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class ADMobRewardedAdPlugin extends ADMobBasePlugin implements RewardedVideoAdListener
{

    // messages from/to this plugin
    private static final String AD_SHOW_COMMAND = "admob_rewarded_ad_show";
    private static final String AD_CANCEL_NOTIFY = "admob_rewarded_ad_cancel";
    private static final String AD_SUCCESS_NOTIFY = "admob_rewarded_ad_success";
    private static final String AD_FAILED_NOTIFY = "admob_rewarded_ad_failed";

    private String m_UnitID;
    private RewardedVideoAd m_Ad;
    /**
     * Set only by onRewarded and cleared on each show and each load, so a close reports success
     * only for a reward earned during the ad just shown.
     */
    private boolean m_Rewarded = false;
    private RewardItem m_RewardItem;

    public ADMobRewardedAdPlugin(String _appid, String _unitid)
    {
        super(_appid);
        m_UnitID = _unitid;
        registerCommand(AD_SHOW_COMMAND);
    }

    @Override
    public void OnActivityCreate(BaseActivity _activity)
    {
        super.OnActivityCreate(_activity);

        if (DEBUG_MODE)
        {
            NativeBridge.LogMessage("ADMobRewardedAdPlugin preparing with ID:" + m_UnitID);
        }

        m_Ad = MobileAds.getRewardedVideoAdInstance(_activity);
    
        m_Ad.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();
    }

    private boolean showRewardedVideo()
    {
        // For example, a show sent while the ad is still loading sends the failure notice and
        // returns false; OnCommand ignores that result and still reports the command as handled.
        if (m_Ad.isLoaded())
        {
            m_Rewarded = false;
            m_RewardItem = null;
            m_Ad.show();
            return true;
        }
        else
        {
            NativeBridge.PluginNotify(AD_FAILED_NOTIFY, "", 0);
            // A failed preload is tried again here, so a later show can succeed.
            loadRewardedVideoAd();
        }
        return false;
    }

    @Override
    public void onRewardedVideoAdLoaded()
    {
    }

    @Override
    public void onRewardedVideoAdOpened()
    {
    }

    @Override
    public void onRewardedVideoStarted()
    {
    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        // The flag and the item must both be set; a close with no prior onRewarded sends the
        // cancel notice with an empty type and 0.
        if( m_Rewarded && m_RewardItem != null )
            NativeBridge.PluginNotify(AD_SUCCESS_NOTIFY, m_RewardItem.getType() , m_RewardItem.getAmount() );
        else
            NativeBridge.PluginNotify(AD_CANCEL_NOTIFY, "", 0);
        
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem item)
    {
        m_RewardItem = item;
        m_Rewarded = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        // Load errors send the same failure notice as a show with nothing loaded; the error code
        // is not passed on and no retry starts here, so the next show attempt triggers the reload.
        NativeBridge.PluginNotify(AD_FAILED_NOTIFY, "", 0);
    }

    @Override
    public void onRewardedVideoCompleted()
    {
    }

    private void loadRewardedVideoAd()
    {
        // The request is skipped when an ad is already loaded, so repeated calls from show and
        // close do not replace an ad that is ready.
        if (!m_Ad.isLoaded())
        {
            m_Ad.loadAd(m_UnitID, new AdRequest.Builder().build());
            m_Rewarded = false;
        }
    }

    @Override
    public boolean OnCommand(BaseActivity _activity, String _command, String _sparam, int _iparam)
    {

        if (_command.equals(AD_SHOW_COMMAND))
        {
            showRewardedVideo();
            return true;
        }
        return false;

    }

    @Override
    public void OnActivityPause(BaseActivity _activity)
    {
    }

    @Override
    public void OnActivityResume(BaseActivity _activity)
    {
    }

    @Override
    public void OnActivityDestroy(BaseActivity _activity)
    {
    }

    @Override
    public void OnActivityStop(BaseActivity _activity)
    {
    }

    @Override
    public void OnActivityStart(BaseActivity _activity)
    {
    }

}
