/*
 * Fetches the text at a URL on a background thread and passes it back to the native side. A read
 * command passes the URL as the string parameter along with an integer the caller chooses, and the
 * result notification echoes that integer so the caller can match responses to requests. Failures
 * of any kind come back as an empty string, so an empty body and an error look the same. Activity
 * lifecycle events are ignored.
 */
package com.alsano.http;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class HTTPReader extends BasePlugin
{

    private static final String HTTP_READER_READ_COMMAND = "http_reader_read";
    private static final String HTTP_READER_RESULT_NOTIFY = "http_reader_result";

    public HTTPReader()
    {
        registerCommand(HTTP_READER_READ_COMMAND);
    }

    @Override
    public boolean OnCommand(BaseActivity _activity, String _command, String _sparam, int _iparam)
    {
        if (_command.equals(HTTP_READER_READ_COMMAND))
        {
            readHTTP(_sparam, _iparam);
            return true;
        }
        return false;
    }

    private void readHTTP(final String address, final int callback_value)
    {
        if (DEBUG_MODE)
            NativeBridge.LogMessage("readHTTP( " + address + " , " + callback_value + " )");
        try
        {
            // Each request gets a new thread so the network I/O stays off the calling thread; the
            // notification is sent from that worker thread after OnCommand has already returned.
            new Thread()
            {
                @Override
                public void run()
                {
                    NativeBridge.PluginNotify(HTTP_READER_RESULT_NOTIFY, doReadHTTP(address), callback_value);
                }
            }.start();
        }
        catch (Exception e)
        {
            // Reached only if creating or starting the thread throws; errors during the read
            // itself are handled inside doReadHTTP.
            NativeBridge.PluginNotify(HTTP_READER_RESULT_NOTIFY, "", callback_value);
        }
    }

    private String doReadHTTP(String address)
    {
        try
        {
            URL url = new URL(address);
            URLConnection con = url.openConnection();

            // The reader uses the platform default charset, not any charset the response declares.
            BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = rd.readLine()) != null)
            {
                // readLine strips line endings, so a two-line body "a" newline "b" is returned as
                // "ab".
                builder.append(line);
            }
            rd.close();

            return builder.toString();

        }
        catch (Exception e)
        {
            // The error is logged only in debug mode; the caller just receives the empty string.
            if (DEBUG_MODE)
                NativeBridge.LogError("ReadHTTP failed: " + e);
        }
        return "";
    }

    @Override
    public void OnActivityCreate(BaseActivity _activity)
    {
    }

    @Override
    public void OnActivityWindowFocusChanged(BaseActivity _activity, boolean hasFocus)
    {
    }

    @Override
    public void OnActivityPause(BaseActivity _activity)
    {
    }

    @Override
    public void OnActivityResume(BaseActivity _activity)
    {
    }

    @Override
    public void OnActivityDestroy(BaseActivity _activity)
    {
    }

    @Override
    public void OnActivityStop(BaseActivity _activity)
    {
    }

    @Override
    public void OnActivityStart(BaseActivity _activity)
    {
    }
}
