/*
 * Reads the metadata of a local file on a background thread with MediaMetadataRetriever, through
 * the readTitle and release helpers that TrackInfoTask provides.
 */
package com.dalvito.simonandgarfunkel;

import android.media.MediaMetadataRetriever;

/** Reads the metadata of a track stored as a local file. */
public class LocalFileMetadataRetriever extends TrackInfoTask<String>
{
    public LocalFileMetadataRetriever(TrackInfoTaskCallbacks callbacks)
    {
        super(callbacks);
    }
    
    @Override
    protected TrackMetadata doInBackground(String... paths)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        
        try
        {
            retriever.setDataSource(paths[0]);
            return readTitle(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return TrackMetadata.empty();
        }
        finally
        {
            release(retriever);
        }
    }
}
