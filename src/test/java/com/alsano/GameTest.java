package com.alsano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.synonex.runandgun.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts GameActivity as Android does, with the engine stand-in recording what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected final List<String> calls = ShadowNativeBridge.calls;
    protected ActivityController<? extends GameActivity> controller;
    protected GameActivity game;

    @Before
    public void startGame() {
        calls.clear();
        beforeStart();
        controller = Robolectric.buildActivity(activityClass()).setup();
        game = controller.get();
        idle();
    }

    /** Ends the game, as Android does, so that nothing of it outlives the test. */
    @After
    public void endGame() {
        if (!game.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** What the device holds before the game starts. */
    protected void beforeStart() {
    }

    protected Class<? extends GameActivity> activityClass() {
        return GameActivity.class;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a command as the engine does and runs what it queued on the UI thread. */
    protected void command(String name, String text, int number) {
        assertTrue(name, NativeBridge.pluginCommand(name, text, number));
        idle();
    }

    protected static String notify(String name, Object text, int number) {
        return "PluginNotify[" + name + ", " + text + ", " + number + "]";
    }

    /** The notifications so far, in order. */
    protected List<String> notifies() {
        return calls.stream().filter(call -> call.startsWith("PluginNotify")).collect(Collectors.toList());
    }

    protected boolean notified(String name, Object text, int number) {
        return calls.contains(notify(name, text, number));
    }

    /** Waits up to ten seconds for a call that a plugin's own thread makes. */
    protected void await(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(call, calls.contains(call));
    }

    /** A field of the object, declared in its class or a superclass. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** The plugin of that class that GameActivity registered. */
    protected <T> T plugin(Class<T> type) throws Exception {
        for (Object plugin : (List<?>) field(game, "m_Plugins")) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        throw new AssertionError(type.getName());
    }
}
