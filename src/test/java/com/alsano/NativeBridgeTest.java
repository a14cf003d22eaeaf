/*
 * Drives NativeBridge and the RenderView as the engine would, using ProbedGame, a GameActivity
 * with one extra plugin that writes each lifecycle event and command it receives into the shared
 * calls list. Engine-side effects show up as recorded entries such as RenderFrame[] or
 * TouchRegister[...], so tests clear the list and compare exact sequences. Together the tests
 * check command dispatch across threads, app and asset queries, shutdown, lifecycle forwarding,
 * request-id reservation, rendering and input.
 */
package com.alsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.synonex.runandgun.GameActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

public class NativeBridgeTest extends GameTest {
    /** GameActivity with one more plugin that records what it hears. */
    public static class ProbedGame extends GameActivity {
        @Override
        protected void initPlugins() {
            super.initPlugins();
            registerPlugin(new BasePlugin() {
                { registerCommand("probe"); }
                @Override public void OnActivityDestroy(BaseActivity a) { ShadowNativeBridge.calls.add("probe destroy"); }
                @Override public void OnActivityPause(BaseActivity a) { ShadowNativeBridge.calls.add("probe pause"); }
                @Override public void OnActivityWindowFocusChanged(BaseActivity a, boolean focus) { ShadowNativeBridge.calls.add("probe focus " + focus); }
                @Override public boolean OnChildActivityResult(BaseActivity a, int request, int result, Intent data) {
                    ShadowNativeBridge.calls.add("probe result " + request);
                    return true;
                }
                @Override public boolean OnCommand(BaseActivity a, String command, String text, int number) {
                    // Records whether the command runs on the main looper, the thread the bridge
                    // is expected to hand commands to.
                    ShadowNativeBridge.calls.add("probe " + command + " on UI thread " + (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()));
                    return command.equals("probe");
                }
            });
        }
    }

    @Override
    protected Class<? extends GameActivity> activityClass() {
        return ProbedGame.class;
    }

    @Test
    public void supportedCommandsAreQueuedToTheUiThreadAndOthersRefused() throws Exception {
        // An array lets the lambda store its results, and join makes those writes visible to this
        // thread.
        boolean[] accepted = new boolean[2];
        Thread engine = new Thread(() -> {
            accepted[0] = NativeBridge.pluginCommand("probe", "", 0);
            accepted[1] = NativeBridge.pluginCommand("unknown", "", 0);
        });
        engine.start();
        engine.join();
        assertTrue(accepted[0]);
        assertFalse(accepted[1]);
        // The command was accepted but has not yet run: it sits in the main looper until idle
        // drains it.
        assertFalse(calls.contains("probe probe on UI thread true"));
        idle();
        assertTrue(calls.contains("probe probe on UI thread true"));
        // The probe records every command it is given, so the missing "unknown" shows that a
        // refused command is never handed to it.
        assertFalse(calls.toString().contains("unknown"));
    }

    @Test
    public void appInfoUntilClose() {
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();
        assertEquals(game.getFilesDir().toString(), NativeBridge.getAppPath());
        assertEquals("1.3.2.20020", NativeBridge.getAppVersion());
        assertEquals(Locale.getDefault().toString(), NativeBridge.getLocale());
        assertArrayEquals(new float[] { metrics.xdpi, metrics.ydpi }, NativeBridge.getDisplayDPI(), 0);
        // After close, the path becomes empty and the DPI becomes 100 on both axes.
        NativeBridge.close();
        assertEquals("", NativeBridge.getAppPath());
        assertArrayEquals(new float[] { 100, 100 }, NativeBridge.getDisplayDPI(), 0);
    }

