/*
 * Bridges a native game layer to Google Play Games sign-in, achievements, leaderboards and,
 * optionally, cloud saves. The game sends string commands through OnCommand, and results flow back
 * asynchronously as NativeBridge.PluginNotify events carrying a name, a string and an int.
 * Activity lifecycle callbacks create the sign-in client on start, drop it on stop, and route
 * child-activity results back into the sign-in and resolution flow. Requests made while signed out
 * are stored in pending fields and replayed by onConnected after a successful sign-in. Stored
 * preferences decide whether a silent sign-in is tried automatically on each start.
 */
package com.alsano.game_services;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every Play Games client field is null until onConnected runs, so each feature method checks both
 * IsSignedIn and its client before calling the service.
 */
public class GameServicesPlugin extends BasePlugin {

    /**
     * These values are sent as the int argument of the cloud data notifications: 1 for success, 0
     * for failure.
     */
    private final int CLOUD_STATUS_SUCCESS = 1;
    private final int CLOUD_STATUS_FAIL = 0;

    /**
     * Set once in the constructor; it only controls whether the two cloud commands are registered.
     */
    private boolean m_bUseCloud = false;

    private static final String TAG = "TanC";

    /**
     * Command names the native side sends; OnCommand compares the incoming command against each of
     * them with equals.
     */
    private static final String CHECK_SIGNIN_COMMAND                = "game_service_check_signin";
    private static final String REQUEST_SIGNIN_COMMAND              = "game_service_request_signin";
    private static final String REQUEST_SIGNOUT_COMMAND             = "game_service_request_signout";
    private static final String REPORT_SCORE_COMMAND                = "game_service_report_score";
    private static final String REPORT_ACHIEVEMENT_COMMAND          = "game_service_report_achievement";
    private static final String UNLOCK_ACHIEVEMENT_COMMAND          = "game_service_unlock_achievement";
    private static final String SHOW_LEADERBOARD_COMMAND            = "game_service_show_leaderboard";
    private static final String SHOW_ACHIEVEMENTS_COMMAND           = "game_service_show_achievements";
    private static final String REQUEST_LEADERBOARD_COMMAND         = "game_service_request_leaderboard";
    private static final String REQUEST_ACHIEVEMENTS_COMMAND        = "game_service_request_achievements";

    private static final String SAVE_DATA_COMMAND                   = "cloud_save_data";
    private static final String LOAD_DATA_COMMAND                   = "cloud_load_data";

    /**
     * Notification names sent back through NativeBridge.PluginNotify; the receiver tells events
     * apart by these strings.
     */
    private static final String SIGNIN_STATUS_NOTIFY                = "game_service_signin_status";
    private static final String SIGNIN_SUCCESS_NOTIFY               = "game_service_signin_success";
    private static final String SIGNIN_FAIL_NOTIFY                  = "game_service_signin_fail";
    private static final String SIGNOUT_SUCCESS_NOTIFY              = "game_service_signout_success";
    private static final String SIGNOUT_FAIL_NOTIFY                 = "game_service_signout_fail";

    /**
     * The save event reports a local achievement id with its new progress, and the data event
     * reports server state for each achievement.
     */
    private static final String ACHIEVEMENT_SAVE_NOTIFY             = "game_service_achievement_save";
    private static final String ACHIEVEMENT_DATA_NOTIFY             = "game_service_achievement_data";
    private static final String LEADERBOARD_GLOBAL_NOTIFY            = "game_service_leaderboard_global";
    private static final String LEADERBOARD_PLAYER_NOTIFY            = "game_service_leaderboard_player";

    /**
     * Cloud results carry the loaded text, or an empty string, plus CLOUD_STATUS_SUCCESS or
     * CLOUD_STATUS_FAIL.
     */
    private static final String DATA_LOADED_NOTIFY                  = "cloud_data_loaded";
    private static final String DATA_SAVED_NOTIFY                   = "cloud_data_saved";

    /**
     * Once the stored cancel count reaches this limit and no sign-in result has ever been stored,
     * OnActivityStart stops trying the automatic sign-in.
     */
    private final int SIGNIN_CANCEL_COUNT_MAX = 3;

    /**
     * Name of the single snapshot that both SaveData and LoadData open, so every save overwrites
     * the same slot.
     */
    private final String m_SaveName = "saved_game";
    /**
     * Stored true by onConnected and false by onDisconnected; whether the key exists at all
     * separates "never decided" from "signed out".
     */
    private final String m_PreferenceSignInKey = "preference_signin_key";
    /**
     * Counter raised by OnSignInCancel; it matters only while the sign-in key has never been
     * written.
     */
    private final String m_PreferenceSignInCancelKey = "preference_signin_cancel";

    /**
     * Request codes reserved from the activity in OnActivityCreate; OnChildActivityResult compares
     * returned requests with these to tell which flow finished.
     */
    private int m_GoogleSignID = 0;
    private int m_ResolveRequestID = 0;
    private int m_ShowAchievementsRequestID =0;
    private int m_ShowLeaderboardsRequestID =0;

    private BaseActivity m_GameActivity = null;
    /**
     * Created in OnActivityStart and set to null in OnActivityStop, so sign-in commands do nothing
     * between a stop and the next start.
     */
    private GoogleSignInClient m_ApiClient = null;

