/*
 * Static bridge between the native library "e2_native" and the Android side. init stores the
 * activity and its application context and then loads the library, and close clears both
 * references. Getters give native code the files directory, the version, the locale, the display
 * DPI and asset access. pluginCommand and requestShutdown post their work to the UI thread. The
 * getters that check for a null context return defaults after close, while the asset and command
 * methods need init to have run.
 */
package com.alsano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NativeBridge {
    // activity and context
    @SuppressLint("StaticFieldLeak")
    private static BaseActivity m_activity;
    @SuppressLint("StaticFieldLeak")
    private static Context m_context;

    /**
     * The statics are set before loadLibrary, so any call back from the library can already use
     * them.
     */
    public static void init(BaseActivity activity) {
        m_activity = activity;
        m_context = m_activity.getApplicationContext();
        System.loadLibrary("e2_native");
    }

    /**
     * After this, getAppPath and getAppVersion return "" and getDisplayDPI returns 100 by 100.
     */
    public static void close() {
        m_activity = null;
        m_context = null;
    }

    public static String getAppPath() {
        if(m_context == null) {
            return "";
        } else {
            return m_context.getFilesDir().toString();
        }
    }

    public static String getAppVersion() {
        if(m_context == null) {
            return "";
        } else {
            try {
                PackageInfo pInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
                // The long version code is narrowed to int; for example versionName "1.2" with
                // code 34 yields "1.2.34".
                int verCode = (int)PackageInfoCompat.getLongVersionCode(pInfo);
                return pInfo.versionName + "." + verCode;
            } catch (Exception ex) {
                LogError("getPackageInfo failed, exception: " + ex);
                return "";
            }
        }
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Falls back to 100 dpi on both axes when no context is set.
     */
    public static float[] getDisplayDPI() {
        if(m_context == null) {
            return new float[]{ 100.0f, 100.0f };
        }
        DisplayMetrics dm = m_context.getResources().getDisplayMetrics();
        return new float[] { dm.xdpi, dm.ydpi };
    }

    public static boolean fileExists(String path, String fileName) {
        try {
            // Only the direct entries of the asset folder are compared, and any exception,
            // including one from a missing context, yields false.
            String list[] = m_context.getAssets().list(path);
            for (String file : list) {
                if (file.equals(fileName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LogError("Exception in fileExists: " + ex);
        }
        return false;
    }

    public static String[] getFileList(String path, String postfix) {
        try {
            String list[] = m_context.getAssets().list(path);
            // A null or empty postfix returns the listing unfiltered.
            if(postfix == null || postfix.isEmpty()) {
                return list;
            }

            List<String> collectedStrings = new ArrayList<String>();
            for( String item : list){
                // This is a substring test, so postfix ".png" also matches "a.png.bak".
                if( item.contains(postfix)){
                    collectedStrings.add(item);
                }
            }
            // Callers can get three outcomes: null when nothing matches, an empty array when
            // listing throws, or the matching names.
            if(collectedStrings.size() == 0) {
                return null;
            }

            String[] outList = new String[collectedStrings.size()];
            collectedStrings.toArray(outList);
            return outList;
        } catch (Exception ex) {
            LogError("Exception in getFileList(" + path + "," + postfix + "): " + ex.toString());
        }
        return new String[0];
    }

    public static byte[] loadResource(String path) {
        try {
            AssetManager mgr = m_context.getAssets();
            InputStream stream = mgr.open(path, AssetManager.ACCESS_BUFFER);
            // The asset size is taken from available(), and an empty asset gives null rather than
            // an empty array.
            int len = stream.available();
            if(len == 0) {
                stream.close();
                return null;
            }
            byte[] bytes = new byte[len];
            // A single read is made, and a short read is trimmed; for example with 100 bytes
            // available and 60 read, a 60-byte copy is returned.
            len = stream.read(bytes,0, len);
            stream.close();
            if(len <= 0) {
                return null;
            }
            if(len < bytes.length) {
                return Arrays.copyOf(bytes,len);
            }
            return bytes;
        } catch (Exception ex) {
            LogError("Exception in loadResource(" + path + "): " + ex.toString());
        }
        return null;
    }

    public static boolean pluginCommand(String command_id, String strValue, int value) {
        // Unsupported commands are rejected on the calling thread, while supported ones are
        // queued, so true means dispatched rather than handled.
        if(!m_activity.isCommandSupported(command_id)) {
            return false;
        }
        // The plugin command runs on the UI thread because plugins work with the activity; the
        // captured parameters are effectively final.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                m_activity.pluginCommand(command_id, strValue, value);
            }
        });
        return true;
    }

    public static void requestShutdown() {
        // Returns immediately, and finish runs later on the UI thread.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                m_activity.finish();
            }
        });
    }

    /**
     * Implemented in e2_native and only usable once init has loaded the library.
     */
    public static native void LogError(String text);
    public static native void LogMessage(String text);
    public static native boolean GetDebugMode();
    public static native void RenderSurfaceInit();
    public static native void RenderSurfaceResize(int width, int height);
    public static native void RenderSurfaceLost();
    public static native void RenderFrame();
    public static native void RenderShutdown();
    public static native void ActivityPause();
    public static native void ActivityResume();
    public static native void TouchRegister(int touchID, float x, float y);
    public static native void TouchRelease(int touchID);
    public static native void SetKeyState(int keyCode, boolean down);
    public static native void SetAccelerometer(float x, float y, float z);
    public static native void PluginNotify(String command_id, String strValue, int value);
}
