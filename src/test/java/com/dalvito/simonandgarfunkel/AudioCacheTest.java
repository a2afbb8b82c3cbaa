/*
 * Robolectric tests of the audio cache service, run against a local HTTP server that each test
 * starts on a free port. Paths under /page answer as HTML, /missing answers 404, and /slow
 * trickles its body. Any other path returns SONG and counts a hit. Tests send intents, collect
 * every cache broadcast into got, and wait with Host.runUntil. They then check the broadcasts, the
 * files on disk and the service's map.
 */
package com.dalvito.simonandgarfunkel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dalvito.simonandgarfunkel.CacheItem.EntryStatus;
import com.dalvito.simonandgarfunkel.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes actions and X prefixes extra keys, so X + "FROM_URI" is
     * "com.dalvito.simonandgarfunkel.extra.FROM_URI".
     */
    static final String P = "com.dalvito.simonandgarfunkel.", X = P + "extra.";
    static final byte[] SONG = "ID3 pretend mp3 bytes".getBytes();
    HttpServer server;
    /**
     * volatile because the server's pool threads write these fields and the test thread reads
     * them.
     */
    volatile String accept;
    volatile int songHits;
    final List<Intent> got = new ArrayList<>();
    AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The thread pool keeps the slow response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends no body.
                ex.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // A length of 0 selects chunked encoding, so the body runs until the loop ends or
                // the client leaves: up to 200 × 512 bytes over about 10 seconds.
                ex.sendResponseHeaders(200, 0);
                try (OutputStream out = ex.getResponseBody()) {
                    for (int i = 0; i < 200; i++) { out.write(new byte[512]); out.flush(); Thread.sleep(50); }
                } catch (Exception e) { /* the client went away */ }
            } else {
                // Only full song responses count, so songHits tells how many downloads reached the
                // server.
                songHits++;
                ex.sendResponseHeaders(200, SONG.length);
                ex.getResponseBody().write(SONG);
            }
            ex.close();
        });
        server.start();
        Host.reset();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // The filter lists CATEGORY_DEFAULT, so broadcasts that carry that category still match
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        svc = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() { server.stop(0); }

    String url(String path) { return "http://localhost:" + server.getAddress().getPort() + path; }

    void start(String action, String... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
        // extras come as key, value pairs, and only string values can be passed this way.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(X + extras[i], extras[i + 1]);
        Host.app().startService(intent);
    }

    Intent await(String name) {
        // Fails, with the action name as the message, if no such broadcast arrives within 10
        // seconds.
        assertTrue(name, Host.runUntil(() -> last(name) != null, 10000));
        return last(name);
    }

    Intent last(String name) {
        Intent found = null;
        // The last match wins, so after repeats the newest broadcast is returned.
        for (Intent i : got) if (i.getAction().endsWith("broadcast." + name)) found = i;
        return found;
    }

    List<String> statuses() {
        List<String> s = new ArrayList<>();
        for (Intent i : got) if (i.getAction().endsWith("STATUS_CHANGE")) s.add(i.getStringExtra(X + "STATUS"));
        return s;
    }

    String download(String path) {
        String uri = url(path);
        start("DOWNLOAD", "FROM_URI", uri);
        return uri;
    }

    @Test
    public void downloadFetchesTheFileAndBroadcastsEachStatusChange() throws Exception {
        String uri = url("/a/song.mp3");
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class);
        // AUTOPLAY is a boolean, so this intent is built by hand rather than through start.
        intent.putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true);
        Host.app().startService(intent);
        Intent done = await("DOWNLOADED");
        assertNotNull(last("DOWNLOADING"));
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
        // The service asks for audio in its Accept header.
        assertEquals("audio/*", accept);
        assertTrue(svc.isInCache(uri));
        assertEquals(svc.generateFilePath(uri), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(svc.getFilePath(uri)).toPath()));
        // One clean download gives exactly these three status changes, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInError() {
        // The .mp3 name doesn't matter: the HTML content type alone fails the download, and the
        // message names it.
        String page = download("/page.mp3");
        assertTrue(await("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(EntryStatus.ERROR, svc.getStatus(page));
        assertFalse(new File(svc.getFilePath(page)).exists());
        // Clearing got lets last() find the second ERROR instead of the first.
        got.clear();
        String missing = download("/missing.mp3");
        assertTrue(await("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertFalse(svc.isInCache(missing));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = download("/slow.mp3");
        await("DOWNLOADING");
        // The cancel goes to FileDownloader, keyed by the same URI, once the body is streaming.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, Host.app(), FileDownloader.class);
        Host.app().startService(cancel.putExtra(X + "FROM_URI", uri));
        assertTrue(Host.runUntil(() -> statuses().contains("CANCELLED"), 5000));
        assertFalse(new File(svc.getFilePath(uri)).exists());
        // A cancelled download leaves no partial file and never reports DOWNLOADED.
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void downloadOfACompleteEntryIsAlreadyInCache() {
        String uri = download("/song.mp3");
        await("DOWNLOADED");
        got.clear();
        download("/song.mp3");
        assertEquals(uri, await("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        // The condition is never true, so this just runs the loop for 300 ms, giving any second
        // download time to show.
        Host.runUntil(() -> false, 300);
        assertNull(last("DOWNLOADING"));
        // A single hit: the second request never reached the server.
        assertEquals(1, songHits);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() {
        String uri = download("/song.mp3");
        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        start("DELETE", "FROM_URI", uri);
        assertEquals(path, await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(svc.isInCache(uri));
        // a directory that holds a file can't be deleted
        File dir = new File(path);
        // The entry's path becomes a directory holding "inside", and the map points back at it as
        // a complete entry.
        new File(dir, "inside").mkdirs();
        svc.setEntryPath(uri, dir.getPath());
        svc.setEntryComplete(uri, true);
        start("DELETE", "FROM_URI", uri);
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, dir.getPath()),
                await("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(svc.isInCache(uri));
    }

    @Test
    public void saveThenLoadReadsTheMapBackWhole() {
        // Status, path, index 4 and the complete flag are all set, so the round trip checks all
        // four.
        svc.setEntryStatusAt("http://h/x.mp3", 4, EntryStatus.PAUSED);
        svc.setEntryPath("http://h/x.mp3", "/c/x.mp3");
        svc.setEntryComplete("http://h/x.mp3", true);
        start("SAVE_CACHE");
        assertEquals("com.dalvito.simonandgarfunkel_cache.dat", await("SAVED").getStringExtra(X + "FILENAME"));
        CacheStore saved = svc.cache;
        start("LOAD_CACHE");
        await("LOADED");
        // Loading replaces svc.cache with a new object; the loaded map still broadcasts status
        // changes.
        assertNotSame(saved, svc.cache);
        CacheItem item = svc.getEntry("http://h/x.mp3");
        assertEquals(Arrays.asList(EntryStatus.PAUSED, "/c/x.mp3", 4, true), Arrays.asList(item.status, item.filePath, item.index, item.complete));
        svc.setStatus("http://h/x.mp3", EntryStatus.STOPPED);
        assertTrue(Host.runUntil(() -> statuses().contains("STOPPED"), 2000));
    }

    @Test
    public void loadAskedForDuringASaveWaitsForItAndAMissingFileIsAnError() {
        svc.setStatus("http://h/y.mp3", EntryStatus.READY);
        // Stands for a load asked for while the save runs; the service loads that file after
        // SAVED.
        svc.queuedLoadName = "mine.dat";
        start("SAVE_CACHE", "FILENAME", "mine.dat");
        assertEquals("mine.dat", await("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(got.indexOf(last("SAVED")) < got.indexOf(last("LOADED")));
        assertEquals("mine.dat", svc.cacheFileName);
        assertTrue(svc.isKnown("http://h/y.mp3"));
        // A missing file gives ERROR and keeps the previous cacheFileName.
        start("LOAD_CACHE", "FILENAME", "none.dat");
        await("ERROR");
        assertEquals("mine.dat", svc.cacheFileName);
    }

    @Test
    public void withNoNetworkDownloadRefusesAndDeleteWorks() throws Exception {
        assertTrue(ConnectivityCheck.isAvailable());
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what takes the connection away here.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ConnectivityCheck.isAvailable() || ConnectivityCheck.canDownload());
        // With no network the download neither registers the URI nor reaches the server.
        String uri = download("/song.mp3");
        File kept = new File(Host.app().getCacheDir(), "kept.mp3");
        Files.write(kept.toPath(), SONG);
        svc.setEntryPath("http://h/kept.mp3", kept.getPath());
        svc.setEntryComplete("http://h/kept.mp3", true);
        // Deleting needs no network: a file placed in the cache folder by hand is removed and
        // reported.
        start("DELETE", "FROM_URI", "http://h/kept.mp3");
        assertEquals(kept.getPath(), await("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(svc.isKnown(uri));
        assertFalse(kept.exists());
        assertEquals(0, songHits);
    }

    @Test
    public void filePathsAreMadeFromURIs() {
        String a = svc.generateFilePath("http://h/a/my song.mp3?x=1");
        assertEquals(new File(svc.getCacheDirPath()), new File(a).getParentFile());
        // The space becomes an underscore and the query is dropped; the file lands in the cache
        // folder.
        assertTrue(a, a.endsWith("_my_song.mp3"));
        assertEquals(a, svc.generateFilePath("http://h/a/my song.mp3?x=1"));
        // A different folder in the URI gives a different path, so equal names don't clash.
        assertNotEquals(a, svc.generateFilePath("http://h/b/my song.mp3?x=1"));
        svc.setEntryPath("http://h/a/my song.mp3?x=1", a);
        assertEquals(new File(a).getName(), svc.getFileName("http://h/a/my song.mp3?x=1"));
    }

    @Test
    public void listenerHearsEachChangeOfStatusOnly() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setStatusListener((uri, status) -> heard.add(uri + ":" + status));
        map.setStatus("u", EntryStatus.QUEUED);
        // A repeated QUEUED and a change of the complete flag are not heard; only a real status
        // change fires.
        map.setStatus("u", EntryStatus.QUEUED);
        map.setEntryComplete("u", true);
        // Sets the index and fires for the new status.
        map.setEntryStatusAt("u", 5, EntryStatus.PLAYING);
        assertEquals(Arrays.asList("u:QUEUED", "u:PLAYING"), heard);
        assertEquals(5, map.getEntry("u").index);
    }
}