    @Test
    public void assets() {
        assertTrue(NativeBridge.fileExists("data", "level1.txt"));
        // A name must match a file exactly, and an empty folder finds nothing even for a name that
        // exists in data.
        assertFalse(NativeBridge.fileExists("data", "level1"));
        assertFalse(NativeBridge.fileExists("", "level1.txt"));
        // Filtering data by "level" keeps two of its three files; a filter that matches none gives
        // null rather than an empty array.
        assertEquals(Arrays.asList("level1.txt", "level2.txt"), Arrays.asList(NativeBridge.getFileList("data", "level")));
        assertEquals(3, NativeBridge.getFileList("data", "").length);
        assertNull(NativeBridge.getFileList("data", ".png"));
        assertEquals("level one", new String(NativeBridge.loadResource("data/level1.txt")));
        assertNull(NativeBridge.loadResource("data/missing.txt"));
        // An empty file yields null, just as a missing one does.
        assertNull(NativeBridge.loadResource("data/empty.txt"));
    }

    @Test
    public void shutdownFinishesAndDestroyCloses() {
        NativeBridge.requestShutdown();
        // requestShutdown only queues the finish, so the UI thread must run before isFinishing is
        // true.
        idle();
        assertTrue(game.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(calls.contains("probe destroy"));
        // Destroy reaches the plugin and the engine and also closes the bridge, emptying the app
        // path as close does.
        assertTrue(calls.contains("RenderShutdown[]"));
        assertEquals("", NativeBridge.getAppPath());
    }

    @Test
    public void lifecycleReachesPluginsAndEngine() {
        calls.clear();
        controller.pause();
        // The order is exact: the plugin hears the pause before the engine does, and nothing else
        // is recorded.
        assertEquals(Arrays.asList("probe pause", "ActivityPause[]"), calls);
        controller.resume();
        assertTrue(calls.contains("ActivityResume[]"));
        controller.windowFocusChanged(true);
        assertTrue(calls.contains("probe focus true"));
        Intent child = new Intent("child");
        game.startActivityForResult(child, 77);
        // receiveResult delivers the child's result through onActivityResult, which hands request
        // code 77 to the plugin.
        org.robolectric.Shadows.shadowOf(game).receiveResult(child, android.app.Activity.RESULT_OK, null);
        assertTrue(calls.contains("probe result 77"));
    }

    @Test
    public void requestIdsAreDistinct() {
        // GameServicesPlugin reserved 1000 to 1003 and BillingPlugin 1004 and 1005.
        assertEquals(1006, game.reserveRequestID());
        // Each call hands out the next free id after those reserved at start.
        assertEquals(1007, game.reserveRequestID());
    }

    private RenderView renderView() {
        // The content view's first child is the game's layout, and its first child is the
        // RenderView, the same path GameActivityTest checks.
        return (RenderView) ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void rendererCallsTheEngine() {
        RenderView view = renderView();
        calls.clear();
        // The renderer callbacks are called directly with null GL arguments, and each maps to one
        // engine call, in order.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 640, 480);
        view.onDrawFrame(null);
        view.surfaceDestroyed(view.getHolder());
        assertEquals(Arrays.asList("RenderSurfaceInit[]", "RenderSurfaceResize[640, 480]", "RenderFrame[]", "RenderSurfaceLost[]"), calls);
    }

    @Test
    public void touchesAndKeysReachTheEngine() {
        RenderView view = renderView();
        calls.clear();
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = 5 + i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 10 * (i + 1);
            at[i].y = 20 * (i + 1);
        }
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // When the second pointer goes down, both pointers in the event are registered again: 5 at
        // (10, 20) and 6 at (20, 40).
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // ACTION_POINTER_UP with no index bits means pointer index 0, so id 5 is released.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // A cancel carrying only pointer 6 releases it, leaving no pointer down.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, new MotionEvent.PointerProperties[] { ids[1] }, new MotionEvent.PointerCoords[] { at[1] }, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(Arrays.asList("TouchRegister[5, 10.0, 20.0]", "TouchRegister[5, 10.0, 20.0]", "TouchRegister[6, 20.0, 40.0]",
                "TouchRelease[5]", "TouchRelease[6]"), calls);
        calls.clear();
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)));
        assertTrue(game.onKeyUp(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE)));
        // Space reaches the engine as key code 62 and both of its calls return true; volume up
        // returns false and is not forwarded, so Android's default handling applies.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(Arrays.asList("SetKeyState[62, true]", "SetKeyState[62, false]"), calls);
    }
}
