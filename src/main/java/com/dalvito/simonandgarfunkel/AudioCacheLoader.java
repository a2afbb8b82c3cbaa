/*
 * Runs on the IntentService worker thread: it decodes the saved cache with AudioCacheMap.read and
 * reports the outcome in a broadcast limited to this app's package.
 */
package com.dalvito.simonandgarfunkel;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app's private file FILENAME and
 * broadcasts LOADED with it in extra AUDIO_CACHE, or ERROR (a missing file too).
 */
public class AudioCacheLoader
    extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
        Intent broadcastIntent;
        try {
            // openFileInput throws FileNotFoundException, an IOException, when nothing has been
            // saved yet, so that case takes the ERROR path.
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                AudioCacheMap cache = AudioCacheMap.read(in);
                broadcastIntent = new Intent("com.dalvito.simonandgarfunkel.AudioCacheLoader.broadcast.LOADED");
                broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.AUDIO_CACHE", cache);
            } finally {
                // If close throws after a good read, the catch replaces LOADED with ERROR.
                in.close();
            }
        } catch (IOException e) {
            broadcastIntent = new Intent("com.dalvito.simonandgarfunkel.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        // Both outcomes echo the file name, so a receiver can tell which file the answer is for.
        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
