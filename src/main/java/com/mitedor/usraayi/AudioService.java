/*
 * Runs one MediaPlayer at a time over the held playlist, driven by start-command actions and by
 * the player's prepared, completion and error callbacks. PLAY either plays a track of the held
 * playlist or, for a playlist it does not hold, records the request, fires the load intent and
 * plays once onPlaylistLoaded or onPlaylistExpanded hops back to the main thread with a matching
 * id. State changes go through setState, which mirrors the state into the playlist and broadcasts
 * it. playTrack releases the old player before building a new one, so prepared and streaming
 * describe only the current player. The static runningService lets the manager's static calls
 * reach the live instance.
 */
package com.mitedor.usraayi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: an asset from the playlist's folder, a downloaded track from
 * the cache, anything else streamed from its URL. The screen binds it and starts it with the play,
 * pause, stop, previous and next actions; it answers with local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing means the track starts as soon as it is ready; Paused can also cover a track still
     * preparing, which onPrepared then leaves unstarted.
     */
    public enum State
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    // How often a track that fails while playing is tried again before the error is shown
    private static final int MAX_RETRIES = 3;

    // The running service, for the playlist manager's static calls; only touched on the main thread
    private static AudioService runningService;

    // Tries of the current track after player errors; the screen sets it back to 0 on each request
    public int retryCount;

    /**
     * setPlaylist and setState keep this playlist's playerState in step with state.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; calls into the player that need a
     * prepared player check it first.
     */
    private boolean prepared;
    /**
     * True when the current non-asset track plays from its URL because the cache has no file for
     * it.
     */
    private boolean streaming;
    private boolean pendingResume;
    private AudioItem currentItem;
    /**
     * Sent with every STATE_CHANGED broadcast; taken from the bind or PLAY intent, and kept when
     * they carry none.
     */
    private int playerType;
    // A PLAY that waits for the manager to load its playlist
    private String pendingPlaylistId;
    /**
     * The index to play once the waited-for playlist arrives; only read while pendingPlaylistId is
     * set.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    // Called on the manager's worker thread
    public static void onPlaylistLoaded(Playlist playlist)
    {
        handToService(playlist);
    }

    // Called on the manager's worker thread
    public static void onPlaylistExpanded(Playlist playlist)
    {
        handToService(playlist);
    }

    /**
     * The hop to the main thread matters because runningService is read and the playlist handed
     * over there; with no running service by then, the playlist is dropped.
     */
    private static void handToService(final Playlist playlist)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Read once so the null check and the call see the same instance.
                final AudioService service = runningService;
                if (service != null)
                    service.onPlaylistArrived(playlist);
            }
        });
    }

    // Playlist.syncState: the held playlist takes the player's state and position
    static void syncPlaylistState()
    {
        final AudioService service = runningService;
        if (service != null && service.playlist != null)
        {
            service.playlist.playerState = service.state;
            final int position = service.getCurrentPosition();
            // With nothing prepared the position is -1, and the playlist keeps its saved position.
            if (position != -1)
                service.playlist.currentPosition = position;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, but only while it still points at this instance.
        runningService = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // A newer instance may already have taken the slot; only this instance's own entry is
        // cleared.
        if (runningService == this)
            runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The current value is the default, so a bind without the extra keeps the earlier player
        // type.
        playerType = intent.getIntExtra("com.mitedor.usraayi.extra.PLAYER_TYPE", playerType);
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action, so nothing happens apart from the return value.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            playerType = intent.getIntExtra("com.mitedor.usraayi.extra.PLAYER_TYPE", playerType);
            final String playlistId = intent.getStringExtra("com.mitedor.usraayi.extra.PLAYLIST_ID");
            // Without TRACK_INDEX the held playlist's current index is used, or 0 when none is
            // held.
            final int index = intent.getIntExtra("com.mitedor.usraayi.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            // A PLAY with no playlist id, or with the held playlist's id, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // A download-and-play of a playlist we don't hold: have it loaded, then play
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // With no load intent the request stays pending until some other load delivers a
                // playlist with that id.
                final PendingIntent loadIntent = intent.getParcelableExtra("com.mitedor.usraayi.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        // Nothing will load it, so nothing plays
                        pendingPlaylistId = null;
                    }
                }
            }
            else
                play(index);
        }
        else if (getPauseAction().equals(action))
        {
            // Pausing while preparing keeps the track from starting once it is ready
            if (state == State.Playing && prepared)
                player.pause();
            if (state == State.Playing || state == State.Preparing)
                setState(State.Paused);
        }
        else if (getStopAction().equals(action))
        {
            stop();
            // stop has already released the player and broadcast Stopped before the service ends
            // itself.
            stopSelf();
        }
        else if (getPreviousAction().equals(action))
        {
            // previous() and next() move the playlist's index and report whether there is a track
            // to go to; playTrack then restarts from the beginning even when the track is
            // unchanged.
            if (playlist != null && playlist.previous())
                playTrack(playlist.getCurrentIndex());
        }
        else if (getNextAction().equals(action))
        {
            // MANUAL marks a user request, as against TRACK_ENDED from onCompletion.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        // After the system kills the service it is not recreated, so a pending PLAY is lost.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return "com.mitedor.usraayi.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.mitedor.usraayi.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.mitedor.usraayi.audio.action.STOP";
    }

    public String getPreviousAction()
    {
        return "com.mitedor.usraayi.audio.action.PREVIOUS";
    }

    public String getNextAction()
    {
        return "com.mitedor.usraayi.audio.action.NEXT";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public State getState()
    {
        return state;
    }

    // The track being played, or the last one; null before any
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        if (currentItem == null)
            return "";
        // Example: an item with an empty title shows the file name taken from its URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
                : AudioItem.getFileName(currentItem.uri);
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

    public boolean isPrepared()
    {
        return player != null && prepared;
    }

    public boolean isStreaming()
    {
        return player != null && streaming;
    }

    // -1 while no track is prepared
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    // -1 while no track is prepared
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored until prepared; the broadcast carries the requested position, not one read back from
     * the player.
     */
    public void seekTo(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
            final Intent intent = newBroadcast("com.mitedor.usraayi.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mitedor.usraayi.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist held, repeat reads as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // When set, the next track that gets ready starts from the playlist's saved position
    public void setPendingResume(boolean pendingResume)
    {
        this.pendingResume = pendingResume;
    }

    /**
     * Only the playlist a PLAY is waiting for is taken; any other load, or one that arrives with
     * nothing pending, leaves the held playlist alone.
     */
    private void onPlaylistArrived(Playlist loaded)
    {
        if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
        {
            final int index = pendingTrackIndex;
            // Cleared before playing so a second delivery of the same playlist does not start it
            // again.
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(index);
        }
    }

    // The track already in the player carries on; any other starts from its beginning
    private void play(int index)
    {
        if (playlist == null)
            return;
        // A Playing or Preparing copy of the same track is left as it is; only a Paused one
        // changes, below.
        if (player != null && AudioItem.isSameTrack(currentItem, playlist.getItem(index)))
        {
            if (state == State.Paused)
            {
                // Not yet prepared: switching to Preparing lets onPrepared start it when it is
                // ready.
                if (prepared)
                {
                    player.start();
                    setState(State.Playing);
                }
                else
                    setState(State.Preparing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index)
    {
        final AudioItem item = playlist.getItem(index);
        // A null item leaves the current player and state untouched.
        if (item == null)
            return;
        // The old player goes even when the same track is restarted, for example on a retry from
        // onError.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Compared before currentItem is replaced, so a retry of the same track keeps its count
        // and sends no TRACK_CHANGED.
        final boolean changed = !AudioItem.isSameTrack(currentItem, item);
        // Retries are counted for each track
        if (changed)
            retryCount = 0;
        currentItem = item;
        player = new MediaPlayer();
        // The listeners are in place before prepareAsync, so no prepared or error callback can be
        // missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // Assets sit under the playlist's folder: folder "a" and uri "b.mp3" open
                // "a/b.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // Closed in finally so a failing setDataSource does not leave the descriptor
                    // open.
                    afd.close();
                }
            }
            else
            {
                final String cachedPath = getCachedPath(item);
                // Only non-asset tracks can stream; a cached copy is played from its file instead
                // of the URL.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // Returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // The source cannot be opened, so trying again would not help
            stop();
            broadcastError();
            return;
        }
        // Reached only once the source opened; a failure above has already ended in Stopped.
        setState(State.Preparing);
        final Intent text = newBroadcast("com.mitedor.usraayi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.mitedor.usraayi.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        if (changed)
            broadcastManager.sendBroadcast(newBroadcast("com.mitedor.usraayi.broadcast.TRACK_CHANGED"));
    }

    // The file of a track downloaded into the screens' shared cache, or null
    static String getCachedPath(AudioItem item)
    {
        // With no cache map, or the URI not cached, the result is null and the track streams.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        return cacheMap != null && cacheMap.isCached(item.uri) ? cacheMap.getPath(item.uri) : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (pendingResume)
        {
            pendingResume = false;
            // The seek comes before start, so a resumed track begins at the saved position; a
            // saved 0 needs no seek.
            if (playlist != null && playlist.currentPosition > 0)
                player.seekTo(playlist.currentPosition);
        }
        // A pause while preparing leaves it paused
        if (state == State.Preparing)
        {
            player.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // With nothing to advance to, the player is released and the state becomes Stopped.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // With MAX_RETRIES of 3 a failing track is reopened on its first three errors and the
        // fourth stops with an error broadcast; the count resets when playTrack moves to another
        // track or the screen clears it.
        if (retryCount < MAX_RETRIES && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
        {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
        }
        else
        {
            stop();
            broadcastError();
        }
        // True marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * currentItem is kept, so getCurrentItem and the error message still name the last track.
     */
    private void stop()
    {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so isPrepared and isStreaming never describe a
        // released one.
        prepared = false;
        streaming = false;
    }

    private void setState(State newState)
    {
        // The broadcast goes out even when the state did not change.
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        final Intent intent = newBroadcast("com.mitedor.usraayi.broadcast.STATE_CHANGED");
        intent.putExtra("com.mitedor.usraayi.extra.STATE", newState.name());
        intent.putExtra("com.mitedor.usraayi.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError()
    {
        final Intent intent = newBroadcast("com.mitedor.usraayi.broadcast.ERROR");
        // The message names the current track through getNowPlayingText, which is empty before any
        // track.
        intent.putExtra("com.mitedor.usraayi.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, getNowPlayingText()));
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action)
    {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
