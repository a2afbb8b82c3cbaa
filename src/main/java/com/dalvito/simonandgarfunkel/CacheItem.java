package com.dalvito.simonandgarfunkel;

/**
 * One entry of the audio cache: where the file of a source URI is kept,
 * whether it is complete there, its status and its index.
 */
public class CacheItem
{
    public enum EntryStatus
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean complete;
    public EntryStatus status = EntryStatus.NONE;
    /**
     * Empty rather than null until a path is set.
     */
    public String filePath = "";
    public int index;

    /**
     * A new entry each call: status NONE, no path, not complete.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
