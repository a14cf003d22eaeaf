/*
 * Tests the device-facing plugins through the test activity and Robolectric shadows. It covers
 * immersive mode across pause and resume, the accelerometer listener's lifecycle, share and link
 * intents, and music players across pause and resume. Notification scheduling is checked against
 * the alarm shadow, and the receiver is called directly to check the posted notification. A local
 * HTTP server shows the reader returning a page's text and an empty result once the server has
 * stopped.
 */
package com.alsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.synonex.runandgun.GameActivity;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Map;

public class DevicePluginsTest extends GameTest {
    @Test
    public void fullScreenIsImmersiveAfterCreateAndResume() {
        View decor = game.getWindow().getDecorView();
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Only the three immersive flags are compared, so any other visibility bits don't matter.
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        // Clearing the flags and then pausing and resuming shows that resume reapplies them.
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
    }

    @Test
    public void accelerometerFollowsRequestAndLifecycle() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The shadow sensor manager has no accelerometer until one is added here.
        sensors.addSensor(sensor);
        AccelerometerPlugin plugin = plugin(AccelerometerPlugin.class);
        command("accelerometer_start", "", 0);
        assertTrue(sensors.hasListener(plugin));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 1, 2, 3 }).build());
        // The sensor's three values reach the engine unchanged, in order.
        assertTrue(calls.contains("SetAccelerometer[1.0, 2.0, 3.0]"));
        // While started, the listener is removed on pause and added back on resume.
        controller.pause();
        assertFalse(sensors.hasListener(plugin));
        controller.resume();
        assertTrue(sensors.hasListener(plugin));
        command("accelerometer_stop", "", 0);
        // After a stop, resuming must not register the listener again.
        controller.pause().resume();
        assertFalse(sensors.hasListener(plugin));
    }

    @Test
    public void shareTextAndOpenLink() {
        // Clears earlier starts, so the next started activity is the share chooser.
        shadowOf(game).clearNextStartedActivities();
        command("share_text", "Beat my score", 0);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // The chooser wraps the actual ACTION_SEND intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Beat my score", send.getStringExtra(Intent.EXTRA_TEXT));
        command("open_link", "https://example.com/game", 0);
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/game", view.getDataString());
    }

    @Test
    public void musicPlaysStopsPausesAndResumesLoops() throws Exception {
        // Every media source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Map<String, MediaPlayer> players = field(plugin(MusicPlayerPlugin.class), "m_Players");
        command("start_music", "music/theme.ogg", 1);
        command("start_music", "music/jingle.ogg", 0);
        MediaPlayer theme = players.get("music/theme.ogg");
        assertTrue(theme.isPlaying() && players.get("music/jingle.ogg").isPlaying());
        shadowOf(theme).setCurrentPosition(5000);
        controller.pause();
        assertFalse(theme.isPlaying());
        // After pause only the theme, started with 1, is kept; the jingle, started with 0, is
        // dropped.
        assertEquals(1, players.size());
        controller.resume().windowFocusChanged(true);
        assertTrue(theme.isPlaying());
        // The theme restarts from 0, not from the 5000 ms position it had at pause.
        assertEquals(0, theme.getCurrentPosition());
        command("stop_music", "music/theme.ogg", 0);
        // Stopping releases the player to END and removes it from the map.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(theme).getState());
        assertTrue(players.isEmpty());
        // A missing asset logs an error and leaves no player behind.
        command("start_music", "music/missing.ogg", 1);
        assertTrue(calls.toString().contains("LogError[startMusic failed"));
        assertTrue(players.isEmpty());
    }

    @Test
    public void notificationsAreScheduledAndCancelled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        command("notification_schedule", "{\"id\":\"n1\",\"text\":\"Come back\",\"action\":\"play\",\"sound\":\"\"}", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The third argument is the delay in seconds: 60 gives now + 60000 ms, with a 2000 ms
        // tolerance.
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's pending intent targets NotificationReceiver and carries the message and
        // action extras.
        assertEquals(NotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Come back", intent.getStringExtra("alarm_message"));
        assertEquals("play", intent.getStringExtra("alarm_action"));
        command("notification_cancel", "n1", 0);
        assertNull(alarms.peekNextScheduledAlarm());
        // Without the action and sound fields, scheduling logs an error and sets no alarm.
        command("notification_schedule", "{\"id\":\"n2\",\"text\":\"Come back\"}", 60);
        assertTrue(calls.toString().contains("LogError[doScheduleNotification failed"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmPostsTheNotification() {
        command("notification_schedule", "{\"id\":\"n1\",\"text\":\"Come back\",\"action\":\"play\",\"sound\":\"\"}", 60);
        AlarmManager alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        Intent intent = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver is given the alarm's saved intent directly, and it posts under tag "n1"
        // with id 0.
        new NotificationReceiver().onReceive(game, intent);
        Notification notification = shadowOf(manager).getNotification("n1", 0);
        assertEquals("Run and Gun", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationReceiver.ANDROID_CHANNEL_ID, notification.getChannelId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        // Setting app_name to 0 makes the receiver fall back to the package name for the title.
        intent.putExtra("app_name", 0);
        new NotificationReceiver().onReceive(game, intent);
        assertEquals(game.getPackageName(), shadowOf(manager).getNotification("n1", 0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void httpReaderAnswersFromItsOwnThread() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "line one\nline two\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        command("http_reader_read", "http://127.0.0.1:" + port + "/", 7);
        // The result carries the request's id 7, and the line breaks are dropped from the text.
        await(notify("http_reader_result", "line oneline two", 7));
        server.stop(0);
        // With the server stopped, the read fails and the result is empty text with id 8.
        command("http_reader_read", "http://127.0.0.1:" + port + "/", 8);
        await(notify("http_reader_result", "", 8));
    }
}
