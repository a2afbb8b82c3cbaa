package com.dalvito.simonandgarfunkel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata in the background and hands it to the callbacks
 * on the main thread, unless the task was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata>
{
    private final TrackInfoTaskCallbacks callbacks;
    
    protected TrackInfoTask(TrackInfoTaskCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }
    
    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        callbacks.onMetadataReady(metadata);
    }
    
    /** The title that a retriever with its data source set reads, or empty() when it finds none. */
    static TrackMetadata readTitle(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        
        // An empty title counts as no title.
        if (title != null && title.length() > 0)
        {
            return new TrackMetadata(title);
        }
        
        return TrackMetadata.empty();
    }
    
    /**
     * Logs a failure instead of throwing, so it can sit in a finally block without hiding an
     * earlier exception.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
