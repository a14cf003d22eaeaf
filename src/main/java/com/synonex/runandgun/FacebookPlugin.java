/*
 * Connects the native side to the Facebook SDK for login, permission requests, profile and friends
 * Graph queries and a share dialog, and reports every outcome back as a named notification through
 * NativeBridge.PluginNotify. The constructor registers the command names. OnCommand sends each one
 * to a handler that starts the work and returns true, while results arrive later as notifications.
 * OnActivityCreate must run first, since it builds the callback manager, the login callback and
 * the token tracker. Dialog results reach that callback only because OnChildActivityResult
 * forwards activity results to the callback manager. Two flags are shared: m_IsLoggedIn tracks the
 * session, and m_RequestingPermissions decides whether a dialog result is reported as a login or a
 * permission outcome.
 */
package com.synonex.runandgun;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Facebook login and related functionalities
 */


public class FacebookPlugin extends BasePlugin {


    /**
     * Command names that OnCommand compares against, each registered in the constructor so the
     * bridge routes it to this plugin.
     */
    private static final String FB_LOGIN_COMMAND              = "facebook_login_request";
    private static final String FB_LOGOUT_COMMAND             = "facebook_logout_request";
    private static final String FB_CHECK_LOGIN                = "facebook_check_login";
    private static final String FB_GET_FRIENDS_DATA           = "facebook_request_friends";
    private static final String FB_GET_SELF_DATA              = "facebook_request_self";
    private static final String FB_INVITE_COMMAND             = "facebook_invite_friends";
    private static final String FB_REQUEST_PERMISSIONS        = "facebook_request_permissions";

    /**
     * Notification names sent back through NativeBridge.PluginNotify; only the self and friends
     * data notifications carry a JSON payload, the rest send an empty string.
     */
    private static final String FB_PERMISSIONS_RESULT_SUCCESS_NOTIFY = "facebook_on_permissions_granted";
    private static final String FB_PERMISSIONS_RESULT_FAIL_NOTIFY    = "facebook_on_permissions_deny";
    private static final String FB_LOGIN_RESULT_SUCCESS_NOTIFY       = "facebook_login_success";
    private static final String FB_LOGIN_RESULT_FAIL_NOTIFY          = "facebook_login_failed";
    private static final String FB_RESULT_LOGIN_CHECK_YES_NOTIFY     = "facebook_check_login_yes";
    private static final String FB_RESULT_LOGIN_CHECK_NO_NOTIFY      = "facebook_check_login_no";
    private static final String FB_RESULT_FRIENDS_DATA_NOTIFY        = "facebook_friends_data";
    private static final String FB_RESULT_FRIENDS_DATA_FAIL_NOTIFY   = "facebook_friends_data_failed";
    private static final String FB_RESULT_FRIENDS_NOPERMISSION       = "facebook_friends_nopermission";
    private static final String FB_RESULT_NO_FRIENDS_PERMISSION      = "facebook_friends_nopermission";
    private static final String FB_RESULT_SELF_DATA_NOTIFY           = "facebook_self_data";
    private static final String FB_RESULT_SELF_DATA_FAIL_NOTIFY      = "facebook_self_data_failed";
    private static final String FB_RESULT_ONLOGOUT_NOTIFY            = "facebook_on_logout";
    private static final String FB_RESULT_NO_COUNTRY_PERMISSION      = "facebook_country_nopermission";

    /**
     * Receives activity results forwarded by OnChildActivityResult and passes them to the login
     * callback; it stays null until OnActivityCreate runs.
     */
    private CallbackManager m_CallbackManager;
    /**
     * Reruns onLoginStateChanged when the SDK's current token changes; tracking is stopped on
     * pause and destroy and restarted on resume.
     */
    private AccessTokenTracker m_TokenTracker;

    /**
     * The plugin's own record of the session; set when a valid token is seen and cleared by
     * FacebookLogout.
     */
    private boolean m_IsLoggedIn = false;
    /**
     * Set by RequestPermissions just before the dialog opens, and cleared by the login callback's
     * success, cancel and error paths and by FacebookLogout.
     */
    private boolean m_RequestingPermissions = false;      // this is used to know if we are requesting permissions


