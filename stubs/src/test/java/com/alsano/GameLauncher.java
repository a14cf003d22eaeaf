/*
 * Each command line splits at its first and last bar, so the text may hold bars, while a line with
 * fewer than two bars or a non-integer number fails the run. Idling the main looper after each
 * command runs posted callbacks before started screens are drained, and describe recurses into
 * nested intents and bundles. Non-daemon threads started during the commands share one 30-second
 * join deadline. Each scheduled alarm's saved intent goes straight to NotificationReceiver before
 * the posted notifications print.
 */
package com.alsano;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.synonex.runandgun.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the engine's start (e2_native is not rebuilt): builds GameActivity as Android
 * would, then hands each line of the file named by -Dcommands, "name|text|number", to
 * NativeBridge.pluginCommand, prints the screens that each command opened, waits for the
 * plugins' threads, ends the activity and lets the scheduled notifications come due.
 * It does the host's part: the manifest's INTERNET permission, a media player that plays every
 * source and, with -Dsignedin=true, what earlier Google and Facebook sign-ins leave behind.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        if (Boolean.getBoolean("signedin")) {
            Storage.getInstance(app).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            FacebookSdk.sdkInitialize(app);
            AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "42",
                    Arrays.asList("user_friends", "user_location"), null, null, AccessTokenSource.WEB_VIEW,
                    new Date(System.currentTimeMillis() + 3600000), null, null));
            Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null));
        }
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        System.out.println("engine: app path " + NativeBridge.getAppPath() + ", version " + NativeBridge.getAppVersion()
                + ", locale " + NativeBridge.getLocale() + ", dpi " + Arrays.toString(NativeBridge.getDisplayDPI()));
        printScreens(app);
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int first = line.indexOf('|');
            int last = line.lastIndexOf('|');
            String name = line.substring(0, first);
            String text = line.substring(first + 1, last);
            int number = Integer.parseInt(line.substring(last + 1).trim());
            boolean accepted = NativeBridge.pluginCommand(name, text, number);
            System.out.println("engine: " + name + (accepted ? " accepted" : " refused: no plugin registers it"));
            shadowOf(Looper.getMainLooper()).idle();
            printScreens(app);
        }
        long deadline = System.currentTimeMillis() + 30000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        game.pause().stop().destroy();
        System.out.println("engine: ended");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            new NotificationReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Each activity that the game started since the last call. */
    private static void printScreens(Application app) {
        for (Intent screen; (screen = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("screen: " + describe(screen));
        }
    }

    /** An intent or bundle with its extras, and the extras of the intents and bundles in them. */
    private static String describe(Object value) {
        if (value instanceof Intent) {
            Bundle extras = ((Intent) value).getExtras();
            return value + (extras == null ? "" : " " + describe(extras));
        }
        if (value instanceof Bundle) {
            StringBuilder text = new StringBuilder("{");
            for (String key : ((Bundle) value).keySet()) {
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(describe(((Bundle) value).get(key)));
            }
            return text.append('}').toString();
        }
        return String.valueOf(value);
    }
}
