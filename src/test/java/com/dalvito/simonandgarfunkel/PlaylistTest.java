/*
 * A loopback HTTP server is started before each test and counts its requests. It serves the same
 * M3U body for every path, except that a path ending in missing.m3u gets a 404 and a path ending
 * in stop.m3u first interrupts the shared builder. The tests fill that builder, where every .m3u
 * entry is typed as a playlist, and build it. They then check how lists are expanded or kept, how
 * interruption ends a build, how resource-backed lists compare and shuffle, and where a manual
 * advance stops at the end.
 */
package com.dalvito.simonandgarfunkel;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    HttpServer server;
    String base;
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
    final AtomicInteger requests = new AtomicInteger();

    @Before
    public void serveLists() throws Exception {
        // Port 0 makes the system choose a free port, so the base URL at the end of this method
        // has to be read back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The interrupt is raised while the builder is fetching this list, so the build sees
            // it before it moves to the next entry.
            if (path.endsWith("stop.m3u")) builder.interruptBuilder();
            // The body has an EXTINF-titled relative entry, a comment line, a blank line and an
            // absolute URL; the test below shows that only the two entries survive.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Station One\nlive/one\n# a comment\n\nhttp://radio.example/two\n".getBytes();
            boolean found = !path.endsWith("missing.m3u");
            // A length of -1 tells HttpServer to send no body, which is why the write that follows
            // is skipped for a 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/lists/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Fills the builder with these files (titles and descriptions alike) and builds. */
    Playlist expand(String... files) {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) types[i] = files[i].endsWith(".m3u") ? "playlist" : "asset";
        // The file names also serve as titles and descriptions, so an entry without an EXTINF line
        // keeps its URL as its title.
        return builder.fill(files, files, files, types).build();
    }

    @Test
    public void m3uEntriesReplaceTheListEntry() {
        Playlist playlist = expand("a.wav", base + "radio.m3u");
        // The one list entry becomes two items, giving three in all, and the relative entry is
        // resolved against the list's own directory.
        assertEquals(asList("a.wav", base + "live/one", "http://radio.example/two"), asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2)));
        assertEquals(asList("Station One", base + "radio.m3u"), asList(playlist.getItem(1).title, playlist.getItem(2).title));
        assertEquals(AudioItem.TrackType.LIVE_STREAM, playlist.getItem(2).type);
        assertEquals(PlaylistState.EXPANDED, playlist.state);
    }

    @Test
    public void unfetchableListKeepsItsEntry() {
        Playlist playlist = expand("a.wav", base + "missing.m3u");
        assertEquals(2, playlist.size());
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(1).type);
        assertEquals(PlaylistState.ERROR_EXPANDING, playlist.state);
    }

    @Test
    public void interruptionStopsBeforeTheNextEntry() {
        // A null result together with a request count of 1 shows that radio.m3u, which comes after
        // stop.m3u, was never fetched.
        assertNull(expand("a.wav", base + "stop.m3u", base + "radio.m3u"));
        assertTrue(builder.isBuilderInterrupted());
        assertEquals(1, requests.get());
    }

    @Test
    public void resourceTracksSameListShuffleAndConsistency() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "list";
        builder.state = Playlist.PlaylistBuilder.BuilderState.FROM_RESOURCES;
        builder.setTracks(r.getStringArray(R.array.Audio235156_track_files), r.getStringArray(R.array.Audio235156_track_titles),
                r.getStringArray(R.array.Audio235156_track_descriptions), r.getStringArray(R.array.Audio235156_track_types));
        Playlist playlist = builder.build();
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(3).type);  // kept, not fetched
        Playlist other = expand("x.wav");
        // The two playlists hold different tracks; they match only because this id equals the
        // builder name set above.
        other.playlistId = "list";
        assertTrue(playlist.isSamePlaylist(other));
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        // Shuffling puts the current index 2 first, and the next assertion checks that the order
        // is still a permutation of 0 to 3.
        assertEquals(2, (int) playlist.shuffleOrder.get(0));
        Set<Integer> all = new HashSet<>(asList(0, 1, 2, 3));
        assertEquals(all, new HashSet<>(playlist.shuffleOrder));
        // Writing 2 a second time leaves a duplicate and drops one index, and the consistency
        // check run on the managed playlist restores a full permutation.
        playlist.shuffleOrder.set(1, 2);
        Audio235156_PlaylistManager.setPlaylist(playlist);
        Playlist.checkConsistency();
        assertEquals(all, new HashSet<>(playlist.shuffleOrder));
    }

    @Test
    public void manualNextAtTheEndWithRepeatOffStaysOnTheLastTrack() {
        Playlist playlist = expand("a", "b", "c");
        playlist.setCurrentIndex(2);
        // With the builder's default settings, a manual next from index 2 of three tracks returns
        // 2 instead of wrapping to 0.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));
    }
}
