/*
 * Turns an asset's file descriptor into track metadata off the main thread, handing the descriptor
 * to MediaMetadataRetriever and reading the title through readTitle.
 */
package com.dalvito.simonandgarfunkel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of an asset track through its file descriptor. */
public class AssetRetriever extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetRetriever(TrackInfoTaskCallbacks callbacks)
    {
        super(callbacks);
    }
    
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        
        try
        {
            // Offset and length limit the read to the asset's own bytes within the file behind the
            // descriptor; an unreadable source throws a RuntimeException, which yields empty
            // metadata.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTitle(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return TrackMetadata.empty();
        }
        finally
        {
            // The task owns the descriptor: retriever and descriptor are released on both paths,
            // and a failed close is only logged.
            release(retriever);
            
            try
            {
                descriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