    /**
     * Registers the seven command names that OnCommand handles.
     */
    FacebookPlugin()
    {
        registerCommand(FB_CHECK_LOGIN);
        registerCommand(FB_LOGIN_COMMAND);
        registerCommand(FB_LOGOUT_COMMAND);
        registerCommand(FB_GET_FRIENDS_DATA);
        registerCommand(FB_GET_SELF_DATA);
        registerCommand(FB_INVITE_COMMAND);
        registerCommand(FB_REQUEST_PERMISSIONS);
    }

    @Override
    public void OnActivityCreate(final BaseActivity activity)
    {
        // Creates m_CallbackManager and m_TokenTracker, which the lifecycle and result methods
        // below rely on.
        initFacebookLogin();

        // Restores the flag from a session the SDK kept from an earlier run; a token with no
        // loaded profile leaves it false.
        if(Profile.getCurrentProfile() != null && AccessToken.getCurrentAccessToken() != null)
            m_IsLoggedIn = true;

        if(DEBUG_MODE)
        {
            NativeBridge.LogMessage("FacebookPlugin: Activity Created");
        }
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
        m_TokenTracker.stopTracking();
    }

    @Override
    public void OnActivityPause(BaseActivity activity)
    {
        // Between pause and resume no token-change callbacks arrive, so onLoginStateChanged does
        // not run while the activity is in the background.
        if(m_TokenTracker!=null)
            m_TokenTracker.stopTracking();
    }

    @Override
    public void OnActivityResume(BaseActivity activity)
    {
        if(m_TokenTracker!=null)
            m_TokenTracker.startTracking();
    }

    @Override
    public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
    {

    }

    @Override
    public boolean OnChildActivityResult (BaseActivity activity, final int requestCode, final int resultCode, Intent resultedIntent)
    {
        // Login and permission dialogs return through this activity result; without this
        // forwarding the callback registered in initFacebookLogin would never fire.
        m_CallbackManager.onActivityResult(requestCode, resultCode, resultedIntent);
        return false;
    }


    @Override
    public boolean OnCommand(BaseActivity activity, String command, String subcommand, int userData)
    {

        // Only the command name is matched; subcommand is used solely as the invite text, and
        // userData is not read.
        if(command.equals(FB_CHECK_LOGIN))
        {
            return ValidatePreviousLogin();
        }
        else if (command.equals(FB_LOGOUT_COMMAND))
        {
            return FacebookLogout();
        }
        else if(command.equals(FB_GET_SELF_DATA))
        {
            return FetchUserInformation(activity);
        }
        else if(command.equals(FB_GET_FRIENDS_DATA))
            return FetchFriendsInformation(activity);

        else if(command.equals(FB_LOGIN_COMMAND))
        {
            return RequestLogin(activity);
        }
        else if(command.equals(FB_INVITE_COMMAND))
        {
            return ShareText(activity, subcommand);
        }
        else if(command.equals(FB_REQUEST_PERMISSIONS))
        {
            return RequestPermissions(activity);
        }

        // Unrecognised commands return false; every handled command returns true whatever its
        // outcome, since outcomes go out as notifications.
        return false;
    }


    private boolean ValidatePreviousLogin()
    {
        // Needs the flag plus a live profile and token, so a flag that is set while the SDK has no
        // token still answers no; exactly one notification is sent either way.
        if(m_IsLoggedIn && Profile.getCurrentProfile()!=null && AccessToken.getCurrentAccessToken()!=null)
        {
            NativeBridge.PluginNotify(FB_RESULT_LOGIN_CHECK_YES_NOTIFY, "", 0);
        }
        else
            NativeBridge.PluginNotify(FB_RESULT_LOGIN_CHECK_NO_NOTIFY, "", 0);

        return true;
    }


