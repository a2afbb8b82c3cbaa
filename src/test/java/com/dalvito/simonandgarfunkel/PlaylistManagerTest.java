package com.dalvito.simonandgarfunkel;

import static com.dalvito.simonandgarfunkel.Audio235156_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dalvito.simonandgarfunkel.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String FILE = "Audio235156_playlist.json";
    final Application app = RuntimeEnvironment.getApplication();

    Intent intent(String action) {
        return new Intent(action, null, app, Audio235156_PlaylistManager.class).putExtra(FILENAME_EXTRA, FILE);
    }

    static void handle(Intent intent) {
        Robolectric.buildIntentService(Audio235156_PlaylistManager.class, intent).create().handleIntent();
    }

    PlaylistState status() {
        return readStatus(app);
    }

    /** The manager's broadcasts so far, as "ACTION" or "ACTION STATUS". */
    List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            if (b.getAction().contains("PlaylistManager")) {
                String s = b.getStringExtra(STATUS_EXTRA);
                out.add(b.getAction().replaceAll(".*\\.", "") + (s != null ? " " + s : ""));
            }
        }
        return out;
    }

    Playlist readFile() throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.readAndParsePlaylist(app, FILE);
        return new Playlist(store, app);
    }

    /** Another test run may still hold the shipped list's port for a moment. */
    static <T> T onPort8000(Callable<T> start) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return start.call();
            } catch (BindException e) {
                if (i > 200) throw e;
                Thread.sleep(300);
            }
        }
    }

    ActivityController<Audio235156> launchSaved() {
        ActivityController<Audio235156> screen = Host.launch();
        assertTrue(Host.runUntil(() -> status() == PlaylistState.SAVED, 15000));
        return screen;
    }

    ViewGroup rows(Audio235156 activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    @Test
    public void firstStartExpandsTheShippedListAndSavesIt() throws Exception {
        RadioServer radio = onPort8000(() -> RadioServer.start(RadioServer.DEFAULT_PORT));
        try {
            Audio235156 activity = launchSaved().get();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertEquals(4, rows(activity).getChildCount());
            assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
            Playlist saved = readFile();
            assertEquals(AudioItem.TrackType.LIVE_STREAM, saved.getItem(3).type);
            assertEquals(Host.STREAM_URL, saved.getUri(3));
        } finally {
            radio.stop();
        }
    }

    @Test
    public void refreshExpandsAndSavesAgain() throws Exception {
        RadioServer radio = onPort8000(() -> RadioServer.start(RadioServer.DEFAULT_PORT));
        try {
            Audio235156 activity = launchSaved().get();
            Playlist before = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
            shadowOf(app).clearBroadcastIntents();
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(Host.runUntil(() -> status() == PlaylistState.SAVED, 15000));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertFalse(refresh.isActionViewExpanded());
            PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            assertNotSame(before, adapter.playlist);
            assertEquals(4, rows(activity).getChildCount());
        } finally {
            radio.stop();
        }
    }

    @Test
    public void stopSavesAndRestartLoads() throws Exception {
        RadioServer radio = onPort8000(() -> RadioServer.start(RadioServer.DEFAULT_PORT));
        try {
            ActivityController<Audio235156> screen = launchSaved();
            File file = app.getFileStreamPath(FILE);
            assertTrue(file.delete());
            screen.pause().stop();
            assertTrue(Host.runUntil(file::exists, 5000));
            shadowOf(app).clearBroadcastIntents();
            screen.restart();
            assertEquals(LOAD_ACTION, shadowOf(app).peekNextStartedService().getAction());
            assertTrue(Host.runUntil(() -> broadcasts().contains("PLAYLIST_LOADED"), 5000));
            assertEquals(4, rows(screen.get()).getChildCount());
        } finally {
            radio.stop();
        }
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", "Title");
        builder.introKey = "intro";
        builder.outroKey = "outro";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.fill(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"asset", "file"}).build();
        playlist.getItem(1).artist = "Artist";
        playlist.setCurrentIndex(1);
        setPlaylist(playlist);
        handle(intent(SAVE_ACTION));
        setPlaylist(null);
        handle(intent(LOAD_ACTION));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistState.FRESH, status());
        Playlist back = getPlaylist();
        assertEquals(playlist.tracks, back.tracks);
        assertEquals(Arrays.asList("id-1", "Title", "audio", "intro", "outro", null),
                Arrays.asList(back.playlistId, back.title, back.folder, back.introKey, back.outroKey, back.beginKey));
        assertEquals(playlist.shuffleOrder, back.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(1, back.getCurrentIndex());
    }

    @Test
    public void loadTellsFreshStaleMissingAndUnreadableFiles() throws Exception {
        handle(intent(LOAD_ACTION));
        setPlaylist(new Playlist.PlaylistBuilder("id", "t").build());
        handle(intent(SAVE_ACTION));
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        long day = 86400000L;
        // {age of the file, max age}: within, just past, from the future, check off
        long[][] cases = {{day - 5000, day}, {day + 5000, day}, {-60000, day}, {10 * day, 0}};
        for (long[] c : cases) {
            json.put("timestamp", System.currentTimeMillis() - c[0]);
            Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
            handle(intent(LOAD_ACTION).putExtra(MAX_AGE_EXTRA, c[1]));
        }
        Files.write(file.toPath(), "{\"tracks\": [".getBytes("UTF-8"));
        handle(intent(LOAD_ACTION));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
    }

    @Test
    public void saveErrorsAndCancelledLoadAndExpansion() throws Exception {
        setPlaylist(null);
        handle(intent(SAVE_ACTION));
        setPlaylist(new Playlist.PlaylistBuilder("seed", "t").build());
        handle(intent(SAVE_ACTION).putExtra(FILENAME_EXTRA, (String) null));
        IntentServiceController<Audio235156_PlaylistManager> load =
                Robolectric.buildIntentService(Audio235156_PlaylistManager.class, intent(LOAD_ACTION)).create();
        load.get().onStartCommand(intent(CANCEL_ACTION), 0, 1);
        load.handleIntent();
        // The cancel arrives while the expansion fetches the shipped list
        Intent expand = intent(EXPAND_ACTION).putExtra(FILES_RES_ID_EXTRA, R.array.Audio235156_track_files)
                .putExtra(TITLES_RES_ID_EXTRA, R.array.Audio235156_track_titles)
                .putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio235156_track_descriptions)
                .putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.Audio235156_track_types);
        IntentServiceController<Audio235156_PlaylistManager> expanding =
                Robolectric.buildIntentService(Audio235156_PlaylistManager.class, expand).create();
        HttpServer server = onPort8000(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0));
        server.createContext("/listen.m3u", exchange -> {
            expanding.get().onStartCommand(intent(CANCEL_ACTION), 0, 2);
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("http://localhost:8000/stream\n".getBytes());
            exchange.close();
        });
        server.start();
        try {
            expanding.handleIntent();
        } finally {
            server.stop(0);
        }
        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_SAVING", "ERROR CANCELLED_LOADING",
                "ERROR CANCELLED_EXPANDING"), broadcasts());
        assertEquals("seed", getPlaylist().playlistId);
    }
}
