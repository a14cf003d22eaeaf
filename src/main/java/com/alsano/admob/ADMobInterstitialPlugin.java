/*
 * Exposes one interstitial ad unit to the native side through two registered commands: prepare
 * requests an ad, and show displays it if one has loaded. The ad object is created in
 * OnActivityCreate, which must run before either command. When the user closes an ad, the native
 * side is notified and the next ad is requested at once, so one prepare keeps an ad in stock.
 */
package com.alsano.admob;

import com.alsano.BaseActivity;
import com.alsano.NativeBridge;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ADMobInterstitialPlugin extends ADMobBasePlugin
{

    private static final String INTERSTITIAL_PREPARE_COMMAND = "interstitial_prepare";
    private static final String INTERSTITIAL_SHOW_COMMAND = "interstitial_show";
    private static final String INTERSTITIAL_CLOSE_NOTIFY = "interstitial_closed";

    private String m_admobID;
    private InterstitialAd m_adInterstitial;

    /**
     * Class for handling results from interstitial events
     */
    private class Listener extends AdListener
    {
        @Override
        public void onAdClosed()
        {
            // The close notice carries an empty string and 0 because there is no result value; the
            // reload after it keeps an ad ready for the next show without another prepare command.
            NativeBridge.PluginNotify(INTERSTITIAL_CLOSE_NOTIFY, "", 0);
            if(DEBUG_MODE)
                NativeBridge.LogMessage("ADMobInterstitialPlugin::onAdClosed( )");
            
            requestInterstitial();
        }
    }

    /**
     * Both commands are registered here so that OnCommand receives them; the app ID goes to the
     * shared one-time SDK start-up in the base class.
     */
    public ADMobInterstitialPlugin( String admob_appid , String admob_adunitid)
    {
        super(admob_appid);
        m_admobID = admob_adunitid;
        registerCommand(INTERSTITIAL_PREPARE_COMMAND);
        registerCommand(INTERSTITIAL_SHOW_COMMAND);
    }
    
    @Override
    public void OnActivityCreate(BaseActivity _activity)
    {
        super.OnActivityCreate(_activity);
        if(DEBUG_MODE)
            NativeBridge.LogMessage("ADMobInterstitialPlugin preparing with id:" + m_admobID);

        // The ad is tied to the activity passed at creation, and no ad is requested here: the
        // native side must send the prepare command first.
        m_adInterstitial = new InterstitialAd(_activity);
        m_adInterstitial.setAdUnitId(m_admobID);
        
        m_adInterstitial.setAdListener(new Listener());
    }

    @Override
    public boolean OnCommand(BaseActivity _activity, String _command, String _sparam, int _iparam)
    {
        // Returns true for this plugin's own two commands and false for any other command string.
        if (_command.equals(INTERSTITIAL_PREPARE_COMMAND))
        {
            requestInterstitial();
            return true;
        }
        else if (_command.equals(INTERSTITIAL_SHOW_COMMAND))
        {
            showInterstitial();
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

    @Override
    public void OnActivityWindowFocusChanged(BaseActivity _activity, boolean hasFocus)
    {
    }
    
    private void showInterstitial()
    {
        if(DEBUG_MODE)
        NativeBridge.LogMessage("ADMobInterstitialPlugin::showInterstitial( )");

        // If nothing has loaded yet, nothing is shown and no notification is sent, so the native
        // side gets no close event for that show request.
        if( m_adInterstitial.isLoaded() )
            m_adInterstitial.show();


    }
    
    
    private void requestInterstitial()
    {
        if(DEBUG_MODE)
            NativeBridge.LogMessage("ADMobInterstitialPlugin::requestInterstitial( )");

        AdRequest.Builder builder = new AdRequest.Builder();
        
        // Devices added here receive test ads instead of live ones; all other devices get normal
        // ads.
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB"); // phone
        builder.addTestDevice("373A3BBDCEC57DE05592D0434CB659FF"); // tablet
        builder.addTestDevice("785C00BD7F2CA552063D2C84D05F8475"); // tablet2
        
        m_adInterstitial.loadAd(builder.build());

    }

}
