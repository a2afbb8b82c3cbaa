/*
 * An immutable value: every field is set once, by a constructor. The title is never null, and
 * empty() gives one shared instance.
 */
package com.dalvito.simonandgarfunkel;

/**
 * What a track's source tells about it: the song title and, for a live
 * stream, the figures of its server's status page.
 */
public class TrackMetadata
{
    /**
     * One instance can serve every empty() call because none of its fields can change.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");
    
    private final String songTitle;
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    
    public TrackMetadata(String songTitle)
    {
        // A title alone leaves all six stream figures at zero.
        this(songTitle, 0, 0, 0, 0, 0, 0);
    }
    
    public TrackMetadata(String songTitle, int streamStatus, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate)
    {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }
    
    public static TrackMetadata empty()
    {
        return EMPTY;
    }
    
    public String getSongTitle()
    {
        return songTitle;
    }
}
