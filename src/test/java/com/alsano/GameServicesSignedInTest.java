/*
 * Runs game-service and cloud-save commands for a player whose Google sign-in account is stored
 * before the activity starts. Each test sends commands through GameTest.command, which also drains
 * the UI-thread queue, and then checks the PluginNotify records in the shared calls list. The last
 * test stops the activity so that requests have to wait for the next start.
 */
package com.alsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The player signed in on this device before. */
public class GameServicesSignedInTest extends GameTest {
    @Override
    protected void beforeStart() {
        // GameTest.startGame calls this before it builds the activity, so the default account with
        // games sign-in options is already in Play Services storage when start signs in.
        Storage.getInstance(RuntimeEnvironment.getApplication())
                .saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    @Test
    public void signedInAtStart() {
        // Success was notified during setup, before any command; the status answer then carries 1,
        // where the signed-out test gets 0.
        assertTrue(notified("game_service_signin_success", "", 0));
        command("game_service_check_signin", "", 0);
        assertTrue(notified("game_service_signin_status", "", 1));
    }

    @Test
    public void leaderboardKeepsTheBestScore() {
        command("game_service_report_score", "leaderboard_high_score", 500);
        // A lower later score does not replace 500: both the global entry and the player entry
        // report 500.
        command("game_service_report_score", "leaderboard_high_score", 300);
        command("game_service_request_leaderboard", "leaderboard_high_score", 0);
        assertTrue(notified("game_service_leaderboard_global", "leaderboard_high_score", 500));
        assertTrue(notified("game_service_leaderboard_player", "leaderboard_high_score", 500));
    }

    @Test
    public void achievementsAreSavedAndLoaded() {
        command("game_service_report_achievement", "achievement_collector", 5);
        // Unlocking saves 100 for the achievement even though the command's number is 0.
        command("game_service_unlock_achievement", "achievement_first_run", 0);
        assertTrue(notified("game_service_achievement_save", "achievement_collector", 5));
        assertTrue(notified("game_service_achievement_save", "achievement_first_run", 100));
        calls.clear();
        // Three ids are asked for but only two data notifications follow, so an id with nothing
        // saved gets no answer.
        command("game_service_request_achievements", "{\"achievements\":[\"achievement_first_run\",\"achievement_collector\",\"unknown\"]}", 0);
        assertTrue(notified("game_service_achievement_data", "achievement_first_run", 100));
        assertTrue(notified("game_service_achievement_data", "achievement_collector", 5));
        assertEquals(2, notifies().size());
    }

    @Test
    public void showsThePlayGamesScreens() {
        ShadowActivity activity = shadowOf(game);
        command("game_service_show_leaderboard", "leaderboard_high_score", 0);
        // Each getNextStartedActivityForResult takes the activity that the preceding command
        // started, so the checks pair up with their commands.
        ShadowActivity.IntentForResult shown = activity.getNextStartedActivityForResult();
        assertEquals("CgkI0000000000EAIQAQ", shown.intent.getStringExtra("leaderboard_id"));
        assertEquals(1003, shown.requestCode);
        // An empty name still opens the leaderboard screen with the same request code.
        command("game_service_show_leaderboard", "", 0);
        assertEquals(1003, activity.getNextStartedActivityForResult().requestCode);
        command("game_service_show_achievements", "", 0);
        assertEquals(1002, activity.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void cloudSaveThenLoad() {
        command("cloud_save_data", "level=3", 0);
        assertTrue(notified("cloud_data_saved", "", 1));
        command("cloud_load_data", "", 0);
        assertTrue(notified("cloud_data_loaded", "level=3", 1));
        calls.clear();
        command("cloud_save_data", "level=4", 0);
        assertTrue(notified("cloud_data_saved", "", 1));
    }

    @Test
    public void requestsWhileStoppedAreReplayedOnSignIn() {
        command("game_service_unlock_achievement", "achievement_first_run", 0);
        controller.pause().stop();
        calls.clear();
        command("game_service_request_achievements", "{\"achievements\":[\"achievement_first_run\"]}", 0);
        command("cloud_save_data", "level=4", 0);
        assertEquals(0, notifies().size());
        // Nothing was answered while the activity was stopped; after start and idle, both the held
        // request and the save are answered.
        controller.start();
        idle();
        assertTrue(notified("game_service_achievement_data", "achievement_first_run", 100));
        assertTrue(notified("cloud_data_saved", "", 1));
    }
}
