/*
 * Starts the Mobile Ads SDK with the app ID given at construction the first time any instance of
 * this class or a subclass sees its activity created; the static flag makes every later plugin
 * skip that step.
 */
package com.alsano.admob;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.google.android.gms.ads.MobileAds;

public class ADMobBasePlugin extends BasePlugin
{
    
    private String m_admobAppID;
    private static boolean m_IsInitialized = false; // shared by all AdMob plugins, initialize only once
    
    public ADMobBasePlugin(String admob_appid)
    {
        m_admobAppID = admob_appid;
    }
    
    @Override
    public void OnActivityCreate(BaseActivity _activity)
    {
        if(!m_IsInitialized)
        {
            MobileAds.initialize(_activity, m_admobAppID);
            m_IsInitialized = true;
        }
        
    }
    
}
