/*
 * Keeps an audio download cache as an Android service and exposes it through CacheStore by passing
 * the overridden methods on to the current cache object, with empty defaults when that object is
 * null. Downloads, saves and loads run in helper services that it starts with intents. Three inner
 * receivers take their result broadcasts, update entry status or swap in a loaded cache, and send
 * the results again under this service's own actions. Each cache status change is broadcast as
 * STATUS_CHANGE and then passed to an optional outside listener. A save or load in flight is
 * tracked by a pending name and a flag, and a queued load name is started once the current save
 * ends. onCreate must run first, since it sets the shared application context and registers the
 * receivers.
 */
package com.dalvito.simonandgarfunkel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dalvito.simonandgarfunkel.CacheItem.EntryStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
    extends Service
    implements CacheStore
{
    /**
     * Name of the last cache file whose load finished. onDestroy saves the cache under this name,
     * and while it is empty saveCache ignores that request.
     */
    String cacheFileName = "";
    /**
     * Load that waits for the current save to end. It is started by the saver receiver on any save
     * outcome and cleared once started or once that name finishes loading.
     */
    String queuedLoadName = "";

    /**
     * Current backing store for every delegating method. It is replaced by the map a load returns
     * and set to null in onDestroy, which is why each delegating method checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Optional outside listener. It gets each status change after the service has broadcast it,
     * because the cache's own listener is the service's wrapper and not this object.
     */
    private StatusListener statusListener;

    private final Handler handler = new Handler();
    /**
     * Set when a save or load is started and cleared when its result arrives, or when the matching
     * receiver is registered or unregistered.
     */
    private boolean saving;
    private boolean loading;

    /**
     * File name of the save or load in flight. Results whose file name differs are ignored, and a
     * second request for the same name is dropped while this one is pending.
     */
    private String pendingSaveName;
    private String pendingLoadName;

    /**
     * Each receiver is created and registered once in onCreate and set back to null in onDestroy,
     * so the null checks there prevent registering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /**
     * Handles the loader's three outcomes. Each acts only when the file name in the broadcast
     * matches pendingLoadName, so a result for a load that a later load has replaced does nothing.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvito.simonandgarfunkel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
                if (null != fileName && 
                    fileName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.cacheFileName = fileName;
                    // The whole cache object is replaced by the one carried in the broadcast. The
                    // new object has no listener of its own, so the wrapper is installed again
                    // below.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.dalvito.simonandgarfunkel.extra.AUDIO_CACHE");
                    // If this file was also queued behind a save, the queue entry is cleared so
                    // that it is not loaded a second time when the save finishes.
                    if (null != fileName && 
                            fileName.equals(AudioCacheService.this.queuedLoadName)) {
                        AudioCacheService.this.queuedLoadName = "";
                    }
                    // Same wrapper as in onCreate: broadcast the change first, then forward it to
                    // the outside listener if one is set.
                    AudioCacheService.this.cache.setStatusListener(
                            new CacheStore.StatusListener()
                            {
                                @Override
                                public void onStatusChanged(String fromURI, EntryStatus status)
                                {
                                    broadcastStatusChange(fromURI, status);
                                    if (null != statusListener) {
                                        statusListener.onStatusChanged(fromURI, status);
                                    }
                                }
                            });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    // Load state is cleared only after the LOADED broadcast has gone out.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.pendingLoadName = "";
                }
            } else if ("com.dalvito.simonandgarfunkel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // On cancel or error the current cache stays as it was; only the pending state is
                // cleared.
                String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
                if (null != fileName && 
                        fileName.equals(AudioCacheService.this.pendingLoadName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.pendingLoadName = "";
                }
            } else if ("com.dalvito.simonandgarfunkel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
                if (null != fileName && 
                        fileName.equals(AudioCacheService.this.pendingLoadName)) {
                    // The error broadcast carries no file name, so receivers cannot tell a failed
                    // load from a failed save.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Shared by the loader and saver receivers, so a cancelled load and a cancelled save produce
     * the same action, told apart only by the file name extra.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FILENAME", fileName);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Handles the saver's three outcomes for the pending save name. Every outcome clears save
     * state and then starts any queued load, so a load waiting on a save runs whether the save
     * succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvito.simonandgarfunkel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
                if (null != fileName && 
                    fileName.equals(AudioCacheService.this.pendingSaveName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.pendingSaveName = "";
                    // pendingSaveName is cleared before the queued load starts. If loadCache skips
                    // the name because that load is already pending, the reset below still drops
                    // it from the queue.
                    if (null != AudioCacheService.this.queuedLoadName && 
                            AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            } else if ("com.dalvito.simonandgarfunkel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
                if (null != fileName && 
                        fileName.equals(AudioCacheService.this.pendingSaveName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.pendingSaveName = "";
                    if (null != AudioCacheService.this.queuedLoadName && 
                            AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            } else if ("com.dalvito.simonandgarfunkel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
                if (null != fileName && 
                        fileName.equals(AudioCacheService.this.pendingSaveName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.pendingSaveName = "";
                    if (null != AudioCacheService.this.queuedLoadName && 
                            AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Generic error used for failed loads and saves and for download errors without a message. Its
     * FILE extra is empty, unlike the one deleteAudio sends.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Turns the downloader's progress broadcasts into entry statuses and service broadcasts. URIs
     * that are null, empty or unknown to the cache are ignored.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvito.simonandgarfunkel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI");
                if (null != fromURI && fromURI.length() > 0 && AudioCacheService.this.cache.isKnown(fromURI)) {
                    String toPath = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromURI, EntryStatus.DOWNLOADING);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI", fromURI);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                }
            }
            // Starts a new if chain rather than continuing the one above, but the action can equal
            // only one of the constants, so at most one branch runs.
            if ("com.dalvito.simonandgarfunkel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI");
                if (null != fromURI && fromURI.length() > 0 && AudioCacheService.this.cache.isKnown(fromURI)) {
                    String toPath = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.TO_PATH");
                    // The entry is flagged complete before its status becomes DOWNLOADED.
                    // deleteAudio undoes both by clearing the flag and setting READY.
                    AudioCacheService.this.cache.setEntryComplete(fromURI, true);
                    AudioCacheService.this.cache.setStatus(fromURI, EntryStatus.DOWNLOADED);
                    // The autoplay flag given to the downloader comes back here and is passed on,
                    // so whoever handles DOWNLOADED knows whether to start playback; it defaults
                    // to false.
                    boolean autoplay = intent.getBooleanExtra("com.dalvito.simonandgarfunkel.extra.AUTOPLAY", false);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI", fromURI);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                }
            } else if ("com.dalvito.simonandgarfunkel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI");
                if (null != fromURI && fromURI.length() > 0 && AudioCacheService.this.cache.isKnown(fromURI)) {
                    // A cancelled download only changes the entry status; the service sends no
                    // broadcast of its own.
                    AudioCacheService.this.cache.setStatus(fromURI, EntryStatus.CANCELLED);
                }
            } else if ("com.dalvito.simonandgarfunkel.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI");
                if (null != fromURI && fromURI.length() > 0 && AudioCacheService.this.cache.isKnown(fromURI)) {
                    AudioCacheService.this.cache.setStatus(fromURI, EntryStatus.ERROR);
                    String errMsg = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is sent on as ERROR_MESSAGE;
                    // otherwise the generic error without a message is sent.
                    if (null != errMsg && errMsg.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.ERROR_MESSAGE", errMsg);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }

    }

    /**
     * This and the CacheStore overrides below hand the call to the current cache. When cache is
     * null, as after onDestroy, getters return an empty entry, empty string, false or NONE, and
     * setters do nothing.
     */
    @Override
    public final CacheItem getEntry(String fromURI)
    {
        return (null != this.cache) ? this.cache.getEntry(fromURI) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath()
    {
        return (null != this.cache) ? this.cache.getCacheDirPath() : "";
    }

    /**
     * Only stores the outside listener. The cache keeps the service's wrapper listener, which
     * forwards to whatever this field holds at the time of each change.
     */
    @Override
    public final void setStatusListener(StatusListener statusListener)
    {
        this.statusListener = statusListener;
    }

    @Override
    public final void setEntryIndex(String fromURI, int index)
    {
        if (null != this.cache) { this.cache.setEntryIndex(fromURI, index); }
    }

    @Override
    public final void setEntryStatusAt(String fromURI, int index, EntryStatus status)
    {
        if (null != this.cache) { this.cache.setEntryStatusAt(fromURI, index, status); }
    }

    @Override
    public final void setStatus(String fromURI, EntryStatus status)
    {
        if (null != this.cache) { this.cache.setStatus(fromURI, status); }
    }

    @Override
    public final void setEntryPath(String fromURI, String filePath)
    {
        if (null != this.cache) { this.cache.setEntryPath(fromURI, filePath); }
    }
    
    @Override
    public final void setEntryComplete(String fromURI, boolean complete)
    {
        if (null != this.cache) { this.cache.setEntryComplete(fromURI, complete); }
    }

    /**
     * Returns true if the entry is already cached with its file on disk, or if a download was
     * started. Returns false for a null cache, a null or empty URI, or no connectivity. For
     * example, with overwrite false, a cached entry and an existing file, the status becomes READY
     * and ALREADY_IN_CACHE is sent with no download. If the file is missing, the code falls
     * through to a new download.
     */
    public final boolean downloadAudio(final String fromURI, boolean overwrite, boolean autoplay)
    {
        if (null != this.cache && null != fromURI && fromURI.length() > 0) {
            if (!overwrite && this.cache.isInCache(fromURI)) {
                final String toPath = this.cache.getFilePath(fromURI);
                final File file = new File(toPath);
                if (file.exists()) {
                    this.cache.setStatus(fromURI, EntryStatus.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI", fromURI);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // With no connectivity, nothing changes and the method returns false, so the entry's
            // status is left as it was.
            if (ConnectivityCheck.isAvailable()) {
                // The entry is marked QUEUED and given its generated path before the downloader
                // starts, so the downloader's broadcasts find a known entry.
                this.cache.setStatus(fromURI, EntryStatus.QUEUED);
                File cacheFolder = new File(this.cache.getCacheDirPath());
                // Creates the cache directory if needed so the downloader has a folder to write
                // into.
                cacheFolder.mkdirs();
                String toPath = this.cache.generateFilePath(fromURI);
                this.cache.setEntryPath(fromURI, toPath);
                
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI", fromURI);
                intent.putExtra("com.dalvito.simonandgarfunkel.extra.TO_PATH", this.cache.getFilePath(fromURI));
                intent.putExtra("com.dalvito.simonandgarfunkel.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalvito.simonandgarfunkel.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.dalvito.simonandgarfunkel.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.dalvito.simonandgarfunkel.extra.UNACCEPTABLE_MIME_TYPES",  unacceptable);
                startService(intent);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final boolean isKnown(String fromURI)
    {
        return (null != this.cache) ? this.cache.isKnown(fromURI) : false;
    }

    @Override
    public final boolean isInCache(String fromURI)
    {
        return (null != this.cache) ? this.cache.isInCache(fromURI) : false;
    }

    @Override
    public final EntryStatus getStatus(String fromURI)
    {
        return (null != this.cache) ? this.cache.getStatus(fromURI) : EntryStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromURI)
    {
        return (null != this.cache) ? this.cache.getFilePath(fromURI) : "";
    }

    @Override
    public final String getFileName(String fromURI)
    {
        return (null != this.cache) ? this.cache.getFileName(fromURI) : "";
    }

    @Override
    public final String generateFilePath(String fromURI)
    {
        return (null != this.cache) ? this.cache.generateFilePath(fromURI) : "";
    }

    /**
     * Starts the saver with the whole cache placed in the intent. A null or empty name, a null
     * cache, or a repeat of the pending name is ignored. A different name replaces the pending
     * one: after saveCache("a") then saveCache("b"), a SAVED result for "a" no longer matches and
     * is ignored.
     */
    final void saveCache(String fileName)
    {
        if (null != fileName && fileName.length() > 0 && null != this.cache && 
            !fileName.equals(this.pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the cache to be an AudioCacheMap, and any other CacheStore throws
            // a ClassCastException here.
            intent.putExtra("com.dalvito.simonandgarfunkel.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.dalvito.simonandgarfunkel.extra.FILENAME", fileName);
            // The pending name is set before the saver starts so that its result broadcast can be
            // matched.
            this.saving = true;
            this.pendingSaveName = fileName;
            startService(intent);
        }
    }
    
    /**
     * Starts the loader for the file, with the same guards and pending-name matching as saveCache.
     * When the name being loaded is also the queued one, the queue is cleared.
     */
    final void loadCache(String fileName)
    {
        if (null != fileName && fileName.length() > 0 && null != this.cache &&
            !fileName.equals(this.pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalvito.simonandgarfunkel.extra.FILENAME", fileName);
            this.loading = true;
            this.pendingLoadName = fileName;
            startService(intent);
            if (fileName.equals(this.queuedLoadName)) {
                this.queuedLoadName = "";
            }
        }
    }
    
    /**
     * Sets the application context shared through static fields of ConnectivityCheck and
     * AudioCacheMap, and replaces a null or EMPTY cache with a fresh map. It then installs the
     * status wrapper and registers the three receivers, resetting save and load state as each one
     * is registered.
     */
    @Override
    public void onCreate()
    {
        ConnectivityCheck.appContext = AudioCacheMap.appContext = getApplicationContext();
        if (null == this.cache || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setStatusListener(new StatusListener()
        {
            @Override
            public void onStatusChanged(String fromURI, EntryStatus status)
            {
                AudioCacheService.this.broadcastStatusChange(fromURI, status);
                if (null != statusListener) {
                    statusListener.onStatusChanged(fromURI, status);
                }
            }
        });

        if (null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.dalvito.simonandgarfunkel.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvito.simonandgarfunkel.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalvito.simonandgarfunkel.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvito.simonandgarfunkel.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                this.registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.dalvito.simonandgarfunkel.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalvito.simonandgarfunkel.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvito.simonandgarfunkel.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                this.registerAppReceiver(saverReceiver, intentFilter);
                this.saving = false;
                this.pendingSaveName = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.dalvito.simonandgarfunkel.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalvito.simonandgarfunkel.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvito.simonandgarfunkel.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                this.registerAppReceiver(loaderReceiver, intentFilter);
                this.loading = false;
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * On API 33 and above, receivers are registered as not exported, so other apps cannot send to
     * them. Older versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no results of the final save are received here.
     * Clearing pendingSaveName before saveCache stops the save from being dropped as a duplicate.
     * It must also run before cache is set to null, because saveCache skips a null cache. If
     * nothing was ever loaded, cacheFileName is empty and no save happens.
     */
    @Override
    public void onDestroy()
    {
        if (null != downloaderReceiver) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.saving = false;
            this.pendingSaveName = "";
        }
        if (null != loaderReceiver) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.pendingLoadName = "";
        }
        saveCache(cacheFileName);

        // Detaching the listener stops the old cache object from calling back into the destroyed
        // service.
        if (null != cache) {
            cache.setStatusListener(null);         
        }
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder that wraps this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again.
        return true; // request onRebind()
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to a fixed default file
     * name when none is given, START and SET_ITEM do nothing, and unknown actions are ignored.
     * START_NOT_STICKY means the system does not restart the service after killing it unless new
     * intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.dalvito.simonandgarfunkel.AudioCache.action.START")) {
            // nothing to do for this action
        } else if (action.equals("com.dalvito.simonandgarfunkel.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
            if (null == fileName || fileName.length() == 0) {
                fileName = "com.dalvito.simonandgarfunkel_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.dalvito.simonandgarfunkel.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FILENAME");
            if (null == fileName || fileName.length() == 0) {
                fileName = "com.dalvito.simonandgarfunkel_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.dalvito.simonandgarfunkel.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.dalvito.simonandgarfunkel.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalvito.simonandgarfunkel.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalvito.simonandgarfunkel.extra.AUTOPLAY", false);
            downloadAudio(fromURI, overwrite, autoplay);
        } else if (action.equals("com.dalvito.simonandgarfunkel.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI");
            deleteAudio(fromURI);
        }
        return Service.START_NOT_STICKY;
    }
    
    /**
     * Returns true whenever the URI is non-empty and in the cache, even if its path is empty or
     * the file is already gone, and false otherwise. When the file exists, FileDeleteTask removes
     * it and reports through the callback. When the file is missing, the entry is reset to
     * incomplete and READY with no broadcast.
     */
    public final boolean deleteAudio(final String fromURI) {
        if (null != this.cache && null != fromURI && fromURI.length() > 0) {
                if (this.cache.isInCache(fromURI)) {
                        final String filePath = this.cache.getFilePath(fromURI);
                        if (null != filePath && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                FileDeleteTask delTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean okay)
                                        {
                                            if (okay) {
                                                // The callback goes through the service's own
                                                // setters, which do nothing if onDestroy has set the
                                                // cache to null by the time the result arrives.
                                                AudioCacheService.this.setEntryComplete(fromURI, false);
                                                AudioCacheService.this.setStatus(fromURI, EntryStatus.READY);
                                                Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.DELETED");
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI", fromURI);
                                                broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.TO_PATH", filePath);
                                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                                            } else {
                                                // The error text comes from a string resource filled
                                                // in with the file path, and the FILE extra carries
                                                // the URI, not the path.
                                                final String errMsg = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                                                Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.ERROR");
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.ERROR_MESSAGE", errMsg);
                                                broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FILE", fromURI);
                                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                                            }
                                        }
                                    });
                                // The file path is the task's only argument; the URI and path the
                                // callback uses are the final locals captured above.
                                delTask.execute(filePath);
                            } else {
                                this.cache.setEntryComplete(fromURI, false);
                                this.cache.setStatus(fromURI, EntryStatus.READY);
                            }
                        }
                        return true;
                }
        }
        return false;
    }

    /**
     * Called from the cache's status wrapper. The status is sent as its enum constant name and the
     * URI under the FILE extra, so receivers must map the name back to an EntryStatus.
     */
    final void broadcastStatusChange(String fromURI, EntryStatus status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvito.simonandgarfunkel.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FILE", fromURI);
        sendBroadcast(broadcastIntent);
    }
}
