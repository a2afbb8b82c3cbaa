/*
 * Exercises playback through the launched screen: each test taps rows, buttons or menu items and
 * checks what the service and the views show. setUp launches the screen, takes the AudioService
 * from Host, and waits up to 20 seconds until more than three rows exist and the service holds a
 * playlist. The helpers wrap repeated steps: playing polls until a given title plays, tap clicks a
 * row and asserts it starts, and checked refreshes the options menu before reading a check mark.
 * Host.advance moves time on so that progress, blinking and track ends can be seen.
 */
package com.dalvito.simonandgarfunkel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvito.simonandgarfunkel.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

// Issue 3's jobs through the screen, on the shipped tracks (0 Tone 1.5 s, 1 Chirp 1.2 s, 2 Chord 2 s, ...)
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private ActivityController<Audio235156> screen;
    private Audio235156 activity;
    private AudioService service;
    
    @Before
    public void setUp()
    {
        screen = Host.launch();
        activity = screen.get();
        service = Host.service(AudioService.class);
        // Both conditions are awaited together because tests click rows and read the service's
        // playlist right away.
        assertTrue(Host.runUntil(() -> rows().getChildCount() > 3 && service.getPlaylist() != null, 20000));
    }
    
    private ViewGroup rows()
    {
        return (ViewGroup)((ViewGroup)activity.findViewById(R.id.recycler)).getChildAt(0);
    }
    
    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
    
    private void click(int id)
    {
        activity.findViewById(id).performClick();
    }
    
    private boolean playing(String title)
    {
        // Polls for up to 5000 ms and returns the outcome, so callers assert on it.
        return Host.runUntil(() -> service.isPlaying() && title.equals(service.getNowPlayingText()), 5000);
    }
    
    private void tap(int row, String title)
    {
        // Row positions follow the list order in the class comment, so row 2 is Chord.
        rows().getChildAt(row).performClick();
        assertTrue(playing(title));
    }
    
    private int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }
    
    // As opening the options menu does
    private boolean checked(int id)
    {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the current modes
        // before isChecked is read.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }
    
    private String pref(String key)
    {
        // null means the key was never written to this preferences file.
        return activity.getSharedPreferences("com.dalvito.simonandgarfunkel.AudioActivity", 0).getString(key, null);
    }
    
    @Test
    public void tapPlaysTrackAndShowsProgress()
    {
        tap(2, "Chord");
        // 1100 ms into Chord's 2000 ms: the seek bar's max equals the duration in ms, progress is
        // at least 1000, and the time labels read 0:01 of 0:02.
        Host.advance(1100);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals("Chord", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(rows().getChildAt(2).isActivated());
    }
    
    @Test
    public void pauseBlinksAndPlayResumes()
    {
        tap(2, "Chord");
        Host.advance(500);
        click(R.id.pause);
        // Once paused, the elapsed time blinks: hidden 500 ms later, visible again after another
        // 500 ms.
        assertTrue(Host.runUntil(service::isPaused, 5000));
        int position = service.getCurrentPosition();
        Host.advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        Host.advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(Host.runUntil(service::isPlaying, 5000));
        // Resuming is checked against the paused position with a 50 ms tolerance.
        assertEquals(position, service.getCurrentPosition(), 50);
        assertEquals("Chord", service.getNowPlayingText());
    }
    
    @Test
    public void trackAskedForPlaysWhenScreenComesBackWhilePreparing() throws IOException
    {
        AssetFileDescriptor afd = activity.getAssets().openFd("audio/chord.wav");
        // Chord's asset gets a 2000 ms duration and a 1000 ms preparation delay, so the service is
        // still preparing while the screen pauses, stops, restarts and resumes; 1100 ms later the
        // track plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new ShadowMediaPlayer.MediaInfo(2000, 1000));
        rows().getChildAt(2).performClick();
        assertTrue(Host.runUntil(() -> service.getState() == AudioService.State.Preparing, 5000));
        screen.pause().stop().restart().resume();
        Host.advance(1100);
        assertTrue(service.isPlaying());
    }
    
    @Test
    public void stopResetsTimeAndTitle()
    {
        tap(2, "Chord");
        Host.advance(1100);
        // Stop from the menu resets the time to 0:00, clears the title and brings back the play
        // button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        assertTrue(Host.runUntil(service::isStopped, 5000));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
    
    @Test
    public void previousAndNextMoveThroughServiceOrList()
    {
        tap(0, "Tone");
        // Next moves from Tone to Chirp and prev back again, and the playing track's row is
        // activated.
        click(R.id.next);
        assertTrue(playing("Chirp"));
        assertTrue(rows().getChildAt(1).isActivated());
        click(R.id.prev);
        assertTrue(playing("Tone"));
        
        // Another playlist playing: the buttons move this list's current track only
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        // Starting from row 0, two taps on next move this screen's activated row to 2 while the
        // service keeps playing Tone from before.
        click(R.id.next);
        click(R.id.next);
        // The condition never holds, so this just lets 100 ms pass for posted work to run.
        Host.runUntil(() -> false, 100);
        assertTrue(rows().getChildAt(2).isActivated());
        assertEquals("Tone", service.getNowPlayingText());
    }
    
    @Test
    public void draggingSeekBarSeeksPlayer()
    {
        tap(2, "Chord");
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, to 1500 ms; 1.5 s shows as
        // 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertTrue(Host.runUntil(() -> seekBar.getProgress() == 1500, 5000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 1500);
    }
    
    @Test
    public void shuffleIsKeptShownAndFollowed()
    {
        // One tap on the shuffle indicator stores SHUFFLE, shows a toast and checks the menu item.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_on));
        
        Playlist playlist = service.getPlaylist();
        // Plays the row at the first shuffle position; next must then reach the item at the second
        // shuffle position rather than the next row. Items are compared by identity.
        rows().getChildAt(playlist.shuffleOrder.get(0)).performClick();
        assertTrue(Host.runUntil(() -> service.getCurrentItem() == playlist.getItem(playlist.shuffleOrder.get(0)), 5000));
        click(R.id.next);
        assertTrue(Host.runUntil(() -> service.getCurrentItem() == playlist.getItem(playlist.shuffleOrder.get(1)), 5000));
        
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
    }
    
    @Test
    public void repeatCyclesAndRepeatsTrack()
    {
        String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        
        for (int i = 0; i < 3; i++)
        {
            // The three taps step through ONE_TRACK, ALL_TRACKS and then OFF, each stored in
            // preferences, set on the service and announced by a toast.
            click(R.id.indicator_repeat);
            assertEquals(modes[i], pref("REPEAT_MODE"));
            assertEquals(modes[i], service.getRepeatMode().name());
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertTrue(checked(R.id.repeat_mode_single));
        tap(0, "Tone");
        // 1700 ms passes Tone's 1.5 s end; Tone still playing with under 1000 ms elapsed shows it
        // restarted.
        Host.advance(1700);
        assertTrue(service.isPlaying());
        assertEquals("Tone", service.getNowPlayingText());
        assertTrue(service.getCurrentPosition() < 1000);
    }
    
    @Test
    public void failingTrackShowsError()
    {
        Playlist playlist = service.getPlaylist();
        int row = playlist.size() - 1;
        AudioItem item = playlist.getItem(row);
        // Setting the last row's URI as a data source throws IOException, so the title view shows
        // the error text for that track and the service stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("unreachable"));
        rows().getChildAt(row).performClick();
        assertTrue(Host.runUntil(() -> text(R.id.track_title).equals("Could not play " + item.title), 5000));
        assertTrue(service.isStopped());
    }
}
