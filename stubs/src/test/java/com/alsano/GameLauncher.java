package com.alsano;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synonex.runandgun.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the engine's start (e2_native is not rebuilt): builds GameActivity as Android
 * would, then hands each line of the file named by -Dcommands, "name|text|number", to
 * NativeBridge.pluginCommand, waits for the plugins' threads and ends the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void start() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        System.out.println("engine: app path " + NativeBridge.getAppPath() + ", version " + NativeBridge.getAppVersion()
                + ", locale " + NativeBridge.getLocale() + ", dpi " + Arrays.toString(NativeBridge.getDisplayDPI()));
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
    }
}
