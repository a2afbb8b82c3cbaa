/*
 * Plays a Playlist's tracks one at a time with a new MediaPlayer for each track, and reports every
 * change by broadcast. Commands arrive as start intents (play, pause, stop, previous, next), and a
 * bound screen calls the public methods through the LocalBinder. playTrack releases the old
 * player, records the track in the playlist, sets a data source and prepares it asynchronously;
 * onPrepared then starts or pauses it, and onCompletion asks the playlist for the next index.
 * Every state change goes through setState, which mirrors the state into the playlist and
 * broadcasts it with the current item.
 */
package com.dalvito.simonandgarfunkel;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

// Plays the tracks of a playlist with MediaPlayer and tells the screen what it does by broadcasts
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped always follows releasePlayer, so no player is held then; Preparing lasts from
     * prepareAsync until onPrepared or onError; only Playing and Paused hold a usable player.
     */
    public enum State
    {
        Stopped, Preparing, Playing, Paused
    }
    
    private static final String ACTION_PLAY = "com.dalvito.simonandgarfunkel.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dalvito.simonandgarfunkel.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dalvito.simonandgarfunkel.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.dalvito.simonandgarfunkel.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.dalvito.simonandgarfunkel.audio.action.NEXT";
    
    private static final String EXTRA_TRACK_INDEX = "com.dalvito.simonandgarfunkel.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dalvito.simonandgarfunkel.extra.PLAYER_TYPE";
    
    // Where the next prepared track starts, in ms
    public int startPosition;
    // Whether the prepared track goes on from startPosition (the screen drops that pending resume)
    private boolean resumeOnReady;
    // Whether a track starts playing once prepared (or waits there, paused)
    private boolean playOnReady;
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private int currentIndex = -1;
    private boolean streaming;
    /**
     * Taken from each start intent that carries it, otherwise kept, and echoed in every state
     * broadcast.
     */
    private int playerType;
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // The binder holds only a weak reference to this service.
        return new LocalBinder<AudioService>(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        
        if (ACTION_PLAY.equals(action))
        {
            // Without a track index the current one is meant; with none current (-1), playTrack
            // finds no item and stops.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentIndex));
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                // previous() moves the playlist's current index itself; on an empty playlist it
                // returns -1, and playTrack then stops.
                playTrack(playlist.previous());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                playTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        
        // After killing the process, the system does not recreate the service unless start intents
        // are pending.
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy()
    {
        // The player is released before Stopped is broadcast, so listeners never see Stopped while
        // a player is held.
        releasePlayer();
        setState(State.Stopped);
        super.onDestroy();
    }
    
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        
        // The paused track, asked for again, goes on from where it stopped
        if (state == State.Paused && index == currentIndex && AudioItem.same(playlist.getItem(index), currentItem))
        {
            // A Paused player is already prepared, so start resumes it without preparing again;
            // the item check above catches a playlist whose track at this index has changed.
            player.start();
            setState(State.Playing);
        }
        else
        {
            playTrack(index);
        }
    }
    
    private void playTrack(int index)
    {
        AudioItem item = playlist.getItem(index);
        
        // An index out of range, such as -1 from an exhausted playlist, gives null, which stops
        // playback.
        if (item == null)
        {
            stop();
            return;
        }
        
        // The old player must go before the new one is made, so only one MediaPlayer is held at a
        // time.
        releasePlayer();
        // This is compared before currentItem is replaced: replaying the same track under
        // ONE_TRACK repeat keeps it false, so no TRACK_CHANGED is sent.
        boolean trackChanged = !AudioItem.same(item, currentItem);
        currentItem = item;
        currentIndex = index;
        // Keeps the playlist's current index in step, so next() and previous() count from this
        // track.
        playlist.setCurrentIndex(index);
        streaming = item.isWebLink();
        // A new track plays once prepared unless pause() arrives while it is still Preparing.
        playOnReady = true;
        
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is announced before the source is set, so a failure that follows moves the
        // screen from Preparing to Stopped.
        setState(State.Preparing);
        
        Intent textIntent = newBroadcast("com.dalvito.simonandgarfunkel.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.dalvito.simonandgarfunkel.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(textIntent);
        
        if (trackChanged)
        {
            sendBroadcast(newBroadcast("com.dalvito.simonandgarfunkel.broadcast.TRACK_CHANGED"));
        }
        
        try
        {
            if (item.isAsset())
            {
                // Asset names are relative to the playlist's folder: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                
                // try-with-resources closes the descriptor once the player has been given its
                // offset and length.
                try (AssetFileDescriptor afd = getAssets().openFd(path))
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else
            {
                player.setDataSource(item.uri);
            }
            
            // Asynchronous, so a stream's buffering does not block the main thread; onPrepared or
            // onError follows.
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // Any failure to open or set the source ends in fail(), whose message names the track
            // already stored in currentItem.
            fail();
        }
    }
    
    private void pause()
    {
        // In Stopped or Paused there is nothing to pause.
        if (state == State.Playing)
        {
            player.pause();
            setState(State.Paused);
        }
        else if (state == State.Preparing)
        {
            // There is no player to pause yet, so onPrepared sees playOnReady false and ends in
            // Paused instead of Playing.
            playOnReady = false;
        }
    }
    
    private void stop()
    {
        releasePlayer();
        setState(State.Stopped);
    }
    
    private void fail()
    {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = newBroadcast("com.dalvito.simonandgarfunkel.broadcast.ERROR");
        // The error text is built from the now-playing text, so it names the track's title, or its
        // uri when the title is empty.
        intent.putExtra("com.dalvito.simonandgarfunkel.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, getNowPlayingText()));
        sendBroadcast(intent);
    }
    
    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            // Null marks that no player is held, which makes a second release harmless.
            player = null;
        }
    }
    
    private void setState(State newState)
    {
        state = newState;
        
        if (playlist != null)
        {
            // Mirrored into the playlist, so a stored copy of it records the player state.
            playlist.playerState = newState;
        }
        
        Intent intent = newBroadcast("com.dalvito.simonandgarfunkel.broadcast.STATE_CHANGED");
        intent.putExtra("com.dalvito.simonandgarfunkel.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("com.dalvito.simonandgarfunkel.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }
    
    private Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        // Every broadcast carries the default category, so receivers whose filters name that
        // category match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A position asked for by seekTo before preparing is applied once and then cleared; 0
        // needs no seek.
        if (resumeOnReady && startPosition > 0)
        {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        
        if (playOnReady)
        {
            mp.start();
            setState(State.Playing);
        }
        else
        {
            setState(State.Paused);
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The screen may have handed over no playlist (not loaded yet) while a track played
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_FINISHED) : -1;
        
        // -1 means the playlist ended with repeat OFF, or it is empty or absent.
        if (index == -1)
        {
            stop();
        }
        else
        {
            // Under ONE_TRACK the same index comes back, and the track is prepared again from the
            // start.
            playTrack(index);
        }
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
    
    public State getState()
    {
        return state;
    }
    
    public boolean isPrepared()
    {
        // Position, duration and direct seeks all depend on this, because only these states hold a
        // prepared player.
        return state == State.Playing || state == State.Paused;
    }
    
    public boolean isPlaying()
    {
        return state == State.Playing;
    }
    
    public boolean isPaused()
    {
        return state == State.Paused;
    }
    
    public boolean isStopped()
    {
        return state == State.Stopped;
    }
    
    // Whether the track plays from a URL
    public boolean isStreaming()
    {
        // Set from isWebLink for each track in playTrack, and left as it is after a stop.
        return streaming;
    }
    
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }
    
    public int getCurrentPosition()
    {
        // Returns -1 while no player is prepared (Stopped or Preparing).
        return isPrepared() ? player.getCurrentPosition() : -1;
    }
    
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }
    
    public void seekTo(int position)
    {
        // A seek before the player is ready is kept in startPosition and made in onPrepared.
        if (isPrepared())
        {
            player.seekTo(position);
        }
        else
        {
            startPosition = position;
            resumeOnReady = true;
        }
        
        // POSITION_CHANGED is sent either way, carrying the position asked for, not the player's.
        Intent intent = newBroadcast("com.dalvito.simonandgarfunkel.broadcast.POSITION_CHANGED");
        intent.putExtra("com.dalvito.simonandgarfunkel.extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }
    
    public String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return "";
        }
        
        if (currentItem.title != null && currentItem.title.length() > 0)
        {
            return currentItem.title;
        }
        
        // Falls back to the uri when the title is null or empty.
        return currentItem.uri;
    }
    
    public Playlist getPlaylist()
    {
        return playlist;
    }
    
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        
        if (playlist != null)
        {
            // A playlist handed over takes the service's state at once, instead of waiting for the
            // next change.
            playlist.playerState = state;
        }
    }
    
    public void setResumeOnReady(boolean resumeOnReady)
    {
        this.resumeOnReady = resumeOnReady;
    }
    
    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }
    
    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }
    
    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    
    public String getPlayAction()
    {
        // The action strings are private; these getters let other classes build start intents for
        // onStartCommand.
        return ACTION_PLAY;
    }
    
    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }
    
    public String getStopAction()
    {
        return ACTION_STOP;
    }
    
    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
    
    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
