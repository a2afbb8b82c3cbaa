/*
 * Keeps one CacheItem per source URI in insertion order; getters never add entries, while setters
 * create them on first use. Only setStatus informs the listener, and only on a real change. One
 * byte format, written by write and parsed by read, serves the save file and the Parcel; the
 * listener is in neither, so a copy made from either has none.
 */
package com.dalvito.simonandgarfunkel;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvito.simonandgarfunkel.CacheItem.EntryStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by source URI. The files are kept in the
 * "audio" folder of the app's external cache directory (the application
 * context is set by AudioCacheService.onCreate).
 */
public class AudioCacheMap
    implements CacheStore, Parcelable
{
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    static Context appContext;

    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
    private StatusListener statusListener;

    public AudioCacheMap()
    {
    }

    /**
     * A URI seen for the first time gets a CacheItem.empty() stored under it, so later field
     * writes stay in the map.
     */
    private CacheItem entry(String fromURI)
    {
        CacheItem item = entries.get(fromURI);
        if (null == item) {
            item = CacheItem.empty();
            entries.put(fromURI, item);
        }
        return item;
    }

    @Override
    public CacheItem getEntry(String fromURI)
    {
        // Unlike entry, a miss returns an item that is not stored, so looking up an unknown URI
        // leaves isKnown false.
        CacheItem item = entries.get(fromURI);
        return (null != item) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath()
    {
        // appContext must be set first; getExternalCacheDir returns null when external storage is
        // unavailable, which leaves the relative path "audio".
        return new File(appContext.getExternalCacheDir(), "audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener statusListener)
    {
        this.statusListener = statusListener;
    }

    @Override
    public void setEntryIndex(String fromURI, int index)
    {
        entry(fromURI).index = index;
    }

    @Override
    public void setEntryStatusAt(String fromURI, int index, EntryStatus status)
    {
        entry(fromURI).index = index;
        setStatus(fromURI, status);
    }

    @Override
    public void setStatus(String fromURI, EntryStatus status)
    {
        CacheItem item = entry(fromURI);
        // Setting the status an entry already has changes nothing and fires no event.
        if (item.status != status) {
            item.status = status;
            if (null != statusListener) {
                statusListener.onStatusChanged(fromURI, status);
            }
        }
    }

    @Override
    public void setEntryPath(String fromURI, String filePath)
    {
        entry(fromURI).filePath = filePath;
    }

    @Override
    public void setEntryComplete(String fromURI, boolean complete)
    {
        entry(fromURI).complete = complete;
    }

    @Override
    public boolean isKnown(String fromURI)
    {
        return entries.containsKey(fromURI);
    }

    @Override
    public boolean isInCache(String fromURI)
    {
        return getEntry(fromURI).complete;
    }

    @Override
    public EntryStatus getStatus(String fromURI)
    {
        return getEntry(fromURI).status;
    }

    @Override
    public String getFilePath(String fromURI)
    {
        return getEntry(fromURI).filePath;
    }

    @Override
    public String getFileName(String fromURI)
    {
        return new File(getFilePath(fromURI)).getName();
    }

    /**
     * The cache folder's file for the URI: its last path segment (unsafe
     * characters replaced), after a hash of the whole URI so that URIs
     * ending in the same name get different files.
     */
    @Override
    public String generateFilePath(String fromURI)
    {
        String name = Uri.parse(fromURI).getLastPathSegment();
        name = (null != name) ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // %08x prints the 32-bit hash as eight hex digits, two's complement for negative values,
        // so -1 gives "ffffffff".
        return new File(getCacheDirPath(), String.format("%08x", fromURI.hashCode()) + name).getPath();
    }

    /** Writes the entries for {@link #read}. */
    void write(DataOutputStream out) throws IOException
    {
        // Layout: entry count, then per entry the URI, file path and status name as modified
        // UTF-8, the index as an int and the complete flag as a boolean, in map order.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.status.name());
            out.writeInt(item.index);
            out.writeBoolean(item.complete);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap();
        // A count of 0 or less gives an empty map; a repeated URI overwrites the earlier item,
        // which keeps its first position; a stream that ends early throws EOFException.
        for (int n = in.readInt(); n > 0; --n) {
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            // Status is stored by constant name, so valueOf must find a constant of that name in
            // EntryStatus.
            item.status = EntryStatus.valueOf(in.readUTF());
            item.index = in.readInt();
            item.complete = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /** The parcel holds the entries as the save file does ({@link #write}). */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
