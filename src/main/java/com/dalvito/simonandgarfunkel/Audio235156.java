/*
 * Runs a music-player screen: a RecyclerView playlist with transport, shuffle and repeat controls
 * whose commands go to AudioService as started-service intents, while a binding to the same
 * service supplies state, position and duration for the seek bar. The playlist is built straight
 * from string-array resources or, when Playlist.isExpandable holds, loaded, expanded and saved
 * through Audio235156_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist reconciled with the service's copy. Shuffle and repeat modes persist in shared
 * preferences and are applied to both copies. A per-track context menu sets sounds through a
 * permission chain, shares text or opens a metadata dialog. Receivers and the binding live from
 * onStart to onStop.
 */
package com.dalvito.simonandgarfunkel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio235156 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Assigned from the binder in playbackConnection and cleared only in onDestroy, so after
     * onStop unbinds it can still hold the last service; the methods here null-check it before
     * use.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; when it is null the context-menu download and delete actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation of cache entries with files and playback; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    /**
     * Root of the inflated track-info layout for dialog 2, created in onCreateDialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog. fillTrackInfo sets them, onSaveInstanceState stores
     * each one and onCreate reads them back, so an open dialog shows the same text after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched while progress dialog 3 is up; saved under
     * "GettingTrackInfo" so a recreated activity knows a fetch was under way, and cleared by
     * showTrackInfo, a failed asset open or cancelling the dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata retriever; kept so cancelling dialog 3 or destroying the activity can
     * cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isDifferentHtml; when the two match, onPrepareDialog
     * skips the HTML retrieval and shows empty metadata straight away. Declared volatile, so a
     * write from another thread is seen by the UI thread.
     */
    volatile String lastBad7HtmlUri;
    /**
     * True when the playlist goes through Audio235156_PlaylistManager rather than being built from
     * resources; onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts the first track and
     * then clears the flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * refreshMenuItem stays null unless the options menu was built with needRefreshAction set, so
     * showRefreshAction and hideRefreshAction must tolerate null.
     */
    protected RecyclerView playlistView; protected LinearLayoutManager layoutManager; private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it and it is also carried through saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    private int toolbarSwatchColor;
    /**
     * Position of this class in R.array.activity_000_classes, found once in onCreate; stays -1
     * when the class is not listed, and is passed to ActivityLabels when share text needs the
     * activity's name.
     */
    int activityIndex = -1;
    /**
     * True from the moment showTrackInfo schedules dialog 2 until the user presses OK or cancels
     * it; onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * pendingRequestCode and pendingListPos hold which sound type was asked for (1 ringtone, 2
     * notification, 3 alarm) and the playlist position across permission dialogs, the system
     * settings screen and permission results; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingListPos = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * shown instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and labels; applyToolbarColors replaces this initial value from the
     * toolbar theme or the swatch text colour.
     */
    private int activeColor = -536870913;
    /**
     * Tint for controls in their off state, such as sequential shuffle or repeat off;
     * applyToolbarColors derives it from the active colour.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called; onStop unbinds when either is set, which also covers a bind
     * that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context-menu entries added in onCreateContextMenu and their
     * handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    
    /**
     * Flipped on every blink tick; the current-time label is shown when it was true and hidden
     * when it was false.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * retriever callbacks run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Called when the bind from onStart or playTrackAt completes. It caches the service, refreshes
     * the seek bar and starts blinking if paused, then reconciles playlists: if the service
     * already holds a non-empty playlist that isSamePlaylist as this one, the service's object is
     * adopted so its current index and state show here; if the service holds none or an empty one,
     * this activity's playlist is handed over.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a LocalBinder from the same process, so the service object is taken
            // from its serviceRef and used directly.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;
            updateProgressUi();
            
            // A service that is already paused when this screen connects makes the current-time
            // label blink at once, matching what the Paused broadcast would do.
            if (audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist incomingPlaylist = audioService.getPlaylist();
                
                if (incomingPlaylist != null && incomingPlaylist.size() != 0)
                {
                    // Only a matching playlist is adopted; a different non-empty playlist in the
                    // service is left playing and this screen keeps its own list, so
                    // isPlayingCurrentPlaylist stays false and the controls stay idle.
                    if (playlist.isSamePlaylist(incomingPlaylist))
                    {
                        // Swapping in the service's object lets its current index and player state
                        // show in the list; startPosition 0 and setResumeOnReady(false) are set on
                        // the service at the same time.
                        playlist = incomingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnReady(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        
                        if (adapter != null)
                        {
                            adapter.setPlaylist(incomingPlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no tracks, so it receives this activity's playlist with
                    // playback starting from position 0 and no resume once the player is ready.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnReady(false);
                }
                
                // A refresh requested before the service connected is honoured here by starting
                // the first track, and the flag is cleared so it fires once.
                if (pendingPlaylistRefresh)
                {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            
            // Shuffle and repeat icons are redrawn from the saved preferences now that the service
            // is available.
            updateModeIndicators();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    
    /**
     * Called when AudioCacheService connects; it makes the service use this activity's cache file
     * "Audio235156_cache.dat". A service with no file loads it and returns at once; a service
     * holding another file is given this name in queuedLoadName before saveCache is called on its
     * current file; a service already on this file has its queued name cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheServiceBound = true;
            
            AudioCacheService audioCacheService = cacheService;
            String cacheFileName = "Audio235156_cache.dat";
            
            if (cacheFileName.length() > 0)
            {
                // A null or empty cacheFileName means the service has nothing loaded, so loading
                // directly needs no save first.
                if (audioCacheService.cacheFileName == null || audioCacheService.cacheFileName.length() == 0)
                {
                    audioCacheService.loadCache(cacheFileName);
                    return;
                }
                
                if (!cacheFileName.equals(audioCacheService.cacheFileName))
                {
                    // queuedLoadName is written before saveCache is called, so the wanted file
                    // name is already recorded on the service when the save of the old file
                    // begins.
                    audioCacheService.queuedLoadName = cacheFileName;
                    audioCacheService.saveCache(audioCacheService.cacheFileName);
                }
                else
                {
                    // The service already uses this file, so any load queued by another screen is
                    // dropped by clearing the name.
                    audioCacheService.queuedLoadName = "";
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself keeps its last value; only the bound flag and cacheStore are
            // reset.
            cacheServiceBound = false;
            cacheStore = null;
        }
    };
    
    /**
     * BlinkHelper runs this on its own handler; startBlinking schedules the first run after
     * helper.interval and stopBlinking removes it. Each run toggles the current-time label between
     * visible and invisible, doing nothing while the label has not been looked up.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                blinkOn = !blinkOn;
            }
        }
    });
    
    /**
     * Polls the bound service once a second while it plays and mirrors the position in the seek
     * bar and current-time label. It reschedules itself only when isPlaying is true, so polling
     * stops by itself after a pause or stop; a position of -1 means the service has none and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progressMs = audioService.getCurrentPosition();
                    
                    if (progressMs != -1)
                    {
                        seekBar.setProgress(progressMs);
                        setCurrentTimeText(TimeFormatter.format(progressMs));
                    }
                    else
                    {
                        // Passing -1 to setProgress is clamped by the SeekBar to its minimum, so
                        // the bar shows the start.
                        seekBar.setProgress(progressMs);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // postDelayed on the seek bar uses the view's UI-thread queue; one second
                        // gives one label update per displayed second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Builds share text for a track. With a title, the artist, album and year present are joined
     * with ", " in parentheses; for example title "Song", no artist, album "Best", year "1970"
     * gives "Song (Best, 1970)". Web links add " " and the uri. Without a title the uri alone is
     * used, and with neither the label is empty. The label is then formatted into
     * R.string.listening_to, so the returned text contains that resource even when the label is
     * empty.
     */
    private String formatTrackLabel(AudioItem trackItem)
    {
        String trackLabel = "";
        
        if (trackItem != null)
        {
            if (trackItem.title != null && trackItem.title.length() > 0)
            {
                trackLabel = trackItem.title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, so a bare title stays "Song" without "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackLabel = trackLabel + " (";
                    
                    if (hasArtist)
                    {
                        trackLabel = trackLabel + artist;
                        
                        if (hasAlbum)
                        {
                            trackLabel = trackLabel + ", " + album;
                        }
                        
                        if (hasYear)
                        {
                            trackLabel = trackLabel + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackLabel = trackLabel + album;
                        
                        if (hasYear)
                        {
                            trackLabel = trackLabel + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackLabel = trackLabel + year;
                    }
                    
                    trackLabel = trackLabel + ")";
                }
                
                // For a web link the uri follows the title part, separated by one space;
                // trackLabel always holds the title here, so the space is always added.
                if (trackItem.isWebLink())
                {
                    if (trackLabel.length() > 0)
                    {
                        trackLabel = trackLabel + " ";
                    }
                    
                    trackLabel = trackLabel + trackItem.uri;
                }
            }
            else if (trackItem.uri != null && trackItem.uri.length() > 0)
            {
                trackLabel = trackItem.uri;
            }
        }
        
        return getString(R.string.listening_to, new Object[] {
                trackLabel
        });
    }
    
    /**
     * Second step of setting a track as a sound, reached once system-settings write access is
     * available. It stores the request in pendingRequestCode and pendingListPos; when
     * WRITE_EXTERNAL_STORAGE is missing it either shows a rationale dialog or asks directly, and
     * onRequestPermissionsResult finishes the job with pendingListPos. When the permission is
     * already granted it applies the setting at once and clears the pending values. requestCode 1,
     * 2 and 3 stand for ringtone, notification and alarm.
     */
    private void requestStoragePermissionForSetting(int requestCode, int listPos)
    {
        pendingRequestCode = requestCode;
        pendingListPos = listPos;
        
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // The rationale dialog uses one click listener for both buttons (see
                // showConfirmDialog); OK asks for the permission with the stored request code, and
                // any other button or a cancel clears the pending request so a later result is not
                // applied.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingListPos = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio235156.this,
                                    (new String[]
                                            {
                                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                            }), pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingListPos = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingListPos = -1;
                    }
                });
                // Returning here leaves the pending values set only if the user chooses OK; the
                // permission request itself is made from the dialog.
                return;
            }
            
            // No rationale needed, so the system prompt is shown directly; the request code passed
            // is the same 1, 2 or 3 that onRequestPermissionsResult switches on.
            ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
        }
        else
        {
            // Permission already granted: the request code picks the RingtoneManager type; any
            // other code applies nothing, and the pending values are cleared either way.
            switch (requestCode)
            {
            case 1:
                setItemAsType(listPos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsType(listPos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsType(listPos, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            pendingRequestCode = -1;
            pendingListPos = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest age
     * in milliseconds the stored copy may have. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; onCreate and onRestart
     * pass DateUtils.DAY_IN_MILLIS, and onCreate passes 0 when a track-info fetch or dialog was in
     * progress before recreation.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.action.LOAD", null, this,
                Audio235156_PlaylistManager.class);
        intent.putExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.FILENAME", "Audio235156_playlist.json");
        intent.putExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
    /**
     * Fills the track-info dialog fields from a track and the metadata a retriever returned. With
     * real metadata, a non-empty song title is added under the track title after two line
     * separators, for example "Radio One" and "Tune" give "Radio One", a blank line, then "Tune";
     * the stream section lists online or offline status, current and unique listeners, peak,
     * maximum and bitrate, one per line with no trailing separator. Null metadata, or the object
     * TrackMetadata.empty() returns, gives the bare title and no stream section.
     */
    private void fillTrackInfo(AudioItem trackItem, TrackMetadata metadata)
    {
        // The second test compares references with what TrackMetadata.empty() returns, so the
        // empty-metadata object passed by onPrepareDialog takes the else branch.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = trackItem.title
                        + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = trackItem.title;
            }
            
            String shoutcast = "";
            
            // A streamStatus other than 0 counts as online; 0 selects the offline text.
            if (metadata.streamStatus != 0)
            {
                shoutcast = shoutcast + getString(R.string.metadata_status_online) + lineSeparator;
            }
            else
            {
                shoutcast = shoutcast + getString(R.string.metadata_status_offline) + lineSeparator;
            }
            
            shoutcast = shoutcast + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + lineSeparator;
            shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
            shoutcast = shoutcast + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
            shoutcast = shoutcast + getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = shoutcast;
        }
        else
        {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for any track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }
    
    /**
     * Completion path for every metadata retriever. It drops the task and pending item at once,
     * then posts to the UI-thread handler the steps that must run in order: remove progress dialog
     * 3, fill the fields, reset the scroll to the top, mark the info as showing and show dialog 2,
     * whose onPrepareDialog reads those fields.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio235156.this.showDialog(2);
                    Audio235156.this.isDifferentHtml(trackItem.uri);
                }
            });
        }
    }
    
    /**
     * Applies a shuffle mode to this activity's playlist and to the service's copy, stores it
     * under "PLAYLIST_MODE" and optionally shows a toast. Both copies are changed so the list here
     * and the order the service plays stay in step; the menu items pass a null message so no toast
     * appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist incomingPlaylist = null;
        
        if (audioService != null)
        {
            incomingPlaylist = audioService.getPlaylist();
        }
        
        // The service's playlist may be a different object from this one, so it is updated
        // separately.
        if (incomingPlaylist != null)
        {
            incomingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffleListCopied = false;
                
                if (playlist != null)
                {
                    // Reuse this activity's shuffle order when both playlists have the same tracks
                    if (playlist.shuffleOrder != null
                            && (incomingPlaylist.tracks == null || incomingPlaylist.tracks.size() == 0
                                    || playlist.shuffleOrder.size() == incomingPlaylist.tracks.size()))
                    {
                        // The order is copied into a new list, so later reshuffling one playlist
                        // does not reorder the other.
                        incomingPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffleListCopied = true;
                    }
                }
                
                // No usable order to copy, for example this activity has no playlist or the sizes
                // differ (12 tracks here, 10 in the service), so the service's playlist shuffles
                // on its own.
                if (!shuffleListCopied)
                {
                    incomingPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        // The preferences file name is shared with getSavedShuffleMode and getSavedRepeatMode, and
        // commit writes synchronously, so a following read sees the new mode.
        SharedPreferences preferences = getSharedPreferences("com.dalvito.simonandgarfunkel.AudioActivity", Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * Tints the shuffle button by mode: SHUFFLE only changes the tint to the active colour, while
     * SEQUENTIAL and any other value also reset the drawable to the plain shuffle icon with the
     * inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Picks the repeat icon and tint by mode: ONE_TRACK uses the repeat-one drawable, ALL_TRACKS
     * the plain repeat drawable, both in the active colour; OFF and any other value use the plain
     * drawable in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null)
        {
            switch (mode)
            {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Applies a repeat mode to the service and to this activity's playlist, stores its name under
     * "REPEAT_MODE" in the shared preferences file and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences preferences = getSharedPreferences("com.dalvito.simonandgarfunkel.AudioActivity", Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * Shows an OK/Cancel dialog. The Cancel button is set by writing the builder's parameters
     * directly and reuses okListener, so one listener handles both buttons and must switch on
     * which (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener);
        builder.P.mNegativeButtonText = builder.P.mContext.getText(android.R.string.cancel);
        builder.P.mNegativeButtonListener = okListener;
        builder.setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Shows the pause button only when playing is true and the service is playing this screen's
     * playlist; otherwise the play button shows. Both buttons are looked up lazily because onStop
     * does not clear them but onCreate may have run before the layout held them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean currentPlaylistPlaying = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (currentPlaylistPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            if (currentPlaylistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Returns true only for a non-null uri that differs from lastBad7HtmlUri; a null uri returns
     * false, and while lastBad7HtmlUri is null any non-null uri returns true.
     */
    private boolean isDifferentHtml(String uri)
    {
        if (uri != null && !uri.equals(lastBad7HtmlUri))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * First step of setting a track as a sound when the app cannot yet write system settings. It
     * stores the request, asks for confirmation, and on OK opens the system MANAGE_WRITE_SETTINGS
     * screen for this package with request code 50; onActivityResult then continues with
     * requestStoragePermissionForSetting. Any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int listPos)
    {
        pendingRequestCode = requestCode;
        pendingListPos = listPos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingListPos = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dalvito.simonandgarfunkel"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingListPos = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingListPos = -1;
                    }
                });
    }
    
    // Hands the new playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a bound service and a new playlist; with a service that has
        // no playlist, the new one is simply handed over below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                Playlist current = playlist;
                boolean samePlaylist;
                
                // The comparison is made with this activity's playlist field, not newPlaylist;
                // both callers assign the new playlist to that field before calling, so in
                // practice the service's playlist is compared with the new one, first by identity
                // and then field by field with ObjectUtil.equal.
                if (current == servicePlaylist)
                {
                    samePlaylist = true;
                }
                else if (current instanceof Playlist)
                {
                    Playlist other = current;
                    samePlaylist = ObjectUtil.equal(servicePlaylist.name, other.name)
                            && ObjectUtil.equal(servicePlaylist.path, other.path)
                            && ObjectUtil.equal(servicePlaylist.source, other.source)
                            && ObjectUtil.equal(servicePlaylist.folder, other.folder)
                            && ObjectUtil.equal(servicePlaylist.shuffleMode, other.shuffleMode)
                            && ObjectUtil.equal(servicePlaylist.type, other.type)
                            && ObjectUtil.equal(servicePlaylist.repeatMode, other.repeatMode)
                            && ObjectUtil.equal(servicePlaylist.state, other.state)
                            && ObjectUtil.equal(servicePlaylist.tracks, other.tracks)
                            && ObjectUtil.equal(servicePlaylist.shuffleOrder, other.shuffleOrder);
                }
                else
                {
                    samePlaylist = false;
                }
                
                if (!samePlaylist)
                {
                    // A service playing some other playlist returns early, so the new list is not
                    // forced onto it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    
                    // The service's own index is kept when it still points at the item the service
                    // reports as current; otherwise the item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    
                    findByUri:
                    {
                        if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem item = audioService.getCurrentItem();
                            
                            if (item != null)
                            {
                                // The labelled blocks act as early exits: breaking out of
                                // findByItem keeps the index of an equal track, falling through
                                // sets -1, and the uri search runs only then. Breaking out of
                                // findByUri skips the -1 assignments, so the matched index
                                // survives.
                                findByItem:
                                {
                                    if (newPlaylist.tracks != null && item != null)
                                    {
                                        int size = newPlaylist.tracks.size();
                                        
                                        for (index = 0; index < size; index++)
                                        {
                                            if (item.equals(newPlaylist.tracks.get(index)))
                                            {
                                                break findByItem;
                                            }
                                        }
                                    }
                                    
                                    index = -1;
                                }
                                
                                if (index == -1)
                                {
                                    String uri = item.uri;
                                    
                                    if (newPlaylist.tracks != null && uri != null)
                                    {
                                        int size = newPlaylist.tracks.size();
                                        
                                        // Uris are compared ignoring case; for example a current
                                        // item "Song.MP3" matches a new track with uri "song.mp3"
                                        // at position 2, giving index 2.
                                        for (index = 0; index < size; index++)
                                        {
                                            if (uri.equalsIgnoreCase(newPlaylist.tracks.get(index).uri))
                                            {
                                                break findByUri;
                                            }
                                        }
                                    }
                                    
                                    index = -1;
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                    }
                    
                    // A failed search leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps whatever current index it had.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                
                // The new playlist carries the service's state, so a paused or playing service is
                // not shown as stopped after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            
            // Playback in the service starts from position 0 of whichever track is current once
            // the new playlist is set.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Shows a short toast, creating the shared Toast on first use; null or empty messages are
     * ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Sets the active and inactive tints and applies them to the music-control views. A textColor
     * of -1 means none was supplied, so the active colour comes from the toolbar theme; the
     * inactive colour is the theme's secondary text colour based on the active one, or equal to it
     * without a theme. The shuffle and repeat icons get the inactive tint here whatever their
     * mode, until updateModeIndicators tints them again.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                    
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = textColor;
        }
        
        inactiveColor = activeColor;
        
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }
        
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }
    
    /**
     * Applies the permission-checked request to set a track as a sound. It needs external storage
     * in the "mounted" state, a valid position, a track that is not a live stream and, for
     * ringtones, a phone service; any failure shows a long toast naming the sound type through
     * getTypeLabel. On success the item, the playlist folder and the type go to
     * SetRingtoneService, whose outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setItemAsType(int listPos, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        
        if (!"mounted".equals(externalStorageState))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[] {
                            getTypeLabel(type)
                    }), android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null)
        {
            AudioItem item = null;
            
            if (playlist.isValidIndex(listPos))
            {
                item = playlist.getItem(listPos);
            }
            
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, new Object[] {
                                    getTypeLabel(type)
                            }), android.widget.Toast.LENGTH_LONG).show();
                }
                else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvito.simonandgarfunkel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvito.simonandgarfunkel.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalvito.simonandgarfunkel.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks up the total-time label once and caches it; the text is dropped when the layout has no
     * such view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Starts the track at a list position. It moves this activity's playlist to that index, checks
     * that the adapter's playlist has an item there, then gives the playlist to the service and
     * sends the play action with TRACK_INDEX. Without a service or an item only the index changes.
     * titleView is cleared so the next updateProgressUi takes the service's now-playing text; if
     * the service is not bound yet, the play intent is also used to bind it and onServiceConnected
     * refreshes the UI.
     */
    private void playTrackAt(int listPos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(listPos);
        }
        
        // playlistView is set in onCreate, so this method must not run before onCreate has laid it
        // out.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        
        AudioItem item = null;
        
        if (adapter != null)
        {
            item = adapter.playlist != null ? adapter.playlist.getItem(listPos) : null;
        }
        
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvito.simonandgarfunkel.extra.TRACK_INDEX", listPos);
            startService(intent);
            titleView = null;
            
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressUi();
            }
        }
    }
    
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Returns "audio_event": "Audio" lowercased and joined to "_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its user-facing label; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    /**
     * statusText is recorded even when the title view is missing, because onSaveInstanceState
     * stores it and the stopped-state logic in AudioServiceReceiver compares against it.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track string arrays and save it
     * to the JSON file. A fresh builder-made playlist with the saved shuffle and repeat modes goes
     * through the static Audio235156_PlaylistManager.setPlaylist before startService, so it is in
     * place when the request is delivered. Refresh progress is shown until PlaylistManagerReceiver
     * sees PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio235156_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio235156/playlist_718159_679314_235156";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio235156_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio235156_track_files);
        intent.putExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio235156_track_titles);
        intent.putExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio235156_track_descriptions);
        intent.putExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio235156_track_types);
        intent.putExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.FILENAME", "Audio235156_playlist.json");
        intent.putExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    
    /**
     * Binds the current playlist to the list: the adapter is created on first call and later only
     * given the new playlist, so scroll and item views are kept. The list then scrolls to the
     * "listIndex" position savePlaylistState stored, 0 when none is saved.
     */
    private void refreshPlaylistView()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            
            if (settings != null)
            {
                int index = settings.getInt("listIndex", 0);
                
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
            
            // A pending refresh starts the first track only when the service is stopped, or paused
            // on a different playlist; a playing service, or one paused on this same playlist, is
            // left alone. The flag is cleared either way.
            if (pendingPlaylistRefresh && playlist != null && audioService != null)
            {
                Playlist incomingPlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.isSamePlaylist(incomingPlaylist);
                
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                {
                    playTrackAt(0);
                }
                
                pendingPlaylistRefresh = false;
            }
            
        }
    }
    
    /**
     * Reads the repeat mode name stored under "REPEAT_MODE", defaulting to OFF. Enum.valueOf
     * throws IllegalArgumentException if the stored text names no constant; otherwise the lookup
     * never gives null, so the fallbacks to the playlist, the service and OFF below are used only
     * when the preferences object itself is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode retVal = null;
        SharedPreferences preferences = getSharedPreferences("com.dalvito.simonandgarfunkel.AudioActivity", Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            retVal = Playlist.RepeatMode
                    .valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (retVal == null)
        {
            if (playlist != null)
            {
                retVal = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                retVal = audioService.getRepeatMode();
            }
            else
            {
                retVal = Playlist.RepeatMode.OFF;
            }
        }
        
        return retVal;
    }
    
    /**
     * Same scheme as getSavedRepeatMode for shuffle: the name stored under "PLAYLIST_MODE",
     * SEQUENTIAL by default, then the playlist, the service and SEQUENTIAL as fallbacks when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences preferences = getSharedPreferences("com.dalvito.simonandgarfunkel.AudioActivity", Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            retVal = Playlist.ShuffleMode
                    .valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (retVal == null)
        {
            if (playlist != null)
            {
                retVal = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                retVal = audioService.getShuffleMode();
            }
            else
            {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return retVal;
    }
    
    /**
     * Stores the first fully visible list position and, when a playlist exists, its player state
     * name and current index in this activity's own preferences.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * saved as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (index == -1)
            {
                index = 0;
            }
            
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True when the bound service's playlist isSamePlaylist as this screen's, whether or not
     * anything is playing; the seek bar, prev and next, and every service broadcast handler act
     * only when it holds.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * From API 23 writing system settings needs the user's explicit grant, which
     * Settings.System.canWrite reports; older versions need no such grant.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        
        return true;
    }
    
    /**
     * Reports whether the device has telephony: PHONE_TYPE_NONE (a device without a phone radio)
     * gives false, and a missing TelephonyManager is treated as a phone. Ringtone options are
     * hidden and refused when this returns false.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = false;
        TelephonyManager telManager = (TelephonyManager)getSystemService("phone");
        
        if (telManager != null)
        {
            hasPhone = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            hasPhone = true;
        }
        
        return hasPhone;
    }
    
    /**
     * Shows refresh progress by expanding the refresh item's action view; before the menu exists
     * the request is stored in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the refresh progress if the item exists and always drops any deferred request, so
     * a rebuilt menu does not show progress again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * Removes the pending blink run, marks the helper as stopped so startBlinking can schedule
     * again, and leaves the label visible even if it was stopped in its hidden phase. Does nothing
     * while currentTimeView has not been looked up.
     */
    private void stopBlinking()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            BlinkHelper helper = blinkHelper;
            helper.handler.removeCallbacks(helper.runnable);
            helper.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Zeroes the seek bar and shows "0:00"; used when the service reports Stopped.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        
        setCurrentTimeText("0:00");
    }
    
    /**
     * Rebuilds the seek bar and time labels from the service. The bar is enabled only while the
     * service plays this screen's playlist; once the player is prepared, the maximum is the
     * duration in milliseconds, progress and both labels are set, "0:00" stands in for -1 values,
     * and polling starts while playing. The bar is re-found each time because onStop clears the
     * reference.
     */
    private void updateProgressUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    // titleView is null after onStop or playTrackAt, which is when the now-playing
                    // text must be fetched again instead of waiting for a broadcast.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    
                    int progressMs = audioService.getCurrentPosition();
                    
                    if (progressMs != -1)
                    {
                        seekBar.setProgress(progressMs);
                        setCurrentTimeText(TimeFormatter.format(progressMs));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int durationMs = audioService.getDuration();
                    
                    if (durationMs != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(durationMs));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // The listener is set again on every refresh; only changes made by the user are
                // acted on, so progress set by the code does not seek. A drag to 65000 seeks the
                // service to 65000 ms and updates the current-time label through
                // TimeFormatter.format.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                        
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                        
                    }
                    
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // The seek goes to the service only while it plays this playlist,
                                // but the label follows the drag either way.
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Runs only when the service plays this playlist, so the play and pause buttons
                // match its real state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Hands the current playlist over through the static setter before the SAVE request is
     * started, so it is there when the manager handles the request.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.action.SAVE", null, this,
                Audio235156_PlaylistManager.class);
        intent.putExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.FILENAME", "Audio235156_playlist.json");
        Audio235156_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Schedules the first blink after helper.interval only when the helper is not already running,
     * so repeated Paused events do not stack runnables.
     */
    private void startBlinking()
    {
        if (blinkHelper != null)
        {
            BlinkHelper helper = blinkHelper;
            
            if (!helper.running)
            {
                helper.handler.postDelayed(helper.runnable, helper.interval);
                helper.running = true;
            }
        }
    }
    
    /**
     * Draws both mode icons from what is saved in preferences, not from either playlist.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }
    
    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row no longer bound, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Builds the per-track menu. The group id carries the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id carries the list position, which
     * onContextItemSelected decodes. Positions outside the playlist give an empty menu; the
     * ringtone entry appears only on devices with phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem trackItem = null;
        
        if (playlist != null && playlist.isValidIndex(position))
        {
            trackItem = playlist.getItem(position);
            
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio235156_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Reads the same class-name array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant was given and a request is pending, the flow
     * continues with the storage permission step; if not, the pending request is dropped. Every
     * result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingListPos != -1)
                {
                    requestStoragePermissionForSetting(pendingRequestCode, pendingListPos);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingListPos = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Handles the music-control buttons by view id. Play gives the playlist to the service and
     * starts it at the playlist's current index (0 when there is no playlist); pause and stop send
     * service actions. Prev and next go through the service when it plays this playlist, otherwise
     * they only move this playlist's current index and redraw the list without starting playback.
     * The shuffle button toggles the saved mode and the repeat button cycles it.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given the playlist even when it already holds it, so a press
                    // here always plays this screen's list from its current track.
                    audioService.setPlaylist(playlist);
                    
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
                    int listPos = playlist != null ? playlist.getCurrentIndex() : 0;
                    
                    intent.putExtra("com.dalvito.simonandgarfunkel.extra.TRACK_INDEX", listPos);
                    intent.putExtra("com.dalvito.simonandgarfunkel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                
                // The repeat cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each
                // step with its own toast.
                switch (repeatMode)
                {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
                }
            }
            
        }
    }
    
    /**
     * Decodes the per-track menu: the item id is the list position and the group id the action,
     * and an id of -1 goes straight to the superclass. Groups 1 to 3 check system-settings access
     * first, then storage permission; 4 shares a text label; 6 opens the progress dialog whose
     * preparation fetches metadata. Groups 11 to 19 download, cancel, play, pause, stop, rewind or
     * delete a track's cached audio.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean retVal = true;
        Intent intent = null;
        int index = item.getItemId();
        AudioItem trackItem = null;
        
        if (index != -1)
        {
            switch (item.getGroupId())
            {
            case 1:
                if (ringtoneEnabled)
                {
                    // Without system-settings write access the chain starts at the settings
                    // screen, and onActivityResult later joins the storage-permission step.
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForSetting(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForSetting(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionForSetting(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                
                break;
            case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        trackItem = playlist.getItem(index);
                        
                        if (trackItem != null)
                        {
                            String trackLabel = formatTrackLabel(trackItem);
                            
                            // A zero-length label falls back to "listening to" plus this
                            // activity's name, looked up through activityIndex.
                            if (trackLabel.length() == 0)
                            {
                                trackLabel = getString(R.string.listening_to, ActivityLabels.getActivityName(this, activityIndex));
                            }
                            
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackLabel);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                trackItem = null;
                
                if (playlist != null)
                {
                    trackItem = playlist.getItem(index);
                }
                
                if (trackItem != null)
                {
                    trackItem.type.isLiveStream();
                    // The track is parked in pendingTrackItem and dialog 3 is shown;
                    // onPrepareDialog for id 3 reads it and starts the metadata retrieval.
                    pendingTrackItem = trackItem;
                    showDialog(3);
                }
                
                break;
            case 11:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(index);
                    
                    // Only cacheable tracks that are not live streams are downloaded; the direct
                    // call and the DOWNLOAD intent both request autoplay, group 12 the same
                    // without it.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadAudio(trackItem.uri, false, true);
                        }
                        else
                        {
                            Intent downloadAndPlayIntent = new Intent("com.dalvito.simonandgarfunkel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadAndPlayIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI", trackItem.uri);
                            downloadAndPlayIntent.putExtra("com.dalvito.simonandgarfunkel.extra.AUTOPLAY", true);
                            startService(downloadAndPlayIntent);
                        }
                        
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(index);
                    
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadAudio(trackItem.uri, false, false);
                        }
                        else
                        {
                            Intent downloadOnlyIntent = new Intent("com.dalvito.simonandgarfunkel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadOnlyIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI", trackItem.uri);
                            downloadOnlyIntent.putExtra("com.dalvito.simonandgarfunkel.extra.AUTOPLAY", false);
                            startService(downloadOnlyIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null)
                {
                    trackItem = playlist.getItem(index);
                    
                    if (trackItem != null)
                    {
                        AudioCacheService service = cacheService;
                        String uri = trackItem.uri;
                        
                        // The cancel request goes to FileDownloader through the cache service's
                        // context, and only for a known non-empty uri whose cache entry is
                        // DOWNLOADING.
                        if (service.cache != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.EntryStatus status = service.cache.getStatus(uri);
                            
                            if (status != CacheItem.EntryStatus.QUEUED && status == CacheItem.EntryStatus.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.dalvito.simonandgarfunkel.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI", uri);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean changeMade = false;
                    Playlist incomingPlaylist = audioService.getPlaylist();
                    
                    // Pause is sent only when the chosen row is the current track of the playlist
                    // the service is playing; any other row does nothing.
                    if (playlist.isSamePlaylist(incomingPlaylist)
                            && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeOnReady(false);
                        changeMade = true;
                    }
                    
                    if (changeMade)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean changeMade = false;
                    Playlist incomingPlaylist = audioService.getPlaylist();
                    
                    if (playlist.isSamePlaylist(incomingPlaylist)
                            && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeOnReady(false);
                        changeMade = true;
                    }
                    
                    if (changeMade)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                
                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changeMade = false;
                    Playlist incomingPlaylist = audioService.getPlaylist();
                    
                    // For the current track the service seeks to 0 and the cached entry index is
                    // reset; for any other row only the cache entry is reset, which needs the
                    // cache service. The list is redrawn when something changed.
                    if (playlist.isSamePlaylist(incomingPlaylist)
                            && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeOnReady(false);
                        audioService.seekTo(0);
                        
                        if (cacheService != null)
                        {
                            cacheService.setEntryIndex(playlist.getUri(index), 0);
                        }
                        
                        changeMade = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setEntryIndex(playlist.getUri(index), 0);
                        changeMade = true;
                    }
                    
                    if (changeMade)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;
            case 19:
                if (playlist != null)
                {
                    trackItem = playlist.getItem(index);
                    
                    if (trackItem != null)
                    {
                        // Deletion goes through the bound cache service when there is one,
                        // otherwise through a DELETE intent to AudioCacheService.
                        if (cacheService != null)
                        {
                            cacheService.deleteAudio(trackItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.dalvito.simonandgarfunkel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvito.simonandgarfunkel.extra.FROM_URI",
                                    trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                retVal = super.onContextItemSelected(item);
            }
        }
        else
        {
            retVal = super.onContextItemSelected(item);
        }
        
        return retVal;
    }
    
    /**
     * Inflates the control strip, wires every button to onClick, sets up the list, finds
     * activityIndex, restores dialog and refresh state, and obtains the playlist. When the manager
     * is idle an expandable playlist is loaded from the file, while a plain one is built from the
     * string arrays and shown at once. When the manager is still loading, for example after a
     * rotation, the playlist arrives later by broadcast, and refresh progress is shown if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio235156_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id, so later
            // findViewById(R.id.music_controls) finds the LinearLayout that onToolbarSwatchReady
            // colours.
            stub.setInflatedId(View.NO_ID);
            View newView = stub.inflate();
            
            if (newView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
        
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (activityIndex == -1)
        {
            int foundIndex = -1;
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int activitiesCount = activities.length;
            
            // The class name must equal the package name, a dot and an array entry; for example an
            // entry "Audio235156" matches "com.dalvito.simonandgarfunkel.Audio235156". With no
            // match the index stays -1.
            for (int i = 0; i < activitiesCount; ++i)
            {
                if (className.equals(packagePrefix + activities[i]))
                {
                    foundIndex = i;
                    break;
                }
            }
            
            activityIndex = foundIndex;
        }
        
        boolean possibleTimeout = false;
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog before recreation counts as a possible
            // timeout, which makes the playlist load below accept a file of age 0.
            possibleTimeout = pendingTrackItem != null ? true : showingTrackInfo;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
            {
                // The saved status text goes back into the title label straight away instead of
                // waiting for the next broadcast.
                setTitleText(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingPlaylistRefresh = false;
        
        if (!Audio235156_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a fresh start loads a stored file up to one day old, while a restart
                // with the info dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !possibleTimeout ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four string arrays
                // with the saved modes, so the list can be shown without a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio235156/playlist_718159_679314_235156";
                builder.state = Playlist.PlaylistBuilder.BuilderState.FROM_RESOURCES;
                Resources r = getResources();
                builder.setTracks(r.getStringArray(R.array.Audio235156_track_files),
                        r.getStringArray(R.array.Audio235156_track_titles),
                        r.getStringArray(R.array.Audio235156_track_descriptions),
                        r.getStringArray(R.array.Audio235156_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio235156_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdsHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window"))
                .getDefaultDisplay();
                
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // Colours come from the theme until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColors(-1);
    }
    
    /**
     * Managed dialogs: id 2 is the track-info dialog, whose inflated view is kept in trackInfoView
     * for onPrepareDialog and whose OK and cancel clear showingTrackInfo; id 3 is an indeterminate
     * progress dialog for the metadata fetch. Cancelling dialog 3 cancels the running task and
     * removes the dialog, so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.P.mTitle = builder.P.mContext.getText(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * Inflates the options menu; share is shown as an always-visible action with its icon, or
     * removed when shareMenuVisible is false. The refresh item is kept only when needRefreshAction
     * is set, and a progress request deferred by showRefreshAction is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        
        if (shareMenuVisible)
        {
            shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            // Clearing refreshMenuItem makes later showRefreshAction calls defer instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Cancels any running metadata retrieval, interrupting it if it is running, and drops
     * references to the pending track and the service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        audioService = null;
    }
    
    /**
     * Handles the options menu. Share prefers the service's now-playing text, skipping the
     * no_track text, plus the uri of a web link; without a prepared service it uses the playlist's
     * current track, and finally the activity's name. Shuffle items and repeat items with no
     * playlist set retVal to false, which passes the item on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        Intent intent = null;
        
        switch (item.getItemId())
        {
        case R.id.share:
            String trackInfo = "";
            
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                
                // The no_track text is what the receiver shows when nothing plays, so it is not
                // shared as a title.
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                {
                    trackInfo = getString(R.string.listening_to, title);
                }
                
                AudioItem track = audioService.getCurrentItem();
                
                if (track != null && track.isWebLink())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo = trackInfo + " ";
                    }
                    
                    trackInfo = trackInfo + track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem track = playlist.getCurrentItem();
                trackInfo = formatTrackLabel(track);
            }
            
            if (trackInfo.length() == 0)
            {
                trackInfo = getString(R.string.listening_to, ActivityLabels.getActivityName(this, activityIndex));
            }
            
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", trackInfo);
            startActivity(intent);
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding so refreshPlaylistView can return to
            // it when the expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            retVal = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            retVal = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                retVal = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                retVal = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                retVal = false;
            }
            break;
        case R.id.goto_current_track:
            // This item shows the no-current-track toast in every case.
            Toast.makeText(this, R.string.no_current_track,
                    android.widget.Toast.LENGTH_LONG).show();
            break;
        default:
            retVal = false;
            break;
        }
        
        if (!retVal)
        {
            retVal = super.onOptionsItemSelected(item);
        }
        
        return retVal;
    }
    
    /**
     * Saves list position and playback info each time the screen loses focus, and clears
     * retainedInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }
    
    /**
     * Fills the managed dialogs before each showing. For id 2, each section (artist, album, year,
     * stream info, description) has a heading, a divider and a text view that are shown with the
     * value when it is non-empty and all hidden otherwise; an empty title shows the no-title text.
     * For id 3 it starts the metadata retrieval for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);
                        
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView
                        .findViewById(R.id.description_text);
                        
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after the new description is laid out;
                        // before layout the scroll view has no height to scroll into, so the saved
                        // offset would be lost.
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                                
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams go to the HTML retriever unless their uri matches lastBad7HtmlUri, in
            // which case empty metadata is shown at once; other tracks are read as assets or local
            // files. Each retriever reports through showTrackInfo.
            AudioItem trackItem = pendingTrackItem;
            
            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    if (isDifferentHtml(trackItem.uri))
                    {
                        final AudioItem item = trackItem;
                        pendingTrackItem = trackItem;
                        
                        TrackInfoTaskCallbacks taskCallbacks = new TrackInfoTaskCallbacks()
                        {
                            @Override
                            public final void onMetadataReady(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };
                        
                        HtmlMetadataRetriever retriever = new HtmlMetadataRetriever(taskCallbacks);
                        trackInfoTask = retriever;
                        retriever.execute(new String[] {
                                item.uri
                        });
                    }
                    else
                    {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    final String localFileName = trackItem.uri;
                    final AudioItem item = trackItem;
                    
                    pendingTrackItem = trackItem;
                    
                    TrackInfoTaskCallbacks taskCallbacks = new TrackInfoTaskCallbacks()
                    {
                        @Override
                        public final void onMetadataReady(TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };
                    
                    if (item.isAsset())
                    {
                        AssetRetriever assetRetriever = new AssetRetriever(taskCallbacks);
                        trackInfoTask = assetRetriever;
                        
                        try
                        {
                            String assetName = localFileName;
                            // Asset names are prefixed with the playlist folder; for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3", and a null or
                            // empty folder leaves the name alone.
                            String folder = playlist.folder;
                            
                            if (folder != null && !"".equals(folder))
                            {
                                assetName = folder + "/" + assetName;
                            }
                            
                            assetRetriever.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetName)
                            });
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the fetch state and removes the progress
                            // dialog through the handler, so the removal happens after this
                            // prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        
                    }
                    else
                    {
                        LocalFileMetadataRetriever fileRetriever = new LocalFileMetadataRetriever(taskCallbacks);
                        trackInfoTask = fileRetriever;
                        fileRetriever.execute(new String[] {
                                localFileName
                        });
                    }
                }
            }
            else if (handler != null)
            {
                // No pending track, as when the framework re-shows a managed dialog after
                // recreation without a saved item, so the progress dialog is removed instead of
                // spinning.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the submenu item matching each saved mode before the menu opens; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu = null;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(itemId);
                
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        menuItem = menu.findItem(R.id.repeat_mode);
        
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = 0;
                
                switch (mode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 are the storage requests made for ringtone, notification and alarm. An empty
     * result array or a denial applies nothing; a grant applies the setting to pendingListPos.
     * Pending values are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsType(pendingListPos, RingtoneManager.TYPE_RINGTONE);
            }
            
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsType(pendingListPos, RingtoneManager.TYPE_NOTIFICATION);
            }
            
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsType(pendingListPos, RingtoneManager.TYPE_ALARM);
            }
            
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        pendingRequestCode = -1;
        pendingListPos = -1;
    }
    
    /**
     * When the activity comes back from stopped with an expandable playlist, the manager's stored
     * status decides the refresh: EXPANDED triggers a new expansion, SAVED a load accepting a file
     * up to one day old, and other statuses nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdsHelper.refreshAds();
            PlaylistState status = Audio235156_PlaylistManager.readStatus(this);
            if (status == PlaylistState.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistState.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Stores the track-info and refresh state that onCreate reads back. The dialog's scroll offset
     * is captured only while it is showing; otherwise the last recorded offset is not stored and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        outState.putString("LastBad7Html", lastBad7HtmlUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
                    
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds to AudioService unless a bind is already requested or done, creating the service if
     * needed, then registers the three broadcast receivers once each; onStop releases all of them.
     * updateProgressUi then sets the seek bar from whatever service reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.dalvito.simonandgarfunkel.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.dalvito.simonandgarfunkel.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are registered only when null, and onStop nulls them after unregistering, so a
        // start-stop cycle never registers one twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvito.simonandgarfunkel.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvito.simonandgarfunkel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvito.simonandgarfunkel.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvito.simonandgarfunkel.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvito.simonandgarfunkel.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvito.simonandgarfunkel.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvito.simonandgarfunkel.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        
        updateProgressUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds when a bind was requested or done, and unregisters the receivers. titleView and
     * seekBar are cleared so the next start looks them up again and refetches the now-playing
     * text.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Audio235156_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    /**
     * A swatchColor of -1 means no swatch, so the control strip keeps its background; the text
     * colour still goes to applyToolbarColors, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        
        applyToolbarColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (!"com.dalvito.simonandgarfunkel.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvito.simonandgarfunkel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's playlist
     * with the saved modes on top, sync it into the service, redraw the list and icons, and push
     * it to the service again when the service held no playlist or the same one as before. LOADED
     * also saves the file and refreshes playback UI; EXPANDED hides refresh progress. NOT_LOADED
     * falls back to expansion, and an ERROR with ERROR_EXPANDING hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            PlaylistState status;
            String statusName;
            
            if ("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The match is taken against the old playlist before it is replaced, so it tells
                // whether the service was playing the list this screen showed; with no service it
                // is false.
                boolean playlistsMatch = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                loadedPlaylist = Audio235156_PlaylistManager.getPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Modes stored in preferences win over those saved in the file, so the user's
                    // last choice survives a reload.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving straight after a load writes the playlist back with the applied
                    // modes.
                    savePlaylistToFile();
                    
                    if (playlistsMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    updateProgressUi();
                    
                    // A service paused on this playlist makes the time label blink, as after a
                    // fresh connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else
                if ("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // No stored playlist could be loaded, so it is rebuilt from the resource
                    // arrays.
                    expandPlaylist();
                }
                else
                    if ("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        boolean playlistsMatch = audioService != null
                                && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                        loadedPlaylist = Audio235156_PlaylistManager.getPlaylist();
                        
                        if (loadedPlaylist != null)
                        {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = savedRepeatMode;
                            playlist.shuffleMode = savedShuffleMode;
                            syncServicePlaylist(playlist);
                            refreshPlaylistView();
                            updateModeIndicators();
                            
                            if (playlistsMatch)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        
                        hideRefreshAction();
                    }
                    else if ("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    {
                        ;
                    }
                    else if ("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.ERROR".equals(action))
                    {
                        statusName = intent.getStringExtra("com.dalvito.simonandgarfunkel.PlaylistManager.extra.STATUS");
                        
                        if (statusName != null)
                        {
                            // Enum.valueOf throws IllegalArgumentException for a status name with
                            // no matching constant; only ERROR_EXPANDING has an effect.
                            status = PlaylistState.valueOf(statusName);
                            
                            switch (status)
                            {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            default:
                                break;
                            }
                        }
                    }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Reacts to AudioService broadcasts only while the service plays this screen's playlist, so
     * another screen's playback does not change these controls. STATE_CHANGED updates buttons,
     * blinking, progress and title and then redraws the list; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist())
            {
                if ("com.dalvito.simonandgarfunkel.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.STATE");
                    
                    // The state extra is turned into an enum with valueOf, which throws for a null
                    // or unknown name, so the service must send a State constant's name.
                    switch (AudioService.State.valueOf(state))
                    {
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        
                        // Preparing already shows the pause button and zeroed progress, so the
                        // user sees the press take effect before playback begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                    }
                    
                    // The list is redrawn on every state change so rows reflect the new current
                    // track and state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dalvito.simonandgarfunkel.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 ms when missing, which resets the bar
                        // and shows "0:00".
                        int seekPos = intent.getIntExtra("com.dalvito.simonandgarfunkel.extra.SEEK_POSITION", 0);
                        
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    
                }
                else if ("com.dalvito.simonandgarfunkel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String info = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.NOW_PLAYING_TEXT");
                    
                    // An empty now-playing text becomes the no_track text. A non-empty one is
                    // blanked when the service is stopped and the title does not already show
                    // no_track, so stale text is not shown after a stop.
                    if (info == null || info.length() == 0)
                    {
                        info = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            AudioService.State state = audioService.getState();
                            
                            if (state == AudioService.State.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                info = "";
                            }
                        }
                    }
                    
                    setTitleText(info);
                }
                else if ("com.dalvito.simonandgarfunkel.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.dalvito.simonandgarfunkel.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.ERROR_MESSAGE");
                    
                    if (errorMessage != null)
                    {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Background pass that reconciles AudioCacheService entries with files on storage and the
     * service's playback, returning a Boolean that is true when any entry changed; onPostExecute
     * then redraws the list. It reads the activity's playlist and services through its activity
     * field. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio235156 activity;
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Boolean retVal = false;
            
            if (activity.playlist != null && activity.cacheService != null)
            {
                String externalState = Environment.getExternalStorageState();
                boolean hasStorage = false;
                
                // Storage that is mounted read-only still counts, since only file existence is
                // checked.
                if ("mounted".equals(externalState) || "mounted_ro".equals(externalState))
                {
                    hasStorage = true;
                }
                
                boolean downloadAllowed = ConnectivityCheck.canDownload();
                
                if (activity.audioService != null)
                {
                    boolean playlistsMatch = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem trackItem = null;
                    
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so the file-name match below is meant to find nothing.
                    if (playlistsMatch)
                    {
                        trackItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        trackItem = AudioItem.empty();
                    }
                    
                    int playlistCount = activity.playlist.size();
                    retVal = false;
                    
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        
                        if (playlistItem != null)
                        {
                            String songFile = playlistItem.uri;
                            boolean trackTagMatch = false;
                            
                            if (trackItem != null && playlistItem.uri != null
                                    && trackItem.uri != null)
                            {
                                // What AudioItem.getFileName returns for the two uris is compared
                                // ignoring case, so two uris in different folders that give the
                                // same name both count as the current track.
                                String trackTag = AudioItem.getFileName(playlistItem.uri);
                                String playingTag = AudioItem.getFileName(trackItem.uri);
                                trackTagMatch = trackTag.equalsIgnoreCase(playingTag);
                            }
                            
                            if (activity.cacheService.isKnown(songFile))
                            {
                                boolean hasFile = false;
                                CacheItem cacheItem = activity.cacheService.getEntry(songFile);
                                
                                // An entry marked complete whose file is absent, or any complete
                                // entry while storage is unavailable, is marked incomplete.
                                if (cacheItem.complete)
                                {
                                    hasFile = false;
                                    
                                    if (hasStorage)
                                    {
                                        hasFile = activity.cacheService != null && songFile != null && songFile.length() > 0
                                                && new File(activity.cacheService.getFilePath(songFile)).exists();
                                    }
                                    
                                    if (!hasFile)
                                    {
                                        activity.cacheService.setEntryComplete(songFile, false);
                                        retVal = true;
                                    }
                                }
                                
                                CacheItem.EntryStatus songStatus = cacheItem.status;
                                
                                // Queued entries start downloading only when ConnectivityCheck
                                // allows it and the track is cacheable and not a live stream;
                                // entries still marked PLAYING or STREAMING that are not the
                                // current track are set to STOPPED.
                                if (downloadAllowed && songStatus == CacheItem.EntryStatus.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadAudio(playlistItem.uri, false, false);
                                    }
                                }
                                else if (songStatus == CacheItem.EntryStatus.PLAYING || songStatus == CacheItem.EntryStatus.STREAMING)
                                {
                                    if (!playlistsMatch || !trackTagMatch)
                                    {
                                        activity.cacheService.setStatus(songFile, CacheItem.EntryStatus.STOPPED);
                                        retVal = true;
                                    }
                                }
                            }
                            
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // entry as it was.
                            if (playlistsMatch && trackTagMatch)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(songFile, CacheItem.EntryStatus.STREAMING);
                                        retVal = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(songFile, CacheItem.EntryStatus.PLAYING);
                                        retVal = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(songFile, CacheItem.EntryStatus.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file-existence check runs; playback statuses are
                    // left untouched.
                    int playlistCount = activity.playlist.size();
                    retVal = false;
                    
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        
                        if (playlistItem != null)
                        {
                            String songFile = playlistItem.uri;
                            
                            if (activity.cacheService.isKnown(songFile))
                            {
                                CacheItem cacheItem = activity.cacheService.getEntry(songFile);
                                boolean hasFile = false;
                                
                                if (cacheItem.complete)
                                {
                                    if (hasStorage)
                                    {
                                        hasFile = activity.cacheService != null && songFile != null && songFile.length() > 0
                                                && new File(activity.cacheService.getFilePath(songFile)).exists();
                                    }
                                    
                                    if (!hasFile)
                                    {
                                        activity.cacheService.setEntryComplete(songFile, false);
                                        retVal = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            return retVal;
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; nothing is redrawn after cancellation
            // or when no entry changed.
            Boolean needUpdate = (Boolean)result;
            
            if (!isCancelled())
            {
                if (needUpdate)
                {
                    if (activity.playlistView != null)
                    {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
