package com.dalvito.simonandgarfunkel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio235156_PlaylistManager extends IntentService {
	
	public static final String LOAD_ACTION = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.action.CANCEL";
	
	public static final String FILES_RES_ID_EXTRA = "com.dalvito.simonandgarfunkel.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.dalvito.simonandgarfunkel.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dalvito.simonandgarfunkel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.dalvito.simonandgarfunkel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILENAME_EXTRA = "com.dalvito.simonandgarfunkel.PlaylistManager.extra.FILENAME";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dalvito.simonandgarfunkel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String MAX_AGE_EXTRA = "com.dalvito.simonandgarfunkel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String PLAYLIST_LOADED_BROADCAST = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String STATUS_EXTRA = "com.dalvito.simonandgarfunkel.PlaylistManager.extra.STATUS";
	public static final String PREF_STATUS_EXTRA = "STATUS";
	public static final String PLAYLIST_ID_EXTRA = "com.dalvito.simonandgarfunkel.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String preferences_name = "com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager";
	
	/**
	 * Static, so it is shared only within this process. It is replaced on a successful LOAD or
	 * EXPAND.
	 */
	private static Playlist currentPlaylist = null;  // Playlist shared between this Service and Activities

	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistStore store = null;  // Reads or writes a playlist file
	private volatile Playlist.PlaylistBuilder builder = null;  // Builds an expanded playlist from the current one
	// Above are kept as fields so onStartCommand() can interrupt them when an Intent with
	// ACTION == CANCEL_ACTION arrives while onHandleIntent() is still working.
	
	public Audio235156_PlaylistManager() {
		super("Audio235156_PlaylistManager");
	}
	
	static Playlist getPlaylist() {  // To get whatever Playlist is loaded from within this process
		return(Audio235156_PlaylistManager.currentPlaylist);
	}
	
	// For purposes of loading or saving or expanding, we created an Android app Service that leverages:
	// Playlist static builder classes
	// Playlist.PlaylistStore static I/O classes.
	// PlaylistState status indicator utility enum class.
	private void savePlaylist(Playlist saveThis, String filename) {
		// The playlist is written through a PlaylistStore into a private app file. The stream
		// is flushed and closed whether or not writing succeeds; any IOException ends up as ERROR_SAVING.
		if(saveThis != null && !"".equals(filename) && filename != null) {
			setStatus(PlaylistState.SAVING);
			store = new Playlist.PlaylistStore(saveThis);
			// A local copy is used so that the later reads and writes in this method all work on
			// this store, while the field stays visible to onDestroy and onStartCommand.
			Playlist.PlaylistStore saving_store = store;
			try {
				if (saving_store != null) {
					saving_store.state = Playlist.PlaylistStore.FileState.WRITING;
					DataOutputStream stream = null;
					try {
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						saving_store.writeToDataOutputStream(stream);
						saving_store.state = Playlist.PlaylistStore.FileState.FINISHED;
					} catch (IOException e) {
						saving_store.state = Playlist.PlaylistStore.FileState.FAILED;
						throw e;
					} finally {
						if (stream != null) {
							try {
								stream.flush();
							} finally {
								stream.close();
							}
						}
					}
					setStatus(PlaylistState.SAVED);
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction(Audio235156_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra(Audio235156_PlaylistManager.FILENAME_EXTRA, filename);
					sendBroadcast(broadcast_intent);
				}
				// Success returns here, so the ERROR_SAVING path below runs only on bad arguments
				// or an IOException. An IOException thrown by flush or close in the finally block
				// also ends up there.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	} // end savePlaylist
	
	private Playlist loadPlaylist(String filename, long max_age_milsecs) {
		// We restore what's in the 'savefile' into a Playlist; null when it could not be read,
		// is too old or was interrupted.
		Playlist result = null;
		
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before reading, so the read's own duration is not counted in
				// the age.
				long now = System.currentTimeMillis();
				store.readAndParsePlaylist(this, filename);
				// An interrupted read leaves the result null without changing status, and
				// onHandleIntent reports it as cancelled. A failed read is ERROR_LOADING.
				if (!store.isStoreInterrupted() && store.state != Playlist.PlaylistStore.FileState.FAILED) {
					long age = now - store.timestamp;
					// A max age of zero or less turns the check off. A negative age means the
					// stored timestamp is in the future, and that also counts as stale. With the
					// 24-hour default of 86,400,000 ms, a file written 25 hours ago is STALE and
					// returns null.
					if (max_age_milsecs > 0 && (age < 0 || age > max_age_milsecs)) {
						setStatus(PlaylistState.STALE);
					} else {
						result = new Playlist(store, this);
						setStatus(PlaylistState.FRESH);
					}
				} else if (!store.isStoreInterrupted()) {
					setStatus(PlaylistState.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		return result;
	} // end loadPlaylist

	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(Audio235156_PlaylistManager.ERROR_BROADCAST);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcastError
		// for the broadcast to carry the right state.
		broadcast_intent.putExtra(Audio235156_PlaylistManager.STATUS_EXTRA, status.name());
		if (filename != null) { broadcast_intent.putExtra(Audio235156_PlaylistManager.FILENAME_EXTRA, filename); }
		if (playlist_id != null) { broadcast_intent.putExtra(Audio235156_PlaylistManager.PLAYLIST_ID_EXTRA, playlist_id); }
		sendBroadcast(broadcast_intent);
	}

	// Exposed for external systems to read the last status saved in shared preferences.
	static PlaylistState readStatus(ContextWrapper cw) {
		PlaylistState result = PlaylistState.UNKNOWN;
		SharedPreferences saved_prefs = cw.getSharedPreferences(Audio235156_PlaylistManager.preferences_name, Context.MODE_PRIVATE);
		if (saved_prefs != null && saved_prefs.contains(Audio235156_PlaylistManager.PREF_STATUS_EXTRA)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistState constant.
			result = PlaylistState.valueOf(saved_prefs.getString(Audio235156_PlaylistManager.PREF_STATUS_EXTRA, PlaylistState.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * commit() writes synchronously. Readers such as isLoading therefore see the new status before
	 * any broadcast that follows is sent.
	 */
	private void setStatus(PlaylistState status) {
		this.status = status;
		SharedPreferences saved_prefs = this.getSharedPreferences(Audio235156_PlaylistManager.preferences_name, Context.MODE_PRIVATE);
		if (saved_prefs != null) {
			SharedPreferences.Editor edit_prefs = saved_prefs.edit();
			if (edit_prefs != null) {
				edit_prefs.putString(Audio235156_PlaylistManager.PREF_STATUS_EXTRA, status.name());
				edit_prefs.commit();
			}
		}
	}

	/**
	 * These read only the persisted status, so after the service dies they report the last status
	 * written, whether or not any work is still running.
	 */
	static boolean isLoading(ContextWrapper cw) {  // Utility "helper" checks so others can figure out approximate state without requiring Service to be running
		PlaylistState status_value = readStatus(cw);
		return (status_value == PlaylistState.LOADING || status_value == PlaylistState.EXPANDING);
	}
	static boolean isSaving(ContextWrapper cw) {
		PlaylistState status_value = readStatus(cw);
		// EXPANDING counts as saving too, because an expand may end with a save.
		return (status_value == PlaylistState.SAVING || status_value == PlaylistState.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistState status_value = readStatus(cw);
		return (status_value == PlaylistState.EXPANDING);
	}
	
	// Expose this for outside callers to set playlists shared between Activities and this Service
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Mark unfinished work as interrupted, unless a save is in progress.
		if (status != PlaylistState.SAVING && store != null
				&& (store.state == Playlist.PlaylistStore.FileState.FILLING || store.state == Playlist.PlaylistStore.FileState.WRITING)) {
			store.state = Playlist.PlaylistStore.FileState.INTERRUPTED;
		}
		if (builder != null && (builder.state == Playlist.PlaylistBuilder.BuilderState.FILLING
				|| builder.state == Playlist.PlaylistBuilder.BuilderState.EXPANDING)) {
			builder.interruptBuilder();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean save_after_expanding = false;
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistState.LOADING);
				String filename = intent.getStringExtra(Audio235156_PlaylistManager.FILENAME_EXTRA);
				long max_age_milsecs = intent.getLongExtra(Audio235156_PlaylistManager.MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist maybe_result = loadPlaylist(filename, max_age_milsecs);
					// Interruption is checked before the result. A cancel during the read
					// therefore reports CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
					if (cancelled || (store != null && store.isStoreInterrupted()) || (builder != null && builder.isBuilderInterrupted())) {
						setStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (maybe_result != null) {
							if (null != maybe_result) {
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(Audio235156_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = maybe_result;
								broadcast_intent.putExtra(Audio235156_PlaylistManager.FILENAME_EXTRA, filename);
								sendBroadcast(broadcast_intent);
							}
						} else {
							// Reached for STALE, NOT_FOUND or ERROR_LOADING. The status extra lets
							// receivers tell these cases apart.
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(Audio235156_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast_intent.putExtra(Audio235156_PlaylistManager.STATUS_EXTRA, status.name());
							broadcast_intent.putExtra(Audio235156_PlaylistManager.FILENAME_EXTRA, filename);
							sendBroadcast(broadcast_intent);
						}
					}
				} else {
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistState.EXPANDING);
				Playlist source_playlist = Audio235156_PlaylistManager.currentPlaylist;
				if (null != source_playlist) {
					// The id is captured before the builder runs, so the error broadcasts below
					// can still name the source playlist.
					String pl_id = source_playlist.playlistId;
					Playlist maybe_result = null;
					// A missing id extra defaults to 0, and getStringArray needs a valid array
					// resource. Every one of these four extras is therefore required for EXPAND.
					int files_res_id = intent.getIntExtra(Audio235156_PlaylistManager.FILES_RES_ID_EXTRA, 0);
					int titles_res_id = intent.getIntExtra(Audio235156_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
					int descriptions_res_id = intent.getIntExtra(Audio235156_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
					int track_types_res_id = intent.getIntExtra(Audio235156_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(Audio235156_PlaylistManager.FILENAME_EXTRA);
					// A null filename passes this test, so SAVE_AFTER_EXPANDING is still read.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						save_after_expanding = intent.getBooleanExtra(Audio235156_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					if (cancelled) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, source_playlist.playlistId);
					} else {
						// Now run the builder to make a "complete" list from a simpler one
						if (null != source_playlist) {
							Resources res = this.getResources();
							if (null != res) {
								builder = new Playlist.PlaylistBuilder(source_playlist.playlistId, source_playlist.title);
								if (null != builder) {
									String[] expand_files = res.getStringArray(files_res_id);
									String[] expand_titles = res.getStringArray(titles_res_id);
									String[] expand_descriptions = res.getStringArray(descriptions_res_id);
									String[] expand_track_types = res.getStringArray(track_types_res_id);
									Playlist.PlaylistBuilder expand_builder = builder;
									// The key fields are copied from the source so that the
									// expanded playlist keeps them. fill() and build() only
									// receive the resource arrays.
									expand_builder.introKey = source_playlist.introKey;
									expand_builder.finishKey = source_playlist.finishKey;
									expand_builder.beginKey = source_playlist.beginKey;
									expand_builder.outroKey = source_playlist.outroKey;
									maybe_result = expand_builder.fill(expand_files, expand_titles, expand_descriptions, expand_track_types).build();
								}
							}
						}
					}
					// Builder interruption is checked before the result, so a cancelled expand
					// reports CANCELLED_EXPANDING even if build() returned a playlist. A cancel that
					// came before the builder ran has been reported above.
					if (builder != null && builder.isBuilderInterrupted()) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, pl_id);
					} else if (!cancelled) {
						if (maybe_result != null) {
							setStatus(PlaylistState.EXPANDED);
							if (maybe_result != null) {
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(Audio235156_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = maybe_result;
								broadcast_intent.putExtra(Audio235156_PlaylistManager.PLAYLIST_ID_EXTRA, maybe_result.playlistId);
								sendBroadcast(broadcast_intent);
							}
							// Save the expanded playlist when the caller asked for it
							if (save_after_expanding) {
								// The save happens after the EXPANDED broadcast, so listeners get
								// the new playlist before it is written. On success the stored
								// status ends as SAVED rather than EXPANDED.
								savePlaylist(maybe_result, filename);
							}
						} else {
							setStatus(PlaylistState.ERROR_EXPANDING);
							broadcastError(null, pl_id);
						}
					}
				} else {
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// SAVING is set here before savePlaylist sets it again. A null currentPlaylist
				// makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistState.SAVING);
				String filename = intent.getStringExtra(Audio235156_PlaylistManager.FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				; // We process this in onStartCommand, but declare it here anyhow to benefit documentation
			}
		} // end if intent != null
	} // end onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		// CANCEL is acted on here rather than in onHandleIntent because IntentService runs
		// onHandleIntent one intent at a time on a worker thread. A cancel queued behind the
		// running job would only arrive after that job had finished. onStartCommand runs on the
		// main thread as soon as the intent arrives, so it can flag the running store or builder
		// at once.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				// This flag is never cleared, so it stays true for the rest of this service
				// instance's life. Later LOAD or EXPAND intents already queued to the same
				// instance will then report as cancelled.
				cancelled = true;  // In case it goes in a check with the store or builder safely null.
				if (store != null) { store.state = Playlist.PlaylistStore.FileState.INTERRUPTED; }
				if (builder != null) { builder.interruptBuilder(); }
				stopSelf();
			}
		}
	   	// The cancel intent is still passed to super, so it is also queued and later reaches the
	   	// no-op branch in onHandleIntent.
	   	return super.onStartCommand(intent, flags, start_id);
	}

}