    private boolean RequestLogin(final Activity activity)
    {
        // WEB_ONLY makes the login run in a web dialog. The result arrives later at the registered
        // callback, and with m_RequestingPermissions false it is reported as a login success or
        // failure.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
       // Asks for the friends and location read permissions at login, which the friends and self
       // queries check later.
       LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(FacebookLoginPermission.USER_FRIENDS.toString(), FacebookLoginPermission.USER_LOCATION.toString()));
        return true;
    }

    /**
     * Starts sharing the given text via the share dialog, unless the text is empty.
     */
    private boolean ShareText(final Activity activity, String text)
    {
        // Empty text opens no dialog yet still returns true, so the native side gets no
        // notification for it.
        if(!text.isEmpty())
            FacebookSharing.shareViaDialog(activity, text);

        return true;
    }

    private boolean FacebookLogout()
    {
        // Resets both flags, so any permission flow in progress is dropped; the logout
        // notification is sent even if no user was logged in.
        LoginManager.getInstance().logOut();
        m_IsLoggedIn = false;
        m_RequestingPermissions = false;

        NativeBridge.PluginNotify(FB_RESULT_ONLOGOUT_NOTIFY, "", 0);
        return true;
    }


    private boolean FetchUserInformation(final Activity activity)
    {
        // With a missing or expired token the caller gets the self-data failure followed by the
        // logout notification from FacebookLogout.
        if(isAccessTokenValid())
        {
            // A missing location permission only sends a warning notification; the query below
            // still runs.
            if(!isPermissionGranted(FacebookLoginPermission.USER_LOCATION))
            {
                NativeBridge.PluginNotify(FB_RESULT_NO_COUNTRY_PERMISSION, "", 0);
            }

            // Asks for id, name and the country fields nested in location; BuildCurrentUserData
            // wraps the reply as {"data":{...}} before it is sent.
            FacebookGraphAPICall call = FacebookGraphAPICall.callMe("id,name,location{location{country,country_code}}", new FacebookGraphAPICallback() {

                @Override
                public void handleResponse(GraphResponse response) {

                    String data = BuildCurrentUserData(response.getJSONObject());

                    if(data == null) {

                        NativeBridge.PluginNotify(FB_RESULT_SELF_DATA_FAIL_NOTIFY, "", 0);
                    }
                    else {

                        if(DEBUG_MODE)
                            Log.e("Facebook user data fetch result:", data);

                        NativeBridge.PluginNotify(FB_RESULT_SELF_DATA_NOTIFY, data, 0);
                    }
                }

                @Override
                public void handleError(FacebookRequestError error)
                {
                    NativeBridge.PluginNotify(FB_RESULT_SELF_DATA_FAIL_NOTIFY, "", 0);
                }
            });

            // Runs asynchronously, so the true returned below only means the request was issued;
            // handleResponse or handleError sends the actual result.
            call.executeAsync();
        }
        else
        {
            NativeBridge.PluginNotify(FB_RESULT_SELF_DATA_FAIL_NOTIFY, "", 0);
            FacebookLogout();
        }

        return true;
    }



    private boolean FetchFriendsInformation( Activity activity)
    {
        if(isAccessTokenValid())
        {
            // Without user_friends no request is made and a no-permission notification is sent
            // instead.
            if(isPermissionGranted(FacebookLoginPermission.USER_FRIENDS))
            {
                // Requests only the name field of each friend.
                FacebookGraphAPICall call = FacebookGraphAPICall.callMeFriends("name", new FacebookGraphAPICallback() {

                    @Override
                    public void handleResponse(GraphResponse response) {


                        // The extracted array is wrapped by BuildCurrentFriendsData into
                        // {"data":[...]}.
                        JSONArray data = FacebookGraphAPICall.getDataFromResponse(response);
                        String strData = BuildCurrentFriendsData(data);

                        if(strData == null)
                        {
                            NativeBridge.PluginNotify(FB_RESULT_FRIENDS_DATA_FAIL_NOTIFY, "", 0);
                        }
                        else
                        {
                            NativeBridge.PluginNotify(FB_RESULT_FRIENDS_DATA_NOTIFY, strData, 0);

                            if(DEBUG_MODE)
                                Log.e("Facebook friends data fetch result:", strData);
                        }
                    }

                    @Override
                    public void handleError(FacebookRequestError error) {

                        NativeBridge.PluginNotify(FB_RESULT_FRIENDS_DATA_FAIL_NOTIFY, "", 0);
                    }
                });

                // A null call is reported as a friends fetch failure instead of being executed.
                if(call != null)
                    call.executeAsync();
                else
                    NativeBridge.PluginNotify(FB_RESULT_FRIENDS_DATA_FAIL_NOTIFY, "", 0);
            }
            else
            {
                NativeBridge.PluginNotify(FB_RESULT_FRIENDS_NOPERMISSION, "", 0);
            }

        }
        else
        {
            NativeBridge.PluginNotify(FB_RESULT_FRIENDS_DATA_FAIL_NOTIFY, "", 0);
            FacebookLogout();
        }

        return true;
    }

    /**
     * Wraps the array under a "data" key and serialises it; null is returned only when put throws,
     * which callers report as a fetch failure.
     */
    private String BuildCurrentFriendsData(JSONArray friendsArray)
    {
        JSONObject object;

        try
        {
            object = new JSONObject();
            object.put("data", friendsArray);
        }
        catch(JSONException e)
        {
            return null;
        }

        return object.toString();
    }



    /**
     * Same wrapping as BuildCurrentFriendsData, applied to the self query's JSON object.
     */
    private String BuildCurrentUserData(JSONObject userData)
    {
        JSONObject object;

        try
        {
            object = new JSONObject();
            object.put("data", userData);
        }
        catch(JSONException e)
        {
            return null;
        }

        return object.toString();
    }


    /**
     * Keeps m_IsLoggedIn in line with the token. A valid token while the flag is false only sets
     * the flag and sends nothing. An invalid token while the flag is true calls FacebookLogout,
     * which notifies the native side. The two other combinations do nothing; for example, a token
     * that expires during a session reaches here through the tracker and ends in a logout
     * notification.
     */
    private void onLoginStateChanged() {

        if (isAccessTokenValid() && !m_IsLoggedIn)
        {
            m_IsLoggedIn = true;

        }
        else if (!isAccessTokenValid() && m_IsLoggedIn)
        {
            FacebookLogout();
        }
    }

    private boolean RequestPermissions(final Activity activity)
    {
        // The dialog is opened if either permission is missing, and it asks for both even when one
        // is already granted.
        if(!isPermissionGranted(FacebookLoginPermission.USER_FRIENDS) || !isPermissionGranted(FacebookLoginPermission.USER_LOCATION))
        {
            // Must be set before the dialog opens so the callback reports its result with the
            // permission notifications.
            m_RequestingPermissions = true;
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(FacebookLoginPermission.USER_FRIENDS.toString(), FacebookLoginPermission.USER_LOCATION.toString()));

        }
        else
        {
            // permissions already granted don't ask again
            NativeBridge.PluginNotify(FB_PERMISSIONS_RESULT_SUCCESS_NOTIFY, "", 0);
        }

        return true;
    }


    /**
     * Asks for the publish permission alone through RequestPermission.
     */
    private void RequestPublishPermissions(BaseActivity activity)
    {
        RequestPermission(activity, FacebookLoginPermission.PUBLISH_ACTIONS);

        if(DEBUG_MODE)
        {
            NativeBridge.LogMessage("FacebookPlugin: Requesting publish permissions.");
        }
    }


    private void RequestFriendsPermission(final Activity activity)
    {
        RequestPermission(activity, FacebookLoginPermission.USER_FRIENDS);

        if(DEBUG_MODE)
        {
            NativeBridge.LogMessage("FacebookPlugin: Requesting friends permissions.");
        }
    }


     /**
      * This does not set m_RequestingPermissions, so its result is reported through the plain login
      * notifications. It does nothing when the permission is already granted.
      */
     void RequestPermission(final Activity activity, FacebookLoginPermission permission) {

        // isPermissionGranted also requires a valid token, so with no valid token the dialog
        // always opens.
        if(!isPermissionGranted(permission))
        {

            // A single-entry list; read and publish permissions go through separate LoginManager
            // calls, chosen by isRead.
            final Collection<String> permissionList = new ArrayList<String>(1);
            permissionList.add(permission.toString());

            if (permission.isRead()) {
                LoginManager.getInstance().logInWithReadPermissions(activity, permissionList);
            } else {
                LoginManager.getInstance().logInWithPublishPermissions(activity, permissionList);
            }
        }
    }



    /**
     * Reads the SDK's current token on each call, so nothing is cached between checks.
     */
    static boolean isAccessTokenValid() {
        return testAccessTokenValid(AccessToken.getCurrentAccessToken());
    }

    static boolean isPermissionGranted(FacebookLoginPermission permission) {
        return testTokenHasPermission(AccessToken.getCurrentAccessToken(), permission);
    }

    private static boolean isPermissionDeclined(FacebookLoginPermission permission) {
        return testTokenHasDeclinedPermission(AccessToken.getCurrentAccessToken(), permission);
    }

    /**
     * A null token counts as invalid, so the permission tests below return false instead of
     * dereferencing null when logged out.
     */
    private static boolean testAccessTokenValid(final AccessToken accessToken) {
        return (accessToken != null) && !accessToken.isExpired();
    }

    private static boolean testTokenHasPermission(final AccessToken accessToken, FacebookLoginPermission permission) {
        // Matches by permission.toString(), so each enum constant's string form must equal the
        // SDK's permission name.
        return (testAccessTokenValid(accessToken) && accessToken.getPermissions().contains(permission.toString()));
    }

    private static boolean testTokenHasDeclinedPermission(final AccessToken accessToken, FacebookLoginPermission permission) {
        return (testAccessTokenValid(accessToken) && accessToken.getDeclinedPermissions().contains(permission.toString()));
    }

