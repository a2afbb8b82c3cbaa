/*
 * Drives AudioService directly, without the screen, over a three-track playlist whose fake media
 * each last 1000 ms and prepare at once. Each test issues start commands through send, which idles
 * the main looper so posted work runs, then moves simulated time on with idleFor to let tracks
 * finish. afterEnd combines the two to report which track follows the end of another under a given
 * repeat mode. sent reads back every broadcast issued since setUp, so each expected list counts
 * all of them.
 */
package com.dalvito.simonandgarfunkel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

// The service's own rules: moving on at the ends of the list, its states and broadcasts
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest
{
    /**
     * Each URI gets fake media info in setUp so the players the service creates can prepare it.
     */
    private final String[] uris = { "http://localhost/0.mp3", "http://localhost/1.mp3", "http://localhost/2.mp3" };
    private AudioService service;
    private Playlist playlist;
    
    @Before
    public void setUp()
    {
        // Registration runs before the playlist is built and handed to the service, ahead of any
        // data source being set.
        for (String uri : uris)
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "rules";
        // The four arrays run in parallel by index: titles A, B and C, empty descriptions, and the
        // same type for every track.
        builder.setTracks(uris, new String[] { "A", "B", "C" }, new String[] { "", "", "" },
                new String[] { "web_link", "web_link", "web_link" });
        playlist = builder.build();
        // setupService takes the service through its creation, so setPlaylist acts on a created
        // service.
        service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(playlist);
    }
    
    private void send(String action, int index)
    {
        // Tests pass -1 as the index for pause, stop and previous, which name no track.
        Intent intent = new Intent(action);
        intent.putExtra("com.dalvito.simonandgarfunkel.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling the main looper lets work the service posted run before the test reads its state.
        shadowOf(Looper.getMainLooper()).idle();
    }
    
    private void idleFor(int ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
    
    // Plays a track to its end: the track playing after it, or -1 when playback stopped
    private int afterEnd(Playlist.RepeatMode mode, int index)
    {
        // The mode is set on the shared playlist before the play command, so it governs what
        // happens at this track's end.
        playlist.repeatMode = mode;
        send(service.getPlayAction(), index);
        // 1100 ms is 100 ms past the 1000 ms duration, enough for completion and any follow-on
        // start to run. Example: OFF at index 2 of three tracks leaves nothing playing, so the
        // result is -1.
        idleFor(1100);
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }
    
    private List<String> sent(String what, String extra)
    {
        // Matches on the action's suffix and reads the extra under the package's extra prefix. The
        // TRACK_CHANGED checks pass X and only use the list's size, so that extra's value never
        // matters.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith(what))
                .map(i -> i.getStringExtra("com.dalvito.simonandgarfunkel.extra." + extra)).collect(Collectors.toList());
    }
    
    @Test
    public void endOfTrackFollowsRepeatMode()
    {
        assertEquals(1, afterEnd(Playlist.RepeatMode.OFF, 0));
        assertEquals(-1, afterEnd(Playlist.RepeatMode.OFF, 2));
        assertEquals(0, afterEnd(Playlist.RepeatMode.ALL_TRACKS, 2));
        // ONE_TRACK restarts track 2, and a position under 500 ms shows it began again rather than
        // running on.
        assertEquals(2, afterEnd(Playlist.RepeatMode.ONE_TRACK, 2));
        assertTrue(service.getCurrentPosition() < 500);
    }
    
    @Test
    public void shuffledPlayFollowsShuffleOrderAtBothEnds()
    {
        // With shuffle order 2, 0, 1, the track after 2 is 0, and 1 is the end of the order: OFF
        // stops there and ALL_TRACKS wraps to 2, the first in the order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(0, afterEnd(Playlist.RepeatMode.OFF, 2));
        assertEquals(-1, afterEnd(Playlist.RepeatMode.OFF, 1));
        assertEquals(2, afterEnd(Playlist.RepeatMode.ALL_TRACKS, 1));
        
        // Previous from 2, the first in shuffle order, with ALL_TRACKS still set, wraps to 1, the
        // last in the order.
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        // With OFF, previous at the first shuffle position stays on track 2 instead of wrapping.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPlayAction(), 2);
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
    }
    
    @Test
    public void statesAndBroadcasts()
    {
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("B"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", "X").size());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        // After 400 ms of play, pausing freezes the position; 300 ms more idling leaves it
        // unchanged, and playing index 1 again resumes from there without another TRACK_CHANGED.
        idleFor(400);
        send(service.getPauseAction(), -1);
        int position = service.getCurrentPosition();
        idleFor(300);
        send(service.getPlayAction(), 1);
        assertEquals(position, service.getCurrentPosition());
        assertEquals(1, sent("TRACK_CHANGED", "X").size());
        send(service.getStopAction(), -1);
        // Once stopped, the duration reads -1.
        assertEquals(-1, service.getDuration());
        // Preparing appears only at the first start; resuming goes straight back to Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                sent("STATE_CHANGED", "STATE"));
    }
    
    @Test
    public void pauseWhilePreparingWaitsPausedAtStartPosition()
    {
        // Overrides track 0 with a 300 ms preparation delay, so the pause and the seek arrive
        // while it prepares.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[0]), new ShadowMediaPlayer.MediaInfo(1000, 300));
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        service.seekTo(600);
        // By 400 ms preparation has finished, yet the service stays paused at 600, the position
        // set during preparation.
        idleFor(400);
        assertTrue(service.isPaused());
        assertEquals(600, service.getCurrentPosition());
    }
    
    @Test
    public void playerErrorStopsAndBroadcastsMessage()
    {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The fake player reports MEDIA_ERROR_UNKNOWN 300 ms into track B; by 400 ms the service
        // has stopped and sent one error message naming the title.
        info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[1]), info);
        send(service.getPlayAction(), 1);
        idleFor(400);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Could not play B"), sent("ERROR", "ERROR_MESSAGE"));
    }
}
