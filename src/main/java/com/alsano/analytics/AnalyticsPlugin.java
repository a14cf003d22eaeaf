/*
 * Forwards screen views and events from the native side to a Google Analytics tracker. The tracker
 * is built in OnActivityCreate from the tracking ID, with advertising ID collection turned on; if
 * building it fails, it stays null. Each command takes its data in the string parameter: a screen
 * name for pages, a JSON object for events. Every send runs inside a catch-all handler, so bad
 * JSON, missing fields or a missing tracker are logged as errors and return false rather than
 * throwing to the caller.
 */
package com.alsano.analytics;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AnalyticsPlugin extends BasePlugin
{

    private static final String TRACK_PAGE_COMMAND = "analytics_track_page";
    private static final String TRACK_EVENT_COMMAND = "analytics_track_event";
    
    private String m_TrackingID;
    private Tracker m_Tracker;

    public AnalyticsPlugin(String _trackingid)
    {
        m_TrackingID = _trackingid;
        registerCommand(TRACK_PAGE_COMMAND);
        registerCommand(TRACK_EVENT_COMMAND);
    }

    @Override
    public void OnActivityCreate(BaseActivity activity)
    {
        if (DEBUG_MODE)
            NativeBridge.LogMessage("AnalyticsPlugin preparing with id:" + m_TrackingID);
        try
        {
            // If an exception is thrown here, m_Tracker stays null; later sends then throw inside
            // the try blocks of trackPage and trackEvent and are logged there.
            m_Tracker = GoogleAnalytics.getInstance(activity).newTracker(m_TrackingID);
            m_Tracker.enableAdvertisingIdCollection(true);
        }
        catch (Exception e)
        {
            NativeBridge.LogError("Analytics tracker creation failed, error=" + e);
            m_Tracker = null;
        }
    }

    @Override
    public void OnActivityDestroy(BaseActivity activity)
    {
    }

    @Override
    public void OnActivityPause(BaseActivity activity)
    {
    }

    @Override
    public void OnActivityStop(BaseActivity activity)
    {
    }

    @Override
    public void OnActivityStart(BaseActivity activity)
    {
    }

    @Override
    public void OnActivityResume(BaseActivity activity)
    {
    }

    @Override
    public boolean OnCommand(BaseActivity activity, String _command, String _sparam, int _iparam)
    {
        // Returns true for both of this plugin's commands even when the send fails, because the
        // boolean results of trackPage and trackEvent are dropped.
        if (_command.equals(TRACK_PAGE_COMMAND))
        {
            trackPage(_sparam);
            return true;
        }
        else if (_command.equals(TRACK_EVENT_COMMAND))
        {
            trackEvent(_sparam);
            return true;
        }
        return false;
    }

    @Override
    public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
    {
    }

    /*
     * "{ \"category\":\"gameActions\"," " \"action\":\"shoot\","
     * " \"label\":\"pistol\"," // optional " \"value\":5 }" // optional
     */

    private  boolean doTrackEvent( String param ) throws JSONException
    {
        // The parameter must be a JSON object: a JSON array or a bare value makes this cast throw,
        // and trackEvent catches that.
        JSONObject root = (JSONObject) new JSONTokener(param).nextValue();
        
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        
        // category and action are required, since getString throws JSONException if either is
        // missing; label defaults to the empty string and value to 0, so
        // {"category":"gameActions","action":"shoot"} sends label "" and value 0.
        builder.setCategory( root.getString("category"));
        builder.setAction( root.getString("action") );
        builder.setLabel( root.optString("label") );
        builder.setValue( root.optInt("value",0) );
        
        m_Tracker.send(builder.build());
        
        return true;
    }
    
    private boolean trackEvent(String _event_param)
    {
        if (DEBUG_MODE)
            NativeBridge.LogMessage("AnalyticsPlugin::trackEvent( " + _event_param + " )");
        
        try
        {
            return doTrackEvent(_event_param);
        }
        catch (Exception e)
        {
            NativeBridge.LogError("AnalyticsPlugin(" + _event_param + " ) failed, error=" + e);
        }
        return false;
    }

    private boolean doTrackPage(final String _event_param)
    {
        // The screen name stays set on the tracker, so later hits from this tracker also carry it
        // until the next page call changes it.
        m_Tracker.setScreenName(_event_param);
        m_Tracker.send(new HitBuilders.ScreenViewBuilder().build());
        return true;
    }
    
    private boolean trackPage(final String _event_param)
    {
        if (DEBUG_MODE)
            NativeBridge.LogMessage("egAnalytics::trackPage( " + _event_param + " )");

        try
        {
            // A null tracker or an error from the tracker ends up in the catch below and returns
            // false.
            return doTrackPage( _event_param );
        }
        catch (Exception e)
        {
            NativeBridge.LogError("trackPage(" + _event_param + " ) failed, error=" + e);
        }

        return false;
    }

}