/**
 * Registers callbacks for login and creates the access token tracker
 */
private void initFacebookLogin()
{
    // The manager must exist before registerCallback; this one callback serves both the login and
    // the permission flows, which m_RequestingPermissions tells apart.
    m_CallbackManager = CallbackManager.Factory.create();

    LoginManager.getInstance().registerCallback(m_CallbackManager, new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult)
        {
            // Plain login: the success notification goes out before onLoginStateChanged, which
            // with the new valid token only sets m_IsLoggedIn.
            if(!m_RequestingPermissions) {

                Log.w("DEBUG", "FacebookPlugin: onLoginButtonSuccess");
                NativeBridge.PluginNotify(FB_LOGIN_RESULT_SUCCESS_NOTIFY, "", 0);

                onLoginStateChanged();
            }
            else
            {
                Log.w("DEBUG", " FacebookPlugin: On permissions granted");
                // A permission declined in the dialog still ends in success, so it is reported
                // as a deny.
                NativeBridge.PluginNotify(loginResult.getRecentlyDeniedPermissions().isEmpty()
                        ? FB_PERMISSIONS_RESULT_SUCCESS_NOTIFY : FB_PERMISSIONS_RESULT_FAIL_NOTIFY, "", 0);

                // Lets a token that became valid through the permission dialog set m_IsLoggedIn.
                onLoginStateChanged();
            }

            // Cleared after both branches, so the next dialog result is treated as a login unless
            // RequestPermissions sets it again.
            m_RequestingPermissions = false;
        }

        @Override
        public void onCancel() {

            // Cancelling a plain login sends no notification; only a cancelled permission request
            // reports a deny.
            if(m_RequestingPermissions)
            {
                Log.w("DEBUG", "FacebookPlugin: On permissions canceled");
                NativeBridge.PluginNotify(FB_PERMISSIONS_RESULT_FAIL_NOTIFY, "", 0);
                m_RequestingPermissions = false;
            }

            Log.w("DEBUG", "on Login Cancel");
        }

        @Override
        public void onError(FacebookException exception) {

            // During a permission request an error sends the permission deny notification and then
            // the login failure below, so the native side receives both.
            if(m_RequestingPermissions)
            {
                Log.w("DEBUG", "FacebookPlugin: On permissions failed");
                NativeBridge.PluginNotify(FB_PERMISSIONS_RESULT_FAIL_NOTIFY, "", 0);
                m_RequestingPermissions = false;
            }


             NativeBridge.PluginNotify(FB_LOGIN_RESULT_FAIL_NOTIFY, "", 0);
        }
    });

    // Any change to the SDK's current token, such as a login or logout, reaches
    // onLoginStateChanged through this tracker.
    m_TokenTracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(
                AccessToken oldAccessToken,
                AccessToken currentAccessToken)
        {
            onLoginStateChanged();
        }
    };
}

}
