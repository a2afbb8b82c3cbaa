/*
 * Runs on the IntentService worker thread as the writing side of AudioCacheLoader: the map arrives
 * parcelled in the intent and is stored in the format the loader reads.
 */
package com.dalvito.simonandgarfunkel;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra AUDIO_CACHE to the app's private file
 * FILENAME and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver
    extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.dalvito.simonandgarfunkel.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier content of the file.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Buffered bytes reach the file on close, so a write failure there also turns the
                // result into ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR depending on result.
        Intent broadcastIntent = new Intent("com.dalvito.simonandgarfunkel.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
