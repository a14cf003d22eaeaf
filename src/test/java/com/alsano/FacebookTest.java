/*
 * Tests the Facebook plugin and FacebookGraphAPICall with a hand-made access token and profile, so
 * no real login is needed. Each test starts logged out, because beforeStart clears the token and
 * profile before the activity is created. Login and permission flows are checked by the intent
 * started for FacebookActivity and by results fed back through onActivityResult, including a real
 * LoginClient result built by reflection. Graph calls are checked by invoking the request's
 * callback with made-up responses.
 */
package com.alsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginBehavior;
import com.synonex.runandgun.FacebookGraphAPICall;
import com.synonex.runandgun.FacebookGraphAPICallback;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class FacebookTest extends GameTest {
    /**
     * Request code the login screen must be started with; results are fed back under it.
     */
    private static final int LOGIN_REQUEST = 0xface;

    @Override
    protected void beforeStart() {
        // Grants the network permission and resets the SDK's token and profile before the activity
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private static AccessToken token(List<String> permissions, List<String> declined) {
        // The token expires one hour (3600000 ms) after creation, with the granted and declined
        // permissions as given.
        return new AccessToken("token", "000000000000000", "42", permissions, declined, null,
                AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000), null, null);
    }

    private void logIn(String... permissions) {
        AccessToken.setCurrentAccessToken(token(Arrays.asList(permissions), null));
        // Both a token and a profile are set, since the login check needs both.
        Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null));
        idle();
    }

    private ShadowActivity.IntentForResult loginScreen() {
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The login screen must be FacebookActivity, started for result with LOGIN_REQUEST.
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(LOGIN_REQUEST, started.requestCode);
        return started;
    }

    @Test
    public void checkLoginNeedsATokenAndAProfile() {
        command("facebook_check_login", "", 0);
        assertTrue(notified("facebook_check_login_no", "", 0));
        logIn("public_profile");
        command("facebook_check_login", "", 0);
        assertTrue(notified("facebook_check_login_yes", "", 0));
    }

    @Test
    public void loginRequestShowsTheLoginScreenAndReportsErrors() throws Exception {
        shadowOf(game).clearNextStartedActivities();
        command("facebook_login_request", "", 0);
        Object request = loginScreen().intent.getBundleExtra("com.facebook.LoginFragment:Request").get("request");
        // A login asks for user_friends and user_location, with the web-only login behavior.
        assertEquals(new HashSet<>(Arrays.asList("user_friends", "user_location")), field(request, "permissions"));
        assertEquals(LoginBehavior.WEB_ONLY, field(request, "loginBehavior"));
        // A cancelled login sends nothing, but an OK result without data is reported as a failed
        // login.
        game.onActivityResult(LOGIN_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(0, notifies().size());
        game.onActivityResult(LOGIN_REQUEST, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(notify("facebook_login_failed", "", 0)), notifies());
    }

    @Test
    public void logoutClearsTheToken() {
        logIn("public_profile");
        command("facebook_logout_request", "", 0);
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(notified("facebook_on_logout", "", 0));
    }

    @Test
    public void selfDataFailsOfflineAndWithoutAToken() throws Exception {
        logIn("public_profile");
        command("facebook_request_self", "", 0);
        await(notify("facebook_self_data_failed", "", 0));
        // With only public_profile granted, the first notification is
        // facebook_country_nopermission.
        assertEquals(notify("facebook_country_nopermission", "", 0), notifies().get(0));
        calls.clear();
        AccessToken.setCurrentAccessToken(null);
        command("facebook_request_self", "", 0);
        // Without a token, the failure and the logout are both reported at once, in that order.
        assertEquals(Arrays.asList(notify("facebook_self_data_failed", "", 0), notify("facebook_on_logout", "", 0)), notifies());
    }

    @Test
    public void friendsDataNeedsThePermission() throws Exception {
        logIn("public_profile");
        command("facebook_request_friends", "", 0);
        // Without user_friends, no request is made and only the missing permission is reported.
        assertEquals(Arrays.asList(notify("facebook_friends_nopermission", "", 0)), notifies());
        logIn("user_friends");
        command("facebook_request_friends", "", 0);
        await(notify("facebook_friends_data_failed", "", 0));
        calls.clear();
        AccessToken.setCurrentAccessToken(null);
        command("facebook_request_friends", "", 0);
        assertEquals(Arrays.asList(notify("facebook_friends_data_failed", "", 0), notify("facebook_on_logout", "", 0)), notifies());
    }

    @Test
    public void graphCallsAskForTheirFieldsAndHandOnTheAnswer() throws Exception {
        // With no access token, callMeFriends returns null instead of a call.
        assertNull(FacebookGraphAPICall.callMeFriends("name", null));
        logIn("user_friends");
        String[] answer = new String[1];
        FacebookGraphAPICall call = FacebookGraphAPICall.callMeFriends("name", new FacebookGraphAPICallback() {
            public void handleError(FacebookRequestError error) { answer[0] = "error"; }
            public void handleResponse(GraphResponse response) { answer[0] = FacebookGraphAPICall.getDataFromResponse(response).toString(); }
        });
        com.facebook.GraphRequest request = field(call, "m_Request");
        assertEquals("me/friends", request.getGraphPath());
        assertEquals("name", request.getParameters().getString("fields"));
        // A response without an error goes to handleResponse, and its "data" array is handed on as
        // text.
        request.getCallback().onCompleted(new GraphResponse(request, null, "", new JSONObject("{\"data\":[{\"name\":\"Bo\"}]}")));
        assertEquals("[{\"name\":\"Bo\"}]", answer[0]);
        // A response with an error goes to handleError instead.
        request.getCallback().onCompleted(new GraphResponse(request, null, new FacebookRequestError(1, "OAuthException", "offline")));
        assertEquals("error", answer[0]);
        assertEquals("me", ((com.facebook.GraphRequest) field(FacebookGraphAPICall.callMe("id", null), "m_Request")).getGraphPath());
    }

    @Test
    public void inviteStartsTheShareDialogUnlessTheTextIsEmpty() {
        shadowOf(game).clearNextStartedActivities();
        // Empty text starts nothing, while any other text opens the share dialog inside
        // FacebookActivity.
        command("facebook_invite_friends", "", 0);
        assertNull(shadowOf(game).getNextStartedActivity());
        command("facebook_invite_friends", "Join me", 0);
        assertEquals(FacebookActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsAreGrantedOrAskedFor() throws Exception {
        // With both permissions already granted, the request succeeds without showing the login
        // screen.
        logIn("user_friends", "user_location");
        command("facebook_request_permissions", "", 0);
        assertTrue(notified("facebook_on_permissions_granted", "", 0));
        logIn("user_friends");
        shadowOf(game).clearNextStartedActivities();
        calls.clear();
        command("facebook_request_permissions", "", 0);
        loginScreen();
        game.onActivityResult(LOGIN_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(notify("facebook_on_permissions_deny", "", 0)), notifies());
        command("facebook_request_permissions", "", 0);
        // An OK result without data reports a failed login and also a denial, making two denials
        // so far.
        game.onActivityResult(LOGIN_REQUEST, Activity.RESULT_OK, null);
        assertTrue(notified("facebook_login_failed", "", 0));
        assertEquals(2, notifies().stream().filter(n -> n.contains("deny")).count());
        calls.clear();
        command("facebook_request_permissions", "", 0);
        Object request = loginScreen().intent.getBundleExtra("com.facebook.LoginFragment:Request").get("request");
        // Builds a real login result by reflection, for a token that declined user_location.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        AccessToken friendsOnly = token(Arrays.asList("user_friends"), Arrays.asList("user_location"));
        game.onActivityResult(LOGIN_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, friendsOnly)));
        // Being granted only some of the requested permissions counts as a denial.
        assertEquals(Arrays.asList(notify("facebook_on_permissions_deny", "", 0)), notifies());
    }

    @Test
    public void tokenTrackerKeepsTheLoginState() {
        logIn("public_profile");
        assertFalse(notified("facebook_on_logout", "", 0));
        // Once the token is cleared and the main looper has run, the logout is reported without
        // any command.
        AccessToken.setCurrentAccessToken(null);
        idle();
        assertTrue(notified("facebook_on_logout", "", 0));
    }
}