    /**
     * Rebuilt for the signed-in account in onConnected and cleared in onDisconnected.
     */
    private AchievementsClient m_AchievementsClient;
    private LeaderboardsClient m_LeaderboardsClient;
    private SnapshotsClient m_SnapshotClient;

    /**
     * True while a resolution activity launched by TryResolving is open; it stops a second failure
     * from launching another resolution on top.
     */
    private boolean m_bConnectionResolutionActive = false;
    /**
     * JSON request held until sign-in; a later request replaces an earlier one.
     */
    private String m_PendingAchievementsRequest = null;
    /**
     * Leaderboard names queued while signed out; duplicates are skipped when adding.
     */
    private List<String> m_PendingLeaderboardsRequest = null;
    /**
     * Name from a show-leaderboard request made while signed out; an empty string still counts as
     * pending and means "all leaderboards".
     */
    private String m_ShowLeaderboardPending = null;
    private String m_PendingSnapshotSave = null;
    private boolean m_PendingSnapshotLoad = false;

    private boolean m_ShowAchievementPending = false;

    /**
     * Registers every game-service command; the two cloud commands are registered only when
     * bUseCloud is true.
     */
    public GameServicesPlugin(boolean bUseCloud)
    {
        m_bUseCloud = bUseCloud;

        registerCommand(CHECK_SIGNIN_COMMAND);
        registerCommand(REQUEST_SIGNIN_COMMAND);
        registerCommand(REQUEST_SIGNOUT_COMMAND);
        registerCommand(REPORT_SCORE_COMMAND);
        registerCommand(REPORT_ACHIEVEMENT_COMMAND);
        registerCommand(UNLOCK_ACHIEVEMENT_COMMAND);
        registerCommand(SHOW_LEADERBOARD_COMMAND);
        registerCommand(SHOW_ACHIEVEMENTS_COMMAND);
        registerCommand(REQUEST_LEADERBOARD_COMMAND);
        registerCommand(REQUEST_ACHIEVEMENTS_COMMAND);

        if (m_bUseCloud)
        {
            registerCommand(SAVE_DATA_COMMAND);
            registerCommand(LOAD_DATA_COMMAND);
        }

    }


    /**
     * Runs before any flow that needs request codes, since the sign-in and resolution flows pass
     * these ids to startActivityForResult.
     */
    @Override
    public void        OnActivityCreate(BaseActivity activity)
    {
        m_GameActivity = activity;

        // Four separate ids let one activity-result callback tell sign-in, resolution and the two
        // display screens apart.
        m_GoogleSignID = m_GameActivity.reserveRequestID();
        m_ResolveRequestID = m_GameActivity.reserveRequestID();
        m_ShowAchievementsRequestID = m_GameActivity.reserveRequestID();
        m_ShowLeaderboardsRequestID = m_GameActivity.reserveRequestID();
    }

    @Override
    public void        OnActivityResume(BaseActivity activity){ }

    /**
     * Only the activity this plugin is bound to clears the reference; a destroy event from another
     * activity leaves it in place.
     */
    @Override
    public void        OnActivityDestroy(BaseActivity activity)
    {
        if (m_GameActivity == activity)
            m_GameActivity = null;
    }

    @Override
    public void        OnActivityPause(BaseActivity activity){ }

