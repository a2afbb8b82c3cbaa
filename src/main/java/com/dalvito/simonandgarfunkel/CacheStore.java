package com.dalvito.simonandgarfunkel;

/**
 * The audio cache as its users see it: the entries, by source URI, of the
 * files downloaded to the cache folder.
 */
public interface CacheStore
{
    /**
     * Receives an entry's new status together with the source URI that keys it.
     */
    interface StatusListener
    {
        void onStatusChanged(String fromURI, CacheItem.EntryStatus status);
    }

    /**
     * Entries are looked up by the source URI, not by the cached file's path.
     */
    CacheItem getEntry(String fromURI);

    String getCacheDirPath();

    void setStatusListener(StatusListener statusListener);

    void setEntryIndex(String fromURI, int index);

    /**
     * Sets the index and the status of the entry in one call.
     */
    void setEntryStatusAt(String fromURI, int index, CacheItem.EntryStatus status);

    void setStatus(String fromURI, CacheItem.EntryStatus status);

    void setEntryPath(String fromURI, String filePath);

    void setEntryComplete(String fromURI, boolean complete);

    boolean isKnown(String fromURI);

    boolean isInCache(String fromURI);

    CacheItem.EntryStatus getStatus(String fromURI);

    String getFilePath(String fromURI);

    String getFileName(String fromURI);

    String generateFilePath(String fromURI);
}
