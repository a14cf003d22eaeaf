/*
 * Covers sign-in when no account is stored: the silent attempt at start fails and the sign-in
 * screen opens. Results handed to onActivityResult produce the success or fail notices and update
 * a cancel count in the activity's private preferences. signsInAtStart sets up a fresh activity to
 * see whether start tries to sign in under a given count and stored outcome.
 */
package com.alsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.synonex.runandgun.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The player has not signed in on this device. */
public class GameServicesTest extends GameTest {
    /**
     * The request code the sign-in screen is started with, both from start and on
     * game_service_request_signin.
     */
    private static final int SIGN_IN_REQUEST = 1000;

    @Test
    public void signedOutAtStartShowsTheSignInScreen() {
        command("game_service_check_signin", "", 0);
        assertTrue(notified("game_service_signin_status", "", 0));
        assertTrue(calls.toString().contains("signInSilently( ) failed"));
        assertEquals(SIGN_IN_REQUEST, shadowOf(game).getNextStartedActivityForResult().requestCode);
        command("game_service_request_signin", "", 0);
        assertEquals(SIGN_IN_REQUEST, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void signInResultSucceedsOrCountsACancelAndAnswersPendingLoad() {
        // This load waits for sign-in; the cancel below answers it with empty data and 0.
        command("cloud_load_data", "", 0);
        game.onActivityResult(SIGN_IN_REQUEST, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertTrue(notified("game_service_signin_fail", "", 1));
        assertTrue(notified("cloud_data_loaded", "", 0));
        // One cancel raises the stored count from 0 to 1.
        assertEquals(1, game.getPreferences(Context.MODE_PRIVATE).getInt("preference_signin_cancel", 0));
        game.onActivityResult(SIGN_IN_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        assertTrue(notified("game_service_signin_success", "", 0));
    }

    private boolean signsInAtStart() {
        calls.clear();
        ShadowActivity next = shadowOf(Robolectric.setupActivity(GameActivity.class));
        // True only if start tried the silent sign-in, which fails without an account, and then
        // started an activity for result.
        return calls.toString().contains("signInSilently( ) failed") && next.getNextStartedActivityForResult() != null;
    }

    @Test
    public void startSignsInUntilThreeCancelsOrWhileTheStoredOutcomeIsTrue() {
        game.getPreferences(Context.MODE_PRIVATE).edit().putInt("preference_signin_cancel", 2).commit();
        assertTrue(signsInAtStart());
        // Three cancels stop start from signing in, while a stored outcome of true makes it sign
        // in again despite them.
        game.getPreferences(Context.MODE_PRIVATE).edit().putInt("preference_signin_cancel", 3).commit();
        assertFalse(signsInAtStart());
        game.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("preference_signin_key", true).commit();
        assertTrue(signsInAtStart());
        // A stored outcome of false blocks sign-in even with no cancels, whereas with no outcome
        // stored a count of 2 still allowed it.
        game.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("preference_signin_key", false).putInt("preference_signin_cancel", 0).commit();
        assertFalse(signsInAtStart());
    }

    @Test
    public void signOutFailsWithoutPlayServices() throws Exception {
        command("game_service_request_signout", "", 0);
        // The failure comes from the plugin's own thread, so await polls for it; afterwards no
        // outcome is stored at all.
        await(notify("game_service_signout_fail", "", 0));
        assertNull(game.getPreferences(Context.MODE_PRIVATE).getAll().get("preference_signin_key"));
    }
}
