/*
 * Receives the metadata a TrackInfoTask read, on the main thread.
 */
package com.dalvito.simonandgarfunkel;

public interface TrackInfoTaskCallbacks
{
    void onMetadataReady(TrackMetadata metadata);
}
