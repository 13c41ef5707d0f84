/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * the volatile status field and in SharedPreferences, so the static getStatus helpers can read
 * progress from any context. Loaded and expanded playlists are kept in a static current playlist,
 * which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL is handled
 * in onStartCommand on the main thread: it raises the cancelled flag, cancels the loader and
 * expander, and stops the service, and the worker checks these after its work returns.
 */
package com.mitedor.usraayi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454292_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and static callers; set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile like the fields below; only a CANCEL intent sets it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus, used for the STATUS extra of error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Expander expander;
    /**
     * The Storage of the most recent load or save, kept so a cancel or onDestroy can mark it
     * CANCELLED while it runs.
     */
    private volatile Playlist.Storage loader;
    private LocalBroadcastManager broadcastManager;

    public Audio454292_PlaylistManager() {
        super("Audio454292_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no limit, so a
     * playlist of any age is accepted; without this extra onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mitedor.usraayi.Audio454292.PlaylistManager.action.LOAD", null, context,
                Audio454292_PlaylistManager.class);
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or fails, when the file is missing, or when the
     * playlist is stale. The status is set in every case except cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        long currentTimeMillis;
        loader = new Playlist.Storage();
        if (loader == null) return null;
        try {
            // The clock is read before loading, so age is measured from when the load started, not
            // from when it ended.
            currentTimeMillis = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancel sets the loader state from another thread; returning here sets no status,
            // so onHandleIntent reports CANCELLED_LOADING instead.
            if (loader.isCancelled()) return null;
            if (loader.state == Playlist.Storage.State.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // For example, a playlist saved 3,600,000 ms ago with a one-day maximum of 86,400,000
            // ms is FRESH; a timestamp later than now gives a negative age, which is STALE
            // whenever the maximum is positive.
            long playlistAgeMillis = currentTimeMillis - loader.timestamp;
            // A non-positive maximum age accepts a playlist of any age.
            if (maxAgeMillis <= 0 || playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis) {
                Playlist playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before returning; the static current playlist is set by
                // onHandleIntent only after its cancel check.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance;
     * gives UNKNOWN when no status was ever stored, and valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences persistentData = context.getSharedPreferences("com.mitedor.usraayi.Audio454292.PlaylistManager", Context.MODE_PRIVATE);
        if ((persistentData != null) && (persistentData.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(persistentData.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Action and broadcast names start with this string, and the preferences file name is this
     * string without its trailing dot; extra keys use a different prefix that lacks Audio454292.
     */
    public static String getPrefix() {
        return "com.mitedor.usraayi.Audio454292.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a private app file and broadcasts PLAYLIST_SAVED, or sets
     * ERROR_SAVING and broadcasts an error for a null playlist, a null or empty name, or any
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader lets a cancel see this save; onDestroy leaves it alone because status
        // is SAVING.
        loader = new Playlist.Storage(playlist);

        if (loader == null) return;

        try {
            loader.state = Playlist.Storage.State.RUNNING;

            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                loader.write(dos);
                loader.state = Playlist.Storage.State.FINISHED;
            } catch (IOException e) {
                // Marks the save failed, then rethrows so the outer catch reports ERROR_SAVING.
                loader.state = Playlist.Storage.State.FAILED;
                throw e;
            } finally {
                // The nested finally closes the stream even when flush throws; an IOException from
                // flush or close also reaches the outer catch.
                if (dos != null) try {
                    dos.flush();
                } finally {
                    dos.close();
                }
            }

            // Reached only when write, flush and close all succeeded.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME", fileName);

            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only through the IOException catch above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so getStatus on another thread sees the new status once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences persistentData = getSharedPreferences("com.mitedor.usraayi.Audio454292.PlaylistManager", Context.MODE_PRIVATE);
        if (persistentData != null) {
            SharedPreferences.Editor editor = persistentData.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; the file name
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is not marked cancelled, and only IDLE or RUNNING states are changed, so a
     * FINISHED or FAILED result is kept; the expander is cancelled under the same state rule.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.Storage.State.IDLE ||
                        loader.state == Playlist.Storage.State.RUNNING)
                    loader.state = Playlist.Storage.State.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.state == Playlist.Expander.State.IDLE ||
                    expander.state == Playlist.Expander.State.RUNNING)
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one queued intent at a time; an unknown
     * action or a null intent does nothing.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mitedor.usraayi.Audio454292.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the name is checked, so isLoadingOrExpanding is true
                // from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default maximum age is a day.
                long maxAgeMillis = intent.getLongExtra("com.mitedor.usraayi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading returns and wins over any result, so a
                // playlist loaded just before a cancel is discarded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast, so a receiver calling
                    // getCurrentPlaylist sees the new one.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
				// A null result means NOT_FOUND, STALE or ERROR_LOADING, which loadPlaylist
				// already stored and which travels in the STATUS extra.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
            }

            if ("com.mitedor.usraayi.Audio454292.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND builds on the current playlist, so a LOAD or setCurrentPlaylist must have
                // run first.
                Playlist currentPlaylist = Audio454292_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                Resources res = null;
                String fileName = "";

                String playlistId = currentPlaylist.id;

                // Four parallel string-array resources, given by id, supply the files, titles,
                // descriptions and track types to add.
                int filesResId = intent.getIntExtra("com.mitedor.usraayi.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mitedor.usraayi.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mitedor.usraayi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mitedor.usraayi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                fileName = intent.getStringExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME");
                // A missing extra yields null, which passes this check; savePlaylist then rejects
                // the null name with ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.mitedor.usraayi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                }

                // A cancel that arrived before expanding starts is reported with the playlist id,
                // and nothing is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    res = getResources();
                    if (res != null) {
                        expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Playback state is copied so the expanded playlist keeps the current
                            // track, the repeat and shuffle modes and the position.
                            expander.currentTrack = currentPlaylist.currentIndex;
                            expander.repeat = currentPlaylist.repeatMode;
                            expander.shuffle = currentPlaylist.shuffleMode;
                            expander.currentPosition = currentPlaylist.currentPosition;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel during expansion discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist, as a play waiting for it needs its tracks
                    AudioService.onPlaylistExpanded(playlist);

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast so receivers see the expanded playlist; the save
                    // below runs afterwards, and its status replaces EXPANDED.
                    Audio454292_PlaylistManager.setCurrentPlaylist(playlist);

                    newIntent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(newIntent);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            if ("com.mitedor.usraayi.Audio454292.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING or ERROR_SAVING again itself; a null current playlist
                // leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio454292_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME"));
                return;
            }

            // CANCEL is acted on in onStartCommand; the queued copy does nothing here.
            if ("com.mitedor.usraayi.Audio454292.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can act while
     * the worker is busy; the super call still queues the intent for onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mitedor.usraayi.Audio454292.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
