/*
 * commit runs the download on a new thread. run does a GET with 10-second timeouts, buffers a 2xx
 * body in memory and saves it to a private file. The listener is called at the end of run, after
 * either success or an IOException, with the response code and the data or null.
 */
package com.mivanex.funchat.android.utils.network;

import android.content.Context;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.game.GameSoundsSdCard;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// A GET download of one sound on a separate thread. A 2xx body is saved in the app's files under
// the name GameSoundsSdCard reads it back by, then the listener gets the response.

public class ConnectionGetForSounds implements Runnable
{
    private String mURL;
    private int mRequestID;
    private ConnectionGetListenerForSounds mListener;

    public ConnectionGetForSounds(String inURL, int inRequestID, ConnectionGetListenerForSounds inListener)
    {
        mURL = inURL;
        mRequestID = inRequestID;
        mListener = inListener;
    }
    public void commit()
    {
        // Each call starts another thread, so committing twice downloads twice.
        Thread t = new Thread(this);
        t.start();
    }
    public String getURL()
    {
        return mURL;
    }
    public void run()
    {
        // 502 is the code reported when no response is read.
        int responseCode = 502;
        byte[] data = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mURL).openConnection();
            // A timeout is an IOException. If it happens before a status is read, the listener
            // gets 502.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            responseCode = connection.getResponseCode();
            // For other codes the body is not read, no file is written, and the data stays null.
            if (responseCode >= 200 && responseCode < 300) {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                input.close();
                // The name comes from GameSoundsSdCard, so the file can be found again by the
                // sound's URL.
                String fileName = GameSoundsSdCard.createFileNameFromUrl(mURL);
                FileOutputStream file = ApplicationClass.getInstance().openFileOutput(
                        fileName, Context.MODE_PRIVATE);
                // If the write fails, the partial file is deleted and the error rethrown. The
                // listener then gets the 2xx code with null data.
                try {
                    file.write(output.toByteArray());
                    file.close();
                } catch (IOException e) {
                    try {
                        file.close();
                    } catch (IOException ignored) {
                    }
                    ApplicationClass.getInstance().deleteFile(fileName);
                    throw e;
                }
                // The data is set only after the file was written.
                data = output.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        mListener.listenToResponse(this, mRequestID, responseCode, data);
    }
}