    @Override
    public void        OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus){ }

    /**
     * Builds the sign-in client if needed, then decides from stored preferences whether to sign in
     * automatically.
     */
    @Override
    public void        OnActivityStart(BaseActivity activity)
    {
        // OnActivityStop nulls the client, so it is rebuilt on every start that follows a stop.
        if (m_ApiClient == null)
        {
            // Starts from the games sign-in defaults and adds the games scope and two drive
            // scopes, which snapshot storage uses.
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            builder.requestScopes(Games.SCOPE_GAMES);
            builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"));
            builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));

            GoogleSignInOptions sign_in_options = builder.build();

            m_ApiClient = GoogleSignIn.getClient(activity, sign_in_options);
        }

        // Example: on a first launch the key is absent and the cancel count is 0, so the condition
        // holds; after a sign-out the key is false, so no automatic sign-in is tried.
        SharedPreferences preference = activity.getPreferences(Context.MODE_PRIVATE);
        boolean last_sign_in = preference.getBoolean(m_PreferenceSignInKey, false);
        boolean last_sign_in_exist = preference.contains(m_PreferenceSignInKey);
        int last_sign_in_cancel = preference.getInt(m_PreferenceSignInCancelKey, 0);

        // Automatic sign-in runs when the user never reached a stored result and has cancelled
        // fewer than three times, or when the last stored result was signed in.
        if ((!last_sign_in_exist && last_sign_in_cancel < SIGNIN_CANCEL_COUNT_MAX) ||
            (last_sign_in_exist && last_sign_in)) {

            // An account that is already cached skips the network call and goes straight to
            // onConnected to build the clients and replay pending work.
            if (!IsSignedIn())
                SignInSilently();
            else
                onConnected(GoogleSignIn.getLastSignedInAccount(m_GameActivity));
        }


    }

    /**
     * Dropping the client makes IsSignedIn return false and makes the sign-in and sign-out
     * starters return early until the next start.
     */
    @Override
    public void        OnActivityStop(BaseActivity activity)
    {
        if (m_ApiClient != null)
            m_ApiClient = null;
    }

    /**
     * Returns true only for the two request codes this plugin owns, so other plugins can claim the
     * remaining results.
     */
    @Override
    public boolean     OnChildActivityResult(BaseActivity activity, int request, int resultCode, Intent data)
    {
        // A resolution screen finished; OnResolveResult decides from the result code whether to
        // retry sign-in or count a cancel.
        if (request == m_ResolveRequestID)
        {
            OnResolveResult(resultCode);
            return true;
        }

        // Result of the interactive sign-in screen launched by StartGoogleSignIn.
        if (request == m_GoogleSignID)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when the sign-in intent carries a failure, which
                // moves control to the failure path.
                onConnected(task.getResult(ApiException.class));
            } catch (ApiException apiException) {
                // The failure is reread as a GoogleSignInResult so onConnectionFailed can inspect
                // its Status and any resolution it offers.
                onConnectionFailed(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
            }

            return true;
        }

        return false;
    }

    /**
     * Dispatches each command to its handler and returns false only for names it does not know;
     * data and value mean different things for each command.
     */
    @Override
    public boolean     OnCommand(BaseActivity activity, String command, String data, int value)
    {
        if (command.equals(CHECK_SIGNIN_COMMAND))
        {
            // The status is sent as the int argument: 1 when signed in, 0 otherwise, with an empty
            // string.
            if (IsSignedIn())
                NativeBridge.PluginNotify(SIGNIN_STATUS_NOTIFY, "", 1);
            else
                NativeBridge.PluginNotify(SIGNIN_STATUS_NOTIFY, "", 0);
            return true;
        }

        if (command.equals(REQUEST_SIGNIN_COMMAND))
        {
            StartGoogleSignIn();
            return true;
        }

        if (command.equals(REQUEST_SIGNOUT_COMMAND))
        {
            StartGoogleSignOut();
            return true;
        }

        if (command.equals(REPORT_SCORE_COMMAND))
        {
            ReportScore(data, value);
            return true;
        }

        if (command.equals(REPORT_ACHIEVEMENT_COMMAND))
        {
            ReportAchievement(data, value);
            return true;
        }

        if (command.equals(UNLOCK_ACHIEVEMENT_COMMAND))
        {
            UnlockAchievement(data);
            return true;
        }

        if (command.equals(SHOW_ACHIEVEMENTS_COMMAND))
        {
            ShowAchievements();
            return true;
        }

        if (command.equals(SHOW_LEADERBOARD_COMMAND))
        {
            ShowLeaderboard(data);
            return true;
        }

        if (command.equals(REQUEST_ACHIEVEMENTS_COMMAND))
        {
            RequestAchievements(data);
            return true;
        }


        if (command.equals(REQUEST_LEADERBOARD_COMMAND))
        {
            RequestLeaderboard(data);
            return true;
        }

        if (command.equals(SAVE_DATA_COMMAND))
        {
            SaveData(data);
            return true;
        }

        if (command.equals(LOAD_DATA_COMMAND))
        {
            LoadData();
            return true;
        }

        return false;
    }

    /**
     * Launches the interactive account picker; its result comes back through OnChildActivityResult
     * under m_GoogleSignID.
     */
    private void       StartGoogleSignIn() {
        if (m_ApiClient == null || m_GameActivity == null)
            return;

        Intent intent = m_ApiClient.getSignInIntent();

        // Nothing happens here without an activity or client, so any pending request that
        // triggered this call waits until the next successful sign-in.
        m_GameActivity.startActivityForResult(intent, m_GoogleSignID);
    }

    /**
     * Signs out asynchronously and reports the outcome to the native side.
     */
    private void       StartGoogleSignOut()
    {
        if (m_ApiClient == null || m_GameActivity == null)
            return;

        m_ApiClient.signOut().addOnCompleteListener(m_GameActivity, new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                // The success notification is sent before onDisconnected clears the clients and
                // stores the signed-out preference.
                if (task.isSuccessful())
                {
                    NativeBridge.PluginNotify(SIGNOUT_SUCCESS_NOTIFY, "", 0);
                    onDisconnected();
                }
                else
                {
                    NativeBridge.PluginNotify(SIGNOUT_FAIL_NOTIFY, "", 0);
                }
            }
        });
    }

    /**
     * Tries sign-in without UI and falls back to the interactive screen when that fails.
     */
    private void       SignInSilently() {
        if (IsSignedIn() || m_ApiClient == null)
            return;

        m_ApiClient.silentSignIn().addOnCompleteListener(m_GameActivity, new OnCompleteListener<GoogleSignInAccount>()
        {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task)
            {
                // The listener is bound to the activity, so it is not called after that activity
                // stops.
                if (task.isSuccessful())
                    onConnected(task.getResult());
                else
                {
                    NativeBridge.LogError("GameServicesPlugin::signInSilently( ) failed: " + task.getException());
                    // A failed silent attempt always opens the interactive picker, so a user with
                    // no cached account sees it at that point.
                    StartGoogleSignIn();
                }
            }
        });
    }

    /**
     * Marks the user as signed in, builds the three service clients for the account, then replays
     * requests queued while signed out.
     */
    private void       onConnected(GoogleSignInAccount a_account)
    {
        // Writing true here means later starts take the stored-result branch and ignore the cancel
        // count.
        SetPreferenceBoolean(m_PreferenceSignInKey, true);

        NativeBridge.LogError("GameServicesPlugin::onConnected( )");
        NativeBridge.PluginNotify(SIGNIN_SUCCESS_NOTIFY, "", 0);

        // Clears the resolution guard so a later failure can start a new resolution.
        m_bConnectionResolutionActive = false;
        m_AchievementsClient = Games.getAchievementsClient(m_GameActivity, a_account);
        m_LeaderboardsClient = Games.getLeaderboardsClient(m_GameActivity, a_account);
        m_SnapshotClient = Games.getSnapshotsClient(m_GameActivity, a_account);

        // The replayed call runs with the clients just built, so it takes its signed-in branch and
        // clears the pending request itself.
        if (m_PendingAchievementsRequest!=null)
            RequestAchievements(m_PendingAchievementsRequest);

        if (m_PendingLeaderboardsRequest!=null)
        {
            for (String leaderboards : m_PendingLeaderboardsRequest)
                RequestLeaderboard(leaderboards);
        }

        // The else-if chain replays at most one of these four per connection; any other pending
        // item stays set for a later connect.
        if (m_ShowLeaderboardPending != null)
        {
            ShowLeaderboard(m_ShowLeaderboardPending);
            m_ShowLeaderboardPending = null;
        }
        else if (m_ShowAchievementPending)
        {
            ShowAchievements();
            m_ShowAchievementPending = false;
        }
        else if (m_PendingSnapshotSave != null)
        {
            SaveData(m_PendingSnapshotSave);
            m_PendingSnapshotSave = null;
        }
        else if (m_PendingSnapshotLoad)
        {
            LoadData();
            m_PendingSnapshotLoad = false;
        }

    }

    /**
     * Reports the failure, then either starts a resolution screen or gives up and answers or drops
     * the pending UI and cloud requests.
     */
    private void       onConnectionFailed(@NonNull GoogleSignInResult a_result)
    {
        Status status = a_result.getStatus();

        // The fail notification carries 1 as its int argument, and it is sent even when a
        // resolution is started below.
        NativeBridge.PluginNotify(SIGNIN_FAIL_NOTIFY, "", 1);
        NativeBridge.LogError("GameServicesPlugin::onConnectionFailed( ) message = " + status.getStatusMessage() + " ;code = " + status.getStatusCode());

        // A resolution is already open, so its own result will retry sign-in; pending requests are
        // kept for that attempt.
        if (m_bConnectionResolutionActive)
            return;

        NativeBridge.LogError("GameServicesPlugin::onConnectionFailed( )");

        // A zero resolve id means OnActivityCreate has not reserved ids yet, so no resolution
        // screen can be started.
        if (m_GameActivity != null && m_ResolveRequestID != 0)
        {
            if (TryResolving(a_result))
            {
                // Pending requests stay queued because a successful resolution leads back to
                // sign-in and onConnected.
                m_bConnectionResolutionActive = true;
                return;
            }
        }

        if (m_PendingSnapshotSave != null)
        {
            // Only one of save and load is answered per failure; the else-if leaves a pending load
            // set when a save was also pending.
            NativeBridge.PluginNotify(DATA_SAVED_NOTIFY, "", CLOUD_STATUS_FAIL);
            m_PendingSnapshotSave = null;
        }
        else if (m_PendingSnapshotLoad)
        {
            NativeBridge.PluginNotify(DATA_LOADED_NOTIFY, "", CLOUD_STATUS_FAIL);
            m_PendingSnapshotLoad = false;
        }

        // Show requests are dropped on failure without any notification, since they have no result
        // event.
        m_ShowLeaderboardPending = null;
        m_ShowAchievementPending = false;
    }

    /**
     * Records the signed-out preference and drops the service clients so feature calls take their
     * signed-out branches.
     */
    private void       onDisconnected()
    {
        SetPreferenceBoolean(m_PreferenceSignInKey, false);

        m_AchievementsClient = null;
        m_LeaderboardsClient = null;
        m_SnapshotClient = null;
    }

    /**
     * Returns true only when a resolution activity was actually started, and whoever calls it then
     * waits for OnResolveResult.
     */
    private boolean    TryResolving(GoogleSignInResult a_result) {

        Status status = a_result.getStatus();
        int code = status.getStatusCode();

        // One specific status code only logs a message and gives up; a cancelled sign-in counts
        // toward the cancel limit and gives up.
        switch (code)
        {
            case 10004:
                NativeBridge.LogError("APP NOT CORRECTLY CONFIGURED TO USE GOOGLE PLAY GAME SERVICES.");
                return false;
            case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                OnSignInCancel();
                return false;
        }

        // Statuses without a resolution cannot be retried from here, so the caller answers pending
        // cloud requests with failure.
        if (status.hasResolution())
        {
            try
            {
                // The resolution result returns through OnChildActivityResult under
                // m_ResolveRequestID.
                status.startResolutionForResult(m_GameActivity, m_ResolveRequestID);
                return true;
            }
            catch (Exception a_exception)
            {
                NativeBridge.LogError("Google SignIn Start resolution failed");
                return false;
            }
        }
        else
        {
            NativeBridge.LogError("Google SignIn Start has no resolution");
            return false;
        }
    }

    private boolean    ShowErrorDialog(int a_status_code) {
        try
        {
            GoogleApiAvailability google_api = GoogleApiAvailability.getInstance();
            Dialog dialog = google_api.getErrorDialog(m_GameActivity, a_status_code, m_ResolveRequestID);
            dialog.show();
            return true;
        }
        catch (Exception a_exception)
        {
            NativeBridge.LogError("getErrorDialog failed, error=" + a_exception);
        }

        return false;
    }

    /**
     * Handles the end of a resolution screen by retrying sign-in or counting a cancel; other codes
     * change nothing except clearing the guard.
     */
    private void       OnResolveResult(int a_code) {

        // Without a client, which happens after OnActivityStop, the result is ignored and the
        // resolution guard stays set.
        if (m_ApiClient == null)
            return;

        // Cleared first so that a failure from the retried sign-in can start a new resolution.
        m_bConnectionResolutionActive = false;

        switch (a_code)
        {
            case Activity.RESULT_OK:
                // The user picked a sign-in account, now we can finish past the connecting phase
                // and go ahead to the connected phase.
                StartGoogleSignIn();
                break;
            case Activity.RESULT_CANCELED:
                // The user canceled the sign-in.
                OnSignInCancel();
                break;
            // This code is handled like success, by reopening the interactive sign-in.
            case 10001:
                // Reconnect required
                StartGoogleSignIn();
                break;
        }
    }

    /**
     * Increments the stored cancel count by one; example: 2 becomes 3, which reaches
     * SIGNIN_CANCEL_COUNT_MAX and ends automatic sign-in while no result is stored.
     */
    private void       OnSignInCancel()
    {
        SharedPreferences preference = m_GameActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Reads the current count with a default of 0, so the first cancel stores 1.
        editor.putInt(m_PreferenceSignInCancelKey, preference.getInt(m_PreferenceSignInCancelKey, 0) + 1);
        editor.apply();
    }

    /**
     * Signed in here means an activity and client exist and the sign-in library has a cached
     * account for the activity.
     */
    private boolean    IsSignedIn()
    {
        if (m_GameActivity == null)
            return false;

        if (m_ApiClient == null)
            return false;

        // The cached account can outlive a stopped client, which is why the client check comes
        // first.
        return GoogleSignIn.getLastSignedInAccount(m_GameActivity) != null;
    }

    /**
     * Translates a local achievement or leaderboard name into the service id stored in an Android
     * string resource of that name.
     */
    private String     getText(String a_resource_name)
    {
        if (m_GameActivity == null)
            return "";

        // getIdentifier returns 0 for an unknown name, and callers treat the resulting empty
        // string as "no such id" and return silently.
        int id = m_GameActivity.getResources().getIdentifier(a_resource_name, "string", m_GameActivity.getPackageName());
        return id != 0 ? m_GameActivity.getResources().getString(id) : "";
    }

    /**
     * Writes one boolean to the activity's private preferences; apply saves it asynchronously, and
     * nothing is written without an activity.
     */
    private void       SetPreferenceBoolean(String a_key, boolean a_val) {
        if (m_GameActivity == null)
            return;

        SharedPreferences preference = m_GameActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(a_key, a_val);
        editor.apply();
    }


    /**
     * An empty name opens the list of all leaderboards; otherwise the name is translated through
     * getText to one leaderboard id.
     */
    private void       ShowLeaderboard(String a_id)
    {
        if (IsSignedIn() && m_LeaderboardsClient != null)
        {
            Task<Intent> task = null;

            if (a_id.isEmpty())
                task = m_LeaderboardsClient.getAllLeaderboardsIntent();
            else {

                // An unknown name stops here without any notification or pending state.
                String leaderboard_id = getText(a_id);
                if (leaderboard_id.isEmpty())
                {
                    //TODO: error msg
                    return;
                }

                task = m_LeaderboardsClient.getLeaderboardIntent(leaderboard_id);
            }

            task.addOnCompleteListener(m_GameActivity, new OnCompleteListener<Intent>()
            {
                @Override
                public void onComplete(@NonNull Task<Intent> task)
                {
                    // The board is shown under its own request code, which OnChildActivityResult
                    // does not claim, so closing it produces no event.
                    if (task.isSuccessful())
                        m_GameActivity.startActivityForResult(task.getResult(), m_ShowLeaderboardsRequestID);
                    else
                        NativeBridge.LogError("GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException());
                }
            });
        }
        else
        {
            // The name is stored before sign-in starts so onConnected can reopen it; a newer
            // request replaces an older one.
            m_ShowLeaderboardPending = a_id;
            StartGoogleSignIn();
        }
    }


    /**
     * Opens the achievements screen, or queues the request and starts interactive sign-in.
     */
    private void       ShowAchievements()
    {
        if (IsSignedIn() && m_AchievementsClient != null)
        {
            m_AchievementsClient.getAchievementsIntent().addOnCompleteListener(m_GameActivity, new OnCompleteListener<Intent>()
            {
                @Override
                public void onComplete(@NonNull Task<Intent> task)
                {
                    if (task.isSuccessful())
                        m_GameActivity.startActivityForResult(task.getResult(), m_ShowAchievementsRequestID);
                    else
                        NativeBridge.LogError("GameServicesPlugin::getAchievementsIntent( ) failed: " + task.getException());
                }
            });
        }
        else
        {
            // StartGoogleSignIn only launches an activity, so setting the flag right after it
            // still happens before onConnected can read it.
            StartGoogleSignIn();
            m_ShowAchievementPending = true;
        }
    }


    /**
     * Submits a score without waiting for the result; while signed out or for an unknown name the
     * score is dropped rather than queued.
     */
    private void       ReportScore(String a_id, final int a_score) {

        if (IsSignedIn() && m_LeaderboardsClient != null)
        {
            try
            {
                String leaderboard_id = getText(a_id);
                if (leaderboard_id.isEmpty())
                {
                    //TODO: error msg
                    return;
                }

                // Errors thrown while building the request are caught below; a failure of the
                // submission itself is not observed.
                m_LeaderboardsClient.submitScore(leaderboard_id, a_score);
            }
            catch (Exception a_exception)
            {
                NativeBridge.LogError("GameServicesPlugin::ReportScore( ) failed: " + a_exception);
            }
        }
    }

    /**
     * Sets an incremental achievement's step count and, on success, echoes the local name and
     * value back to the native side.
     */
    private void       ReportAchievement(final String a_id, final int a_progress) {

        if (IsSignedIn() && m_AchievementsClient != null)
        {
            String id = getText(a_id);
            if (id.isEmpty())
            {
                //TODO: error msg
                return;
            }

            // The value is sent as an absolute step count, so reporting 5 after 7 passes 5 to the
            // service rather than adding to 7.
            m_AchievementsClient.setStepsImmediate(id, a_progress).addOnCompleteListener(m_GameActivity, new OnCompleteListener<Boolean>()
            {
                @Override
                public void onComplete(@NonNull Task<Boolean> task)
                {
                    if (task.isSuccessful())
                        ProcessResult(a_id, a_progress);
                    else
                        NativeBridge.LogError("GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException());
                }
            });
        }
    }

    /**
     * Unlocks a standard achievement; success is reported with progress 100, the same value the
     * data event uses for unlocked.
     */
    private void       UnlockAchievement(final String a_id) {

        if (IsSignedIn() && m_AchievementsClient != null)
        {
            String id = getText(a_id);
            if (id.isEmpty())
            {
                //TODO: error msg
                return;
            }

            m_AchievementsClient.unlockImmediate(id).addOnCompleteListener(m_GameActivity, new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(@NonNull Task<Void> task)
                {
                    if (task.isSuccessful())
                        ProcessResult(a_id, 100);
                    else
                        NativeBridge.LogError("GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException());
                }
            });
        }
    }

    /**
     * Shared success path for both achievement writers, reporting the local name rather than the
     * translated service id.
     */
    private void       ProcessResult(String id, final int progress) {

        NativeBridge.PluginNotify(ACHIEVEMENT_SAVE_NOTIFY, id, progress);
    }

    /**
     * Loads two values for one leaderboard in parallel: the top public all-time score and the
     * current player's score, each sent as its own event.
     */
    private void       RequestLeaderboard(final String a_id) {

        if (IsSignedIn() && m_LeaderboardsClient != null)
        {
            String id = getText(a_id);
            if (id.isEmpty())
            {
                //TODO: error msg
                return;
            }

            // Asks for at most one top entry, so the buffer holds the leading score or nothing.
            m_LeaderboardsClient.loadTopScores(id, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1).addOnCompleteListener(m_GameActivity, new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>()
            {
                @Override
                public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task)
                {
                    if (task.isSuccessful())
                    {
                        LeaderboardsClient.LeaderboardScores result = task.getResult().get();

                        LeaderboardScoreBuffer score_buffer = result.getScores();

                        OnLeaderboardScore(LEADERBOARD_GLOBAL_NOTIFY, a_id, score_buffer);
                    }
                    else
                        NativeBridge.LogError("GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException());
                }
            });

            // Independent of the top-score load; the two notifications can arrive in either order.
            m_LeaderboardsClient.loadCurrentPlayerLeaderboardScore(id, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).addOnCompleteListener(m_GameActivity, new OnCompleteListener<AnnotatedData<LeaderboardScore>>()
            {
                @Override
                public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task)
                {
                    if (task.isSuccessful())
                        OnLeaderboardScore(LEADERBOARD_PLAYER_NOTIFY, a_id, task.getResult().get());
                    else
                        NativeBridge.LogError("GameServicesPlugin::RequestLeaderboard( ) failed: " + task.getException());
                }
            });
        }
        else
        {
            // The list is created lazily and keeps insertion order, so onConnected replays queued
            // names in the order they were requested.
            if (m_PendingLeaderboardsRequest == null)
                m_PendingLeaderboardsRequest = new ArrayList<String>();

            // contains keeps each name once, so repeated requests while signed out cause only one
            // replay.
            if (!m_PendingLeaderboardsRequest.contains(a_id))
                m_PendingLeaderboardsRequest.add(a_id);
        }
    }

    /**
     * Sends the first buffer entry's raw score; an empty buffer makes get(0) throw, which is
     * logged without any notification.
     */
    private void       OnLeaderboardScore(String a_notify_name, String a_leaderboard_id, LeaderboardScoreBuffer a_score_buffer) {
        try
        {
            // The long score is cast to int, so values above the int range wrap; example:
            // 3000000000 becomes -1294967296.
            NativeBridge.PluginNotify(a_notify_name, a_leaderboard_id, (int)a_score_buffer.get(0).getRawScore());
        }
        catch (Exception a_exception)
        {
            NativeBridge.LogError("GameServicesPlugin::OnLeaderboardScore( ) failed: " + a_exception);
        }
        finally
        {
            // The buffer is released in finally so it is freed on the success path and the
            // exception path alike.
            a_score_buffer.release();
        }
    }

    /**
     * Player-score variant; a null score, which the service returns when the player has no score,
     * sends nothing.
     */
    private void       OnLeaderboardScore(String a_notify_name, String a_leaderboard_id, LeaderboardScore a_score) {
        try
        {
            if (a_score != null)
                NativeBridge.PluginNotify(a_notify_name, a_leaderboard_id, (int)a_score.getRawScore());
        }
        catch (Exception a_exception)
        {
            NativeBridge.LogError("GameServicesPlugin::OnLeaderboardScore( ) failed: " + a_exception);
        }
    }

    /**
     * Loads every achievement from the server and reports the state of those listed in the JSON,
     * or keeps the JSON for replay after sign-in.
     */
    private void       RequestAchievements(final String a_json_data)
    {
        if (IsSignedIn() && m_AchievementsClient != null)
        {
            // Passing true forces a fresh load from the server rather than cached data.
            m_AchievementsClient.load(true).addOnCompleteListener(m_GameActivity, new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                @Override
                public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task)
                {
                    if (task.isSuccessful())
                    {
                        AchievementBuffer buffer = task.getResult().get();
                        try
                        {
                            OnAchievementsData(a_json_data, buffer);
                        }
                        catch (Exception a_exception)
                        {
                            NativeBridge.LogError("OnAchievementsData failed, error=" + a_exception);
                        }
                    }
                    else
                        NativeBridge.LogError("GameServicesPlugin::RequestAchievements( ) task failed: " + task.getException());
                }
            });

            // Cleared as soon as the load is issued, so onConnected will not replay it a second
            // time.
            m_PendingAchievementsRequest = null;
        }
        else
            m_PendingAchievementsRequest = a_json_data;

    }

    /**
     * Expects JSON such as {"achievements":["ach_a","ach_b"]} whose names are string resources
     * holding the service ids.
     */
    private void       OnAchievementsData(String a_json_data, AchievementBuffer a_buffer) throws JSONException
    {
        // A top-level value that is not an object throws here, and RequestAchievements catches and
        // logs it.
        JSONObject data = (JSONObject)new JSONTokener(a_json_data).nextValue();
        HashMap<String, String> id_translation_map = new HashMap<String, String>();
        // Maps service id to local name so server results can be reported under the names the
        // native side uses.
        JSONArray achievements = data.getJSONArray("achievements");
        for (int i=0;i<achievements.length(); i++)
        {
            String a_id = achievements.getString(i);
            String translated_id = getText(a_id);
            // Names with no matching string resource are left out of the map, and their server
            // entries are then logged as unknown.
            if (!translated_id.isEmpty())
                id_translation_map.put(translated_id, a_id);
        }

        // A count mismatch is only logged; matching entries are still reported.
        if (id_translation_map.size() != a_buffer.getCount())
            NativeBridge.LogError("GameServicesPlugin::OnAchievementsData( ) different count of achievements on server and local");

        for (Achievement achievement : a_buffer)
        {
            // Server achievements missing from the JSON list are skipped with a log line.
            String a_id = id_translation_map.get(achievement.getAchievementId());
            if (a_id == null)
            {
                NativeBridge.LogError("GameServicesPlugin::OnAchievementsData( ) no local id with server id: " + achievement.getAchievementId());
                continue;
            }

            // Only standard and incremental achievements produce events; any other type is passed
            // over silently.
            switch (achievement.getType())
            {
                case Achievement.TYPE_STANDARD:
                    // Standard achievements report 100 when unlocked and 0 otherwise, matching the
                    // value UnlockAchievement reports.
                    NativeBridge.PluginNotify(ACHIEVEMENT_DATA_NOTIFY, a_id, achievement.getState() == Achievement.STATE_UNLOCKED ? 100 : 0);
                    break;
                case Achievement.TYPE_INCREMENTAL:
                    // Incremental achievements report the raw step count, the same unit
                    // ReportAchievement sends.
                    NativeBridge.PluginNotify(ACHIEVEMENT_DATA_NOTIFY, a_id, achievement.getCurrentSteps());
                    break;
            }


        }

        // Release runs only after the loop completes; an exception from the JSON parsing above
        // leaves this line unreached.
        a_buffer.release();
    }

    /**
     * Writes the given text to the single named snapshot, or queues it and starts interactive
     * sign-in while signed out.
     */
    private void       SaveData(String a_data)
    {
        if (IsSignedIn() && m_SnapshotClient != null)
        {
            // open with true creates the snapshot when it does not exist, and the
            // most-recently-modified policy lets the service settle conflicts where it can.
            m_SnapshotClient.open(m_SaveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).addOnCompleteListener(m_GameActivity, new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
            {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                {
                    if (task.isSuccessful())
                    {
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                        // A conflict the policy did not settle is reported as a failed save
                        // without writing anything.
                        if (!result.isConflict())
                            SaveSnapshot(result.getData(), a_data);
                        else
                        {
                            NativeBridge.LogError("GameServicesPlugin::SaveData( ) snapshot conflict");
                            NativeBridge.PluginNotify(DATA_SAVED_NOTIFY, "", CLOUD_STATUS_FAIL);
                        }

                    }
                    else
                    {
                        NativeBridge.LogError("GameServicesPlugin::SaveData( ) opensnapshot failed: " + task.getException());
                        NativeBridge.PluginNotify(DATA_SAVED_NOTIFY, "", CLOUD_STATUS_FAIL);
                    }
                }
            });
        }
        else
        {
            NativeBridge.LogError("GameServicesPlugin::SaveData( ) not signed in");
            // Only the latest text is kept; a second save while signed out replaces the first.
            m_PendingSnapshotSave = a_data;
            StartGoogleSignIn();
        }
    }

    /**
     * Replaces the snapshot contents with the text and commits; the commit result becomes the
     * saved event.
     */
    private void       SaveSnapshot(Snapshot a_snapshot, String a_data)
    {
        SnapshotContents contents = a_snapshot.getSnapshotContents();

        // getBytes without a charset uses the platform default, and LoadSnapshot decodes with the
        // same default.
        contents.writeBytes(a_data.getBytes());

        // An empty metadata change commits the new contents without altering description or play
        // time.
        SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().build();

        m_SnapshotClient.commitAndClose(a_snapshot, change).addOnCompleteListener(m_GameActivity, new OnCompleteListener<SnapshotMetadata>() {
            @Override
            public void onComplete(@NonNull Task<SnapshotMetadata> task)
            {

                if (task.isSuccessful())
                {
                    NativeBridge.LogError("GameServicesPlugin::SaveSnapshot( ) succeeded.");
                    NativeBridge.PluginNotify(DATA_SAVED_NOTIFY, "", CLOUD_STATUS_SUCCESS);
                }
                else
                {
                    NativeBridge.LogError("GameServicesPlugin::SaveSnapshot( ) task failed: " + task.getException());
                    NativeBridge.PluginNotify(DATA_SAVED_NOTIFY, "", CLOUD_STATUS_FAIL);
                }

            }
        });
    }

    /**
     * Reads the named snapshot and sends its text in the loaded event, or queues the load and
     * starts sign-in.
     */
    private void       LoadData()
    {
        if (IsSignedIn() && m_SnapshotClient != null)
        {
            m_SnapshotClient.open(m_SaveName, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).addOnCompleteListener(m_GameActivity, new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
            {
                @Override
                public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                {
                    if (task.isSuccessful())
                    {
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                        if (!result.isConflict())
                        {
                            // Contents are read before discardAndClose, because the snapshot is
                            // closed once that call runs.
                            String data = LoadSnapshot(result.getData());
                            // discardAndClose closes the snapshot without committing, since
                            // loading changes nothing.
                            m_SnapshotClient.discardAndClose(result.getData());

                            // A null from LoadSnapshot means reading failed and is reported as a
                            // failed load with an empty string.
                            if (data != null)
                            {
                                NativeBridge.LogError("GameServicesPlugin::LoadData( ) succeeded");
                                NativeBridge.PluginNotify(DATA_LOADED_NOTIFY, data, CLOUD_STATUS_SUCCESS);
                            }
                            else
                            {
                                NativeBridge.LogError("GameServicesPlugin::LoadData( ) Error opening snapshot: " + result.toString());
                                NativeBridge.PluginNotify(DATA_LOADED_NOTIFY, "", CLOUD_STATUS_FAIL);
                            }
                        }
                        else
                        {
                            NativeBridge.LogError("GameServicesPlugin::LoadData( ) snapshot conflict");
                            NativeBridge.PluginNotify(DATA_LOADED_NOTIFY, "", CLOUD_STATUS_FAIL);
                        }

                    }
                    else
                    {
                        NativeBridge.LogError("GameServicesPlugin::LoadData( ) loadsnapshot failed: " + task.getException());
                        NativeBridge.PluginNotify(DATA_LOADED_NOTIFY, "", CLOUD_STATUS_FAIL);
                    }
                }
            });
        }
        else
        {
            NativeBridge.LogError("GameServicesPlugin::LoadData( ) not signed in");
            // A boolean flag, so several loads requested while signed out replay as one.
            m_PendingSnapshotLoad = true;
            StartGoogleSignIn();
        }
    }

    /**
     * Decodes the whole snapshot as text with the platform default charset, returning null for a
     * missing snapshot or a read error.
     */
    private String     LoadSnapshot(Snapshot a_snapshot)
    {
        if (a_snapshot == null)
            return null;

        try
        {
            // readFully can throw an IOException, which is logged and turned into a null return.
            return new String(a_snapshot.getSnapshotContents().readFully());
        }
        catch (Exception a_exception)
        {
            NativeBridge.LogMessage("sUserLog: napshot.getSnapshotContents( ).readFully( ) failed, error=" + a_exception);
        }

        return null;
    }
}
