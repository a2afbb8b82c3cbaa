/*
 * Tests Audio235156_PlaylistManager, an intent service that loads, saves and expands playlists,
 * both through the launched screen and by handling intents directly. Every intent names the same
 * file. handle builds a fresh service for each intent and runs it to completion, and broadcasts
 * reduces the app's broadcasts to short strings, so expected lists cover every manager broadcast
 * since the test began. The static getPlaylist and setPlaylist hold the playlist that save writes
 * and load replaces. Tests that launch the screen first start a radio server on the default port,
 * retrying while the port is busy, and it is stopped after each test.
 */
package com.dalvito.simonandgarfunkel;

import static com.dalvito.simonandgarfunkel.Audio235156_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dalvito.simonandgarfunkel.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Passed as the file-name extra on every intent built here, and read back from app file
     * storage by some tests.
     */
    static final String FILE = "Audio235156_playlist.json";
    RadioServer radio;

    static Intent intent(String action) {
        // An explicit intent aimed at the manager class in the app context.
        return new Intent(action, null, Host.app(), Audio235156_PlaylistManager.class).putExtra(FILENAME_EXTRA, FILE);
    }

    static void handle(Intent intent) {
        // handleIntent runs the work on the test thread, so its broadcasts are recorded by the
        // time this returns.
        Robolectric.buildIntentService(Audio235156_PlaylistManager.class, intent).create().handleIntent();
    }

    /** The manager's broadcasts so far, as "ACTION" or "ACTION STATUS". */
    static List<String> broadcasts() {
        // Keeps the action's text after its last dot, plus the status extra when present;
        // broadcasts whose action lacks PlaylistManager are dropped. Example: an action ending
        // PLAYLIST_NOT_LOADED with status NOT_FOUND gives "PLAYLIST_NOT_LOADED NOT_FOUND".
        List<String> out = new ArrayList<>();
        for (Intent b : shadowOf(Host.app()).getBroadcastIntents()) {
            String s = b.getStringExtra(STATUS_EXTRA);
            if (b.getAction().contains("PlaylistManager")) out.add(b.getAction().replaceAll(".*\\.", "") + (s != null ? " " + s : ""));
        }
        return out;
    }

    /** Another test run may still hold the shipped list's port for a moment. */
    static <T> T onPort8000(Callable<T> start) throws Exception {
        // Retries only on BindException, every 300 ms; once i passes 200, after about a minute of
        // waiting, the exception is rethrown.
        for (int i = 0; ; i++) {
            try {
                return start.call();
            } catch (BindException e) {
                if (i > 200) throw e;
                Thread.sleep(300);
            }
        }
    }

    /** Launches the screen, the radio stand-in serving the shipped list, and waits for the save. */
    ActivityController<Audio235156> launchSaved() throws Exception {
        radio = onPort8000(() -> RadioServer.start(RadioServer.DEFAULT_PORT));
        ActivityController<Audio235156> screen = Host.launch();
        assertTrue(Host.runUntil(() -> broadcasts().contains("PLAYLIST_SAVED"), 15000));
        return screen;
    }

    @After
    public void stopRadio() {
        // radio stays null in tests that never call launchSaved.
        if (radio != null) radio.stop();
    }

    static PlaylistAdapter adapter(Audio235156 activity) {
        // Cast to PlaylistAdapter so tests can read its playlist field.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void firstStartExpandsTheShippedListAndSavesIt() throws Exception {
        Audio235156 activity = launchSaved().get();
        // With no saved file yet, the first start reports NOT_FOUND, expands the shipped list,
        // then saves it.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(4, adapter(activity).getItemCount());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // Reads the saved file back into a new Playlist; index 3 holds the stream URL.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.readAndParsePlaylist(Host.app(), FILE);
        assertEquals(Host.STREAM_URL, new Playlist(store, Host.app()).getUri(3));
    }

    @Test
    public void refreshExpandsAndSavesAgainKeepingCurrentTrack() throws Exception {
        Audio235156 activity = launchSaved().get();
        AudioService service = Host.service(AudioService.class);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(1).performClick();
        // Plays Chirp, row 1, before refreshing, so the test can check the current track survives.
        assertTrue(Host.runUntil(() -> service.isPlaying() && "Chirp".equals(service.getNowPlayingText()), 5000));
        // Clearing the log leaves only the refresh's broadcasts to compare.
        shadowOf(Host.app()).clearBroadcastIntents();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item's action view is expanded while the refresh runs and collapsed again
        // after the save.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Host.runUntil(() -> broadcasts().contains("PLAYLIST_SAVED"), 15000));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertFalse(refresh.isActionViewExpanded());
        // The adapter shows the very playlist the manager now holds, still at index 1, and next
        // then plays Chord, track 2.
        assertSame(getPlaylist(), adapter(activity).playlist);
        assertEquals(1, getPlaylist().getCurrentIndex());
        activity.findViewById(R.id.next).performClick();
        assertTrue(Host.runUntil(() -> "Chord".equals(service.getNowPlayingText()), 5000));
    }

    @Test
    public void stopSavesAndRestartLoads() throws Exception {
        ActivityController<Audio235156> screen = launchSaved();
        File file = Host.app().getFileStreamPath(FILE);
        // Deleting the first save makes the file's return proof that stopping the screen saves
        // again.
        assertTrue(file.delete());
        screen.pause().stop();
        assertTrue(Host.runUntil(file::exists, 5000));
        screen.restart();
        // peekNextStartedService reads the restart's intent without removing it.
        assertEquals(LOAD_ACTION, shadowOf(Host.app()).peekNextStartedService().getAction());
        assertTrue(Host.runUntil(() -> broadcasts().contains("PLAYLIST_LOADED"), 5000));
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws Exception {
        // Sets every field a save should carry, including an artist on one item and current index
        // 1.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", "Title");
        builder.introKey = "intro";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.fill(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"asset", "file"}).build();
        playlist.getItem(1).artist = "Artist";
        playlist.setCurrentIndex(1);
        setPlaylist(playlist);
        handle(intent(SAVE_ACTION));
        // Clearing the shared playlist first means every value checked afterwards can only come
        // from the file.
        setPlaylist(null);
        handle(intent(LOAD_ACTION));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        Playlist back = getPlaylist();
        for (int i = 0; i < 2; i++) {
            AudioItem a = playlist.getItem(i), b = back.getItem(i);
            assertEquals(asList(a.uri, a.title, a.description, a.type, a.artist), asList(b.uri, b.title, b.description, b.type, b.artist));
        }
        // outroKey was never set and comes back null; folder is expected as audio although it was
        // not set here.
        assertEquals(asList("id-1", "Title", "audio", "intro", null, Playlist.RepeatMode.ALL_TRACKS, playlist.shuffleOrder, 1),
                asList(back.playlistId, back.title, back.folder, back.introKey, back.outroKey, back.repeatMode, back.shuffleOrder, back.getCurrentIndex()));
    }

    @Test
    public void loadTellsFreshStaleMissingAndUnreadableFiles() throws Exception {
        // No file yet, so this first load reports NOT_FOUND.
        handle(intent(LOAD_ACTION));
        setPlaylist(new Playlist.PlaylistBuilder("id", "t").build());
        handle(intent(SAVE_ACTION));
        File file = Host.app().getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        long day = 86400000L;
        // {age of the file, max age}: within, just past, from the future, check off
        for (long[] c : new long[][] {{day - 5000, day}, {day + 5000, day}, {-60000, day}, {10 * day, 0}}) {
            // Each case rewrites the timestamp field to now minus the age, then loads with the
            // given max age; expected in order: loaded, STALE, STALE, loaded.
            json.put("timestamp", System.currentTimeMillis() - c[0]);
            Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
            handle(intent(LOAD_ACTION).putExtra(MAX_AGE_EXTRA, c[1]));
        }
        // A truncated JSON array makes the next load fail with ERROR_LOADING.
        Files.write(file.toPath(), "{\"tracks\": [".getBytes("UTF-8"));
        handle(intent(LOAD_ACTION));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
    }

    @Test
    public void saveErrorsAndCancelledLoadAndExpansion() throws Exception {
        // Saving with no playlist and saving with a null file name each broadcast ERROR with
        // ERROR_SAVING.
        setPlaylist(null);
        handle(intent(SAVE_ACTION));
        setPlaylist(new Playlist.PlaylistBuilder("seed", "t").build());
        handle(intent(SAVE_ACTION).putExtra(FILENAME_EXTRA, (String) null));
        var load = Robolectric.buildIntentService(Audio235156_PlaylistManager.class, intent(LOAD_ACTION)).create();
        // The cancel goes through onStartCommand before the load is handled, so the load reports
        // CANCELLED_LOADING.
        load.get().onStartCommand(intent(CANCEL_ACTION), 0, 1);
        load.handleIntent();
        // The cancel arrives while the expansion fetches the shipped list
        var expanding = Robolectric.buildIntentService(Audio235156_PlaylistManager.class,
                intent(EXPAND_ACTION).putExtra(FILES_RES_ID_EXTRA, R.array.Audio235156_track_files)
                        .putExtra(TITLES_RES_ID_EXTRA, R.array.Audio235156_track_titles)
                        .putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio235156_track_descriptions)
                        .putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.Audio235156_track_types)).create();
        // Serves /listen.m3u on the loopback address at port 8000; the handler cancels the
        // expansion in the middle of the request, then still answers with a one-line list.
        HttpServer server = onPort8000(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0));
        server.createContext("/listen.m3u", exchange -> {
            expanding.get().onStartCommand(intent(CANCEL_ACTION), 0, 2);
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("/stream\n".getBytes());
            exchange.close();
        });
        server.start();
        try {
            expanding.handleIntent();
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
        // A cancel that comes before the expansion starts
        var cancelledFirst = Robolectric.buildIntentService(Audio235156_PlaylistManager.class, intent(EXPAND_ACTION)).create();
        // This expansion is cancelled before handleIntent and carries none of the resource-id
        // extras.
        cancelledFirst.get().onStartCommand(intent(CANCEL_ACTION), 0, 3);
        cancelledFirst.handleIntent();
        assertEquals(asList("ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING",
                "ERROR CANCELLED_EXPANDING"), broadcasts());
        // None of the failed or cancelled operations replaced the shared playlist, which is still
        // the seed set before them.
        assertEquals("seed", getPlaylist().playlistId);
    }
}
