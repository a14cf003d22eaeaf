/*
 * Connects the Unity Ads SDK to the native host. The constructor registers the show command,
 * OnActivityCreate initializes the SDK with the game ID and this object as listener, and OnCommand
 * sends that command to showAD. Results reach the host only through NativeBridge.PluginNotify:
 * success when an ad finishes completed, cancel for any other finish state, and failed when the
 * placement isn't ready or the SDK reports an error. The activity lifecycle hooks do nothing.
 */
package com.sydatro.unity_ads;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityADsPlugin extends BasePlugin implements IUnityAdsListener
{
    private  static final String AD_SHOW_COMMAND    = "unity_ads_show";
    private static final String AD_SUCCESS_NOTIFY   = "unity_ads_success";
    private static final String AD_CANCEL_NOTIFY    = "unity_ads_cancel";
    private static final String AD_FAILED_NOTIFY    = "unity_ads_failed";

    /**
     * Set once by the constructor and passed to UnityAds.initialize when the activity is created.
     */
    private String m_GameID;

    public UnityADsPlugin( String gameID)
    {
        m_GameID = gameID;
        registerCommand(AD_SHOW_COMMAND);
    }

    @Override
    public void OnActivityCreate( BaseActivity activity)
    {
        if (DEBUG_MODE)
            NativeBridge.LogMessage("UnityADsPlugin preparing with ID:"+m_GameID);
        UnityAds.initialize(activity, m_GameID, this);
    }

    @Override
    public boolean OnCommand(BaseActivity activity, String command, String parameter, int requestCode)
    {
        // The command parameter is used as the placement name; returning false tells the caller
        // the command was not handled here.
        if (command.equals(AD_SHOW_COMMAND))
        {
            showAD(activity,parameter);
            return true;
        }
        return false;
    }

    private void showAD(BaseActivity activity,String rewardPlacementName)
    {
        // If the placement is not ready, the host gets a failed notification at once, because the
        // SDK will not send any callback for this request.
        if (UnityAds.isReady(rewardPlacementName))
            UnityAds.show( activity, rewardPlacementName);
        else
        {
            NativeBridge.PluginNotify(AD_FAILED_NOTIFY,"",0);
        }
    }

    //region life cycle
    @Override
    public void OnActivityResume(BaseActivity activity)
    {

    }

    @Override
    public void OnActivityPause(BaseActivity activity)
    {

    }

    @Override
    public void OnActivityStart(BaseActivity activity)
    {

    }

    @Override
    public void OnActivityStop(BaseActivity activity)
    {

    }

    @Override
    public void OnActivityDestroy(BaseActivity activity)
    {

    }

    @Override
    public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
    {

    }
    //endregion

    //region unity ads call backs
    @Override
    public void onUnityAdsReady(String placementId)
    {
        if (DEBUG_MODE)
            NativeBridge.LogMessage("UnityADsPlugin::onUnityAdsReady("+placementId+")");
    }

    @Override
    public void onUnityAdsStart(String placementId)
    {
        if (DEBUG_MODE)
            NativeBridge.LogMessage("UnityADsPlugin::onUnityAdsStart("+placementId+")");
    }

    @Override
    public void onUnityAdsFinish(String placementId,UnityAds.FinishState finishState)
    {
        if (DEBUG_MODE)
            NativeBridge.LogMessage("UnityADsPlugin::onUnityAdsFinish("+placementId+","+finishState+")");
        // Every other finish state, such as a skipped ad, is reported as cancel, so only a fully
        // watched ad counts as success.
        if (finishState == UnityAds.FinishState.COMPLETED)
            NativeBridge.PluginNotify(AD_SUCCESS_NOTIFY,"",0);
        else
            NativeBridge.PluginNotify(AD_CANCEL_NOTIFY, "", 0);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError,String message)
    {
        if (DEBUG_MODE)
            NativeBridge.LogMessage("UnityADsPlugin::onUnityAdsError("+unityAdsError+","+message+")");
        // The payload is empty and the code is zero, the same as the not-ready path in showAD, so
        // the host cannot tell the two failures apart.
        NativeBridge.PluginNotify(AD_FAILED_NOTIFY,"",0);
    }

    //endregion
}
