/*
 * Natives other than logging, PluginNotify and GetDebugMode only record, so nothing renders and no
 * input reaches a game. calls is copy-on-write, so plugin threads can append while another thread
 * reads it.
 */
package com.alsano;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine, e2_native (a native library, not rebuilt): a Robolectric shadow of
 * NativeBridge's natives. It records every call in order, as "Name[arg, arg]", prints the log and
 * notify calls as one line each, and answers GetDebugMode from the property engine.debug.
 */
@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    private static void record(String name, Object... args) {
        calls.add(name + Arrays.toString(args));
    }

    private static void print(String name, Object... args) {
        record(name, args);
        System.out.println(name + Arrays.toString(args));
    }

    @Implementation protected static void LogError(String text) { print("LogError", text); }
    @Implementation protected static void LogMessage(String text) { print("LogMessage", text); }
    @Implementation protected static boolean GetDebugMode() { return Boolean.getBoolean("engine.debug"); }
    @Implementation protected static void RenderSurfaceInit() { record("RenderSurfaceInit"); }
    @Implementation protected static void RenderSurfaceResize(int width, int height) { record("RenderSurfaceResize", width, height); }
    @Implementation protected static void RenderSurfaceLost() { record("RenderSurfaceLost"); }
    @Implementation protected static void RenderFrame() { record("RenderFrame"); }
    @Implementation protected static void RenderShutdown() { record("RenderShutdown"); }
    @Implementation protected static void ActivityPause() { record("ActivityPause"); }
    @Implementation protected static void ActivityResume() { record("ActivityResume"); }
    @Implementation protected static void TouchRegister(int touchID, float x, float y) { record("TouchRegister", touchID, x, y); }
    @Implementation protected static void TouchRelease(int touchID) { record("TouchRelease", touchID); }
    @Implementation protected static void SetKeyState(int keyCode, boolean down) { record("SetKeyState", keyCode, down); }
    @Implementation protected static void SetAccelerometer(float x, float y, float z) { record("SetAccelerometer", x, y, z); }
    @Implementation protected static void PluginNotify(String command, String text, int value) { print("PluginNotify", command, text, value); }
}
