/*
 * A loopback server serves a settable status page at /7.html and can hold its answer until the
 * test releases a latch. The retriever is given a /stream URL on that server, and its results
 * follow the page, so the tests parse comma-separated status figures into TrackMetadata directly.
 * The screen tests launch the app, wait for four rows and a settled playlist status, and then
 * drive the long-press menu. They check the track info dialog, cancelling its progress dialog, the
 * share intents and the way track labels are built from title, artist, album, year and URL.
 */
package com.dalvito.simonandgarfunkel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvito.simonandgarfunkel.host.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads the page that the test thread sets.
     */
    private volatile String page = "";
    /**
     * Released in stop as well, so a held handler never keeps the server from shutting down.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private volatile boolean held;
    private Audio235156 activity;
    private ViewGroup rows;

    /** The stream server's status page: answers page, after the test lets it when held. */
    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Waits at most five seconds, so a test that never releases the latch still ends.
                if (held) answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers with the page.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        answer.countDown();
        server.stop(0);
    }

    private String streamUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private TrackMetadata read(String html) {
        page = html;
        // Calling doInBackground directly runs the fetch and parse synchronously on the test
        // thread.
        return new HtmlMetadataRetriever(null).doInBackground(streamUrl());
    }

    @Test
    public void commaInTheSongTitleStaysInTheTitle() {
        // The first six fields are figures; everything after the sixth comma is the song, commas
        // included, and the &amp; entity is decoded.
        TrackMetadata m = read("<html><body>3,1,7,32,5,128,Artist, Band &amp; Co - Song</body></html>");
        assertEquals("Artist, Band & Co - Song", m.getSongTitle());
    }

    @Test
    public void shortPageOrNoServerGivesEmpty() {
        // Five fields are too few, and assertSame shows that the shared empty instance is
        // returned, not a new empty one.
        assertSame(TrackMetadata.empty(), read("<html><body>3,1,7,32,5</body></html>"));
        // With the server stopped, the connection fails and also gives the empty instance.
        server.stop(0);
        assertSame(TrackMetadata.empty(), read("3,1,7,32,5,128,Song"));
    }

    @Test
    public void figureNotANumberGivesEmpty() {
        // A non-numeric figure in the third field makes the whole result empty instead of partial.
        assertSame(TrackMetadata.empty(), read("<html><body>3,1,seven,32,5,128,Song</body></html>"));
    }

    private void launch() {
        activity = Host.launch().get();
        rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        // Waits until four rows exist and the stored playlist status no longer ends in ING.
        assertTrue(Host.runUntil(() -> rows.getChildCount() == 4 && !activity
                .getSharedPreferences("com.dalvito.simonandgarfunkel.Audio235156.PlaylistManager", 0)
                .getString("STATUS", "").endsWith("ING"), 10000));
    }

    private Playlist playlist() {
        // The tests change this playlist's tracks in place to control what each row holds.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Long presses the row and picks the context menu entry. */
    private void choose(int row, String label) {
        rows.getChildAt(row).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // Passing the adapter's own view and id makes the click look like a real tap on
                // the entry.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    private AlertDialog infoDialog() {
        // A progress dialog is shown first, so the test waits until the latest dialog has the
        // title view and is showing.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not visible counts as null, so assertNull checks that a section is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoShowsTitleAndDescription() {
        launch();
        // tone.wav holds no tags (sox wrote none): the metadata shadow knows no title for it
        choose(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        AlertDialog info = infoDialog();
        assertEquals("Tone", text(info, R.id.title_text));
        // The title and description come from the playlist, since the file holds no tags.
        assertEquals("A steady 440 Hz sine tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> !info.isShowing(), 2000));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void liveStreamTrackInfoShowsTheServerFigures() {
        launch();
        playlist().tracks.set(3, new AudioItem(streamUrl(), "Radio", "On air", AudioItem.TrackType.LIVE_STREAM));
        page = "<html><body>2,1,4,32,3,64,Evening Song</body></html>";
        choose(3, "Track info");
        AlertDialog info = infoDialog();
        // For a live stream, the item title and the song from the status page are joined by a
        // blank line.
        assertEquals("Radio\n\nEvening Song", text(info, R.id.title_text));
        // From 2,1,4,32,3,64: the first field gives 2 listeners, the fifth 3 unique, the third
        // peak 4, the fourth max 32 and the sixth a bitrate of 64; the second field, 1, goes with
        // the online line.
        assertEquals("Stream is online\nListeners: 2 (3 unique)\nPeak listeners: 4\nMax listeners: 32\n"
                + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() {
        launch();
        playlist().tracks.set(3, new AudioItem(streamUrl(), "Radio", "On air", AudioItem.TrackType.LIVE_STREAM));
        page = "<html><body>2,1,4,32,3,64,Evening Song</body></html>";
        // Holding the answer keeps the task running, so the progress dialog can be cancelled
        // before any data arrives.
        held = true;
        choose(3, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.runUntil(() -> false, 100);
        answer.countDown();
        // After the held answer is released and the task is given time to finish, no info dialog
        // appears and the cancelled progress dialog stays the latest.
        Host.runUntil(() -> false, 1000);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void optionsShareSendsWhatIsPlaying() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the share text falls back to "Audio"; after row 1 starts playing
        // it names that track.
        assertEquals("Listening to Audio", shared());
        rows.getChildAt(1).performClick();
        assertTrue(Host.runUntil(() -> Host.service(AudioService.class).isPlaying(), 5000));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Chirp", shared());
    }

    @Test
    public void contextShareSendsTheTrackLabel() {
        launch();
        choose(0, "Share");
        assertEquals("Listening to Tone", shared());
    }

    @Test
    public void trackLabelRules() {
        launch();
        AudioItem full = playlist().getItem(0);
        full.artist = "Ann";
        full.album = "Songs";
        full.year = "1970";
        AudioItem albumYear = playlist().getItem(1);
        albumYear.album = "Songs";
        albumYear.year = "1970";
        AudioItem yearLink = new AudioItem("http://localhost/a.mp3", "Live", "", AudioItem.TrackType.WEB_LINK);
        yearLink.year = "1970";
        playlist().tracks.set(2, yearLink);
        playlist().tracks.set(3, new AudioItem("http://localhost/b.mp3", "", "", AudioItem.TrackType.WEB_LINK));
        // A label is the title followed by whichever of artist, album and year are set,
        // comma-joined in brackets; a web link adds its URL, and an empty title leaves only the
        // URL.
        String[] labels = {"Tone (Ann, Songs, 1970)", "Chirp (Songs, 1970)", "Live (1970) http://localhost/a.mp3",
                "http://localhost/b.mp3"};
        for (int row = 0; row < 4; row++) {
            choose(row, "Share");
            assertEquals("Listening to " + labels[row], shared());
        }
    }
}
