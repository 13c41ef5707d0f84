/*
 * Runs an audio player screen that lists one playlist's tracks in a RecyclerView and drives
 * playback through a bound AudioService, while a bound AudioCacheService supplies each row's
 * download state. onCreate wires the controls and then either asks Audio454292_PlaylistManager to
 * load or expand the playlist or builds it from string-array resources. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them. The receivers feed service state, seek position and playlist results into
 * the shared playlist, audioService and audioCacheService fields, which the click, menu and dialog
 * handlers read. Shuffle and repeat modes persist in a named preferences file and override those
 * of any loaded playlist.
 */
package com.mitedor.usraayi;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// Audio player screen: shows the track list and the playback controls
public class Audio454292
    extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Mirrors the player service's local broadcasts in the title, seek bar, time text, play/pause
     * buttons and row list. It is created and registered in onStart and unregistered in onStop, so
     * it only runs while the screen is started.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is read before the playlist check below. That check drops every
            // broadcast, errors and text changes included, while the service holds another
            // playlist or none, or while this screen has no playlist yet.
            String action = intent.getAction();

            // Ensure the action is for our audio list
            if(!isPlayingCurrentPlaylist())
                return;

            // STATE_CHANGED carries the new AudioService.State by its enum name. valueOf throws
            // for a null or unknown name, so the service has to send a valid state extra with
            // every such broadcast.
            if ("com.mitedor.usraayi.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mitedor.usraayi.extra.STATE");
                final int oldPlayerType = intent.getIntExtra("com.mitedor.usraayi.extra.PLAYER_TYPE", 0);
                // Preparing and Playing pass true to updatePlayPauseButtons, so the pause button
                // shows while this playlist is current. Stopped and Paused pass false. Only Paused
                // starts the time blinking, and every other handled state stops it, so the time
                // text is visible again.
                switch(AudioService.State.valueOf(stateName))
                {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(/*playPending*/false);
                        stopBlinking();

                        // A stop blanks whatever track title is shown, but the no_track text, once
                        // shown, is kept instead of being replaced by a blank.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and zeroes the seek bar
                        // and time before the new track's duration is known. The Playing state
                        // later calls refreshPlaybackUi, which sets the maximum and the total
                        // time.
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(/*playPending*/true);
                        stopBlinking();

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service, fills
                        // both time texts, installs the seek listener and, while playing, posts
                        // progressRunnable for the one-second updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(/*playPending*/true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(/*playPending*/false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so the adapter can show the new state on the
                // current track's row. This runs after the switch, so states the switch ignores
                // still trigger a redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mitedor.usraayi.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing position extra reads as 0 and moves both the bar and the text to
                    // the start. The position goes through TimeFormatter.format, the same
                    // formatter used for durations, so the time text and the seek bar agree.
                    int pos = intent.getIntExtra("com.mitedor.usraayi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if("com.mitedor.usraayi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Missing or empty text is replaced by no_track. While the service is stopped, any
                // other text is blanked unless the title already shows no_track, matching the
                // Stopped case above so a late text broadcast cannot bring back a finished track's
                // title.
                String nowPlayingText = intent.getStringExtra("com.mitedor.usraayi.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if(!"com.mitedor.usraayi.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mitedor.usraayi.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED matches no branch here and changes nothing on screen. An ERROR
                // broadcast shows its message in the title, and an error without a message leaves
                // the title as it was.
                String errorText =
                    intent.getStringExtra("com.mitedor.usraayi.extra.ERROR_MESSAGE");
                if(errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions named after SetRingtoneService,
     * which setSystemSound starts, and unregistered again in onStop.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The results are received but nothing is shown for them
            if("com.mitedor.usraayi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mitedor.usraayi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Row download states are instead checked by CacheRefreshTask, which runs each time the cache
     * service connects.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Handles the playlist manager service's replies to the LOAD, EXPAND and SAVE requests this
     * screen sends. A loaded or expanded playlist replaces the playlist field and goes to the
     * adapter and, when it was playing, to the service. A failed load falls back to expanding, and
     * an expanding error stops the toolbar refresh animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the one this screen showed until now, which means the
                // service should switch to the freshly loaded copy below.
                final boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from the preferences file, so the user's latest toggles are
                // applied over the modes stored with the loaded playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist returns whatever the manager holds now; a null result leaves
                // the screen and the service unchanged.
                final Playlist newPlaylist = Audio454292_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    // The loaded playlist keeps the saved repeat and shuffle modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist field already points at newPlaylist here, so
                    // syncServicePlaylist compares the service's playlist with this new copy,
                    // moves the new copy's current index onto the track the service is playing and
                    // hands it to the service.
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    updateModeIndicators();
                    // Saving right after a load writes the merged repeat and shuffle modes back
                    // through the manager's SAVE action, using the same JSON file name.
                    savePlaylist();

                    // If the service was playing this playlist, give it the new one too
                    if(playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Refreshes the controls for the new playlist; when the service no longer
                    // plays it, this disables the seek bar, shows the play button and puts
                    // no_track in the title.
                    refreshPlaybackUi();

                    // Restarts the time blinking for a paused track, which refreshPlaybackUi does
                    // not do on its own.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                }
            }
            else if("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved copy could be loaded, the playlist is rebuilt by expandPlaylist,
                // which also starts the refresh animation; its result comes back to this receiver
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding, and the playback
                // controls are not refreshed.
                final boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio454292_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    // The expanded playlist keeps the saved repeat and shuffle modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    updateModeIndicators();

                    // If the service was playing this playlist, give it the new one too
                    if(playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when getCurrentPlaylist returns null, so a finished
                // expand does not leave the refresh progress showing.
                stopRefreshAnimation();
            }
            else if("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; PlaylistStatus.valueOf throws for a name
                // outside the enum, so only a missing extra is skipped.
                String statusName = intent.getStringExtra("com.mitedor.usraayi.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            // Stop the animation if this was while expanding
                            stopRefreshAnimation();
                            break;

                        // Save and load failures leave the screen as it is.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each row's cache entry with the files on
     * external storage and with the player's state. It returns true when any entry changed, so
     * onPostExecute redraws the rows. The activity field must be set before execute, as
     * cacheConnection does, and the pass calls the activity's cache and player services from the
     * worker thread.
     */
    final class CacheRefreshTask
        extends AsyncTask
    {
        /**
         * Set by whoever creates the task, before execute; doInBackground dereferences it without
         * a null check.
         */
        Audio454292 activity;

        @Override
        protected final Object doInBackground(final Object... params)
        {
            boolean needRefresh = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // Storage counts as available when mounted read-write or read-only, since the
                // checks below only need to see whether files exist.
                final String externalStorageState = Environment.getExternalStorageState();
                final boolean externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Read once per pass; it decides whether queued items are handed to the downloader
                // below.
                final boolean downloadsAllowed = NetworkChecker.isDownloadAllowed();
                // With the player bound the pass also matches items against the playing track;
                // without it only the file checks in the else branch run.
                if(activity.audioService != null)
                {
                    needRefresh = false;
                    // playing means this screen's playlist is the one the service holds. When it
                    // is false, currentItem comes from AudioItem.empty(), and since nowPlayingItem
                    // only counts together with playing, no row is treated as the playing one.
                    final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled is checked for each item so a cancel from onStop ends the loop
                    // early instead of after the whole playlist.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;
                        // The track uri is the key for every cache service call in this pass.
                        final String audioFilename = audioItem.uri;
                        boolean nowPlayingItem = false;
                        // Items are matched by AudioItem.getFileName of both uris, compared
                        // ignoring case, rather than by whole uri; both uris must be non-null,
                        // otherwise the item is not the playing one.
                        if (currentItem != null && audioItem.uri != null && currentItem.uri != null)
                            nowPlayingItem = AudioItem.getFileName(audioItem.uri).equalsIgnoreCase(AudioItem.getFileName(currentItem.uri));
                        // Only items the cache reports as downloaded are checked here. The QUEUED,
                        // PLAYING and STREAMING handling below sits inside this branch too, so
                        // those states are only acted on for items isDownloaded accepts.
                        if (activity.audioCacheService.isDownloaded(audioFilename))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioFilename);
                            // A progressive item only loses its downloaded flag when its file is
                            // gone; a present file leaves the entry untouched and needs no redraw.
                            if (cacheItem.progressive)
                            {
                                // The cached file may have been deleted outside the app
                                final boolean fileExists = externalStorageAvailable &&
                                                           activity.audioCacheService != null &&
                                                           cacheItem.fileName != null &&
                                                           cacheItem.fileName.length() > 0 &&
                                                           new File(activity.audioCacheService.getItemPath(audioFilename)).exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(audioFilename, false);
                                    needRefresh = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // A DOWNLOADED entry is marked downloaded again when its file
                                // exists and reset to NONE when it does not; either way the rows
                                // are redrawn.
                                final boolean fileExists = externalStorageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(audioFilename)).exists();
                                if (fileExists)
                                    activity.audioCacheService.setItemDownloaded(audioFilename, true);
                                else
                                    activity.audioCacheService.setItemStatus(audioFilename, CacheItem.Status.NONE);
                                needRefresh = true;
                            }

                            // This reads the state from the item fetched above, so changes made
                            // just before through setItemDownloaded or setItemStatus may not show in it.
                            final CacheItem.Status audioCacheState = cacheItem.status;
                            // A queued item starts downloading only when the network check allows
                            // it and the item is downloadable; otherwise it stays queued for a
                            // later pass.
                            if (downloadsAllowed && audioCacheState == CacheItem.Status.QUEUED)
                            {
                                // Live streams are never downloaded
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.download(audioItem.uri);
                            }
                            else if (audioCacheState == CacheItem.Status.PLAYING ||
                                     audioCacheState == CacheItem.Status.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on a row that is not the service's
                                // current track is out of date, so it becomes STOPPED.
                                if (!playing || !nowPlayingItem)
                                {
                                    activity.audioCacheService.setItemStatus(audioFilename, CacheItem.Status.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // Runs for every item, downloaded or not, so the current track's row gets
                        // STREAMING, PLAYING or PAUSED from the live service state. A service that
                        // is neither playing nor paused leaves the row's status as it was.
                        if (playing && nowPlayingItem)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemStatus(audioFilename, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                needRefresh = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(audioFilename, CacheItem.Status.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    needRefresh = false;
                    // Just fix previously saved states where the file
                    //  is no longer present
                    final int count = activity.playlist.size();
                    // The same file checks as above, without the queue and playback handling,
                    // since there is no bound player to say which track is playing.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                            continue;
                        final String audioFilename = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(audioFilename))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioFilename);
                            if (cacheItem.progressive)
                            {
                                // The cached file may have been deleted outside the app
                                final boolean fileExists = externalStorageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(audioFilename)).exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemDownloaded(audioFilename, false);
                                    needRefresh = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                final boolean fileExists = externalStorageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(audioFilename)).exists();
                                if (fileExists)
                                    activity.audioCacheService.setItemDownloaded(audioFilename, true);
                                else
                                    activity.audioCacheService.setItemStatus(audioFilename, CacheItem.Status.NONE);
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            // false when the playlist or the cache service was missing, so the rows are left
            // alone.
            return needRefresh;
        }

        /**
         * Cancellation needs no cleanup; AsyncTask calls onCancelled instead of onPostExecute for
         * a cancelled task.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            // doInBackground returns a boxed boolean on every path, so needRefresh is never null
            // here.
            Boolean needRefresh = (Boolean)resultObject;
            // Checked again because a cancel can arrive after doInBackground has returned.
            if(!isCancelled())
            {
                // Refresh adapter
                if (needRefresh && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ViewStub
    private static final int audioStubId = View.NO_ID;

    // So dialogs can display info passed in while running
    String infoTitle;
    /**
     * Together with infoTitle these hold the track info dialog's title, album, artist, year,
     * stream status and description. showTrackInfo fills them, onPrepareDialog(2) shows each
     * non-empty one, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. It is saved in the
     * instance state, and onCreate uses it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    View trackInfoView;
    // So we can restore the text scrolling position when redisplaying
    int infoScrollY;

    /**
     * Track whose info is being fetched: set before showDialog(3), read by onPrepareDialog(3),
     * cleared by showTrackInfo or a cancel, and parceled in the instance state so a recreated
     * screen fetches it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Metadata task in flight; the progress dialog's cancel and onDestroy cancel it.
     */
    MetadataTask currentTask;
    /**
     * Uri of a live stream whose page fetch failed; isNewHtml makes onPrepareDialog skip the
     * stream fetch for it and show the info dialog without stream data. It is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the manager through load or expand rather than straight from
     * resources. It gates the save in onStop, the reload in onRestart and, through
     * refreshActionNeeded, the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once both the playlist and the service are available;
     * onCreate clears it and the auto-play paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean isRetaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Set when download expanding task is active
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before onCreateOptionsMenu found the refresh item,
     * so the menu can start it when it is built.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean refreshActionNeeded;

    // Index of this activity's class in R.array.activity_000_classes
    int activityClassIndex = -1;

    // Sound type and track position waiting for a permission result
    private int pendingRequestType = -1;
    /**
     * Both hold -1 when no request is waiting. Every end of the permission flow resets them, and
     * onActivityResult only continues when neither is -1.
     */
    private int pendingRequestIndex = -1;

    /**
     * The playlist this screen shows. It can be replaced by the manager's loaded copy or by the
     * service's copy of the same playlist, and the adapter is pointed at each replacement.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most handlers check it for null because
     * binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; the disconnect callback clears only cacheBound, so the
     * reference keeps its last value.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheController cacheConnectTask;
    /**
     * Read from PodcastPreferences in each onStart; the play intents this screen builds pass
     * player type 0 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // These widgets need to be updated as the audio plays
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text put in the title by setTrackTitle. The receivers compare it with no_track to
     * decide whether to replace or blank the title, and it is saved across recreation.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons, the title and the times, and for a
     * shuffle or repeat indicator whose mode is on; applyToolbarColors sets it from the theme or a
     * swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators whose mode is off.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBinding marks a bindService call in progress so onStart does not bind a second time
     * before the connection arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver field is non-null while registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate; all three receivers use this local manager, so only broadcasts sent inside
     * this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These flags decide which sound and share entries the track context menu offers, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Whether to show the Share button as an icon in the options menu
    private boolean shareIconEnabled = true;
    /**
     * Background color given to the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;

    // True while the current time text is hidden by the blinking
    private boolean currentTimeHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played once, when the service
     * connects or the adapter is updated, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The running cache check; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * A row tap from the adapter plays that row's track; a negative position is ignored.
     */
    @Override
    public final void onTrackClick(final int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds share text for a track: the title, then a parenthesized list of whichever of album,
     * artist and year are present, then the uri when hasShareableUrl is true. With no title the
     * uri alone is used. For title Song, no album, artist Ann and year 1999 this gives Song (Ann,
     * 1999). The result is always wrapped in the listening_to string, which gets an empty argument
     * when neither title nor uri exists.
     */
    private String formatTrackTitle(AudioItem item)
    {
        // title (album, artist, year), followed by the URL when it should be shared

        String trackTitle = "";
        boolean foundTitle = false;
        if(item != null)
        {
            final String title = item.title;
            if(title != null && title.length() > 0)
            {
                foundTitle = true;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                trackTitle = title;
                // Commas go only between parts that exist: album alone gives (Album), album and
                // year give (Album, 1999), and year alone gives (1999).
                if(hasAlbum || hasArtist || hasYear)
                {
                    trackTitle = title + " (";
                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                            trackTitle += ", " + artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasYear)
                        trackTitle += year;
                    trackTitle += ")";
                }

                // Append the track URL
                if(item.hasShareableUrl())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            }
            else
            {
                // Without a title, a non-empty uri becomes the whole text and no details or second
                // copy of the uri are added.
                final String url = item.uri;
                if(url != null && url.length() > 0)
                {
                    foundTitle = true;
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, foundTitle ? trackTitle : "");
    }

    /**
     * Storage step of setting a system sound. It records the type and position, then either asks
     * for storage write permission and returns, or calls setSystemSound at once. The request code
     * passed to requestPermissions is the type itself, 1, 2 or 3, which onRequestPermissionsResult
     * maps back to a RingtoneManager type.
     */
    private void setSoundWithStoragePermission(int type, int position)
    {
        pendingRequestType = type;
        pendingRequestIndex = position;
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // If we need to explain why we're asking for storage...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show dialog explaining.
                // If they grant it...
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK requests the permission with the stored type as request code; Cancel,
                        // or any other button, drops the pending request.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio454292.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the explanation without pressing a button also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     okListener,
                                     cancelListener);
            }
            else
            {
                // With no rationale to show, the system dialog is requested directly; the pending
                // fields stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Wait for the permission process before doing anything else
            return;
        }

        // Otherwise, they do have permission!
        switch(type)
        {
        // Menu types map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
        // to TYPE_ALARM.
        case 1:
            setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSystemSound(position, RingtoneManager.TYPE_ALARM);
            break;
        }

        // Cleared after a direct call because no asynchronous result will follow; a type other
        // than 1, 2 or 3 does nothing but is cleared as well.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    private void loadPlaylist(long maxageMillis)
    {
        // The playlist manager service reads the saved JSON file. maxageMillis limits how old a
        // saved copy may be, and 0 accepts a copy of any age. It answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
        Intent intent = new Intent("com.mitedor.usraayi.Audio454292.PlaylistManager.action.LOAD", null, this, Audio454292_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the download-and-play
        // load intent, so every request refers to one saved playlist.
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME", "Audio454292_playlist.json");
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxageMillis);
        startService(intent);
    }

    /**
     * Last step of the track info flow, called from the metadata tasks' listeners or directly with
     * empty info. It clears the task and the pending item, then on the handler's thread swaps the
     * progress dialog 3 for the info dialog 2, filled from the track and any stream data.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        currentTask = null;
        pendingTrackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing rather than dismissing dialog 3 makes the next showDialog(3) build
                    // a fresh progress dialog through onCreateDialog.
                    removeDialog(3);

                    // Pass in and set the dialog track title and info
                    String streamStatusText = "";
                    // Stream data counts only when it is not the ShoutcastInfo.empty() instance;
                    // the comparison is by reference.
                    if(info != null && info != ShoutcastInfo.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");

                        // Set the formatted data
                        infoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;

                        // Build the stream status text
                        streamStatusText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each stream fact goes on its own line: online or offline by
                        // streamStatus, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate. The title gets the stream's song title two line
                        // breaks below the track title when the stream reports one.
                        streamStatusText += lineBreak;
                        streamStatusText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        streamStatusText += lineBreak;
                        streamStatusText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        streamStatusText += lineBreak;
                        streamStatusText += getString(R.string.metadata_max_listeners, info.maxListeners);
                        streamStatusText += lineBreak;
                        streamStatusText += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        // Without stream data, show the track title from the playlist
                        infoTitle = item.title;
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections for info shown this way; only the title, stream data and
                    // description can appear.
                    infoShoutcast = streamStatusText;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // Reset scroll position
                    infoScrollY = 0;

                    // Display
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog through onCreateDialog the first time, and
                    // onPrepareDialog fills its views each time it is shown.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Publishes playlist as the manager's current playlist before starting SAVE, so the service
     * has this screen's copy when it handles the request.
     */
    private void savePlaylist()
    {
        // Hand the current playlist to the playlist manager service, which saves it
        Intent intent = new Intent("com.mitedor.usraayi.Audio454292.PlaylistManager.action.SAVE", null, this, Audio454292_PlaylistManager.class);
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME", "Audio454292_playlist.json");

        Audio454292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Toggles the current time text while paused
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the time text between visible and invisible; INVISIBLE keeps the
            // view's space, so the layout does not shift. Nothing happens before currentTimeView
            // has been looked up.
            if(currentTimeView != null)
            {
                if(currentTimeHidden)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and time text to the
     * current position. It reposts itself only while the service is still playing, so a pause or
     * stop ends the loop. A position of -1 is passed to the seek bar, which clamps it to its
     * minimum, and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null && seekBar != null)
            {
                final int pos = audioService.getCurrentPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // Posted through the seek bar, so the next run happens on the UI thread.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Tints the shuffle button activeColor for SHUFFLE and inactiveColor otherwise; the default
     * label sends any other mode down the SEQUENTIAL path, which also resets the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            int color;
            switch(mode)
            {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            // Icon is the same
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Pass in null for the message if shuffle was set from the options menu
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        // Set our playlist first, then copy its shuffle order to the service's playlist
        // when both have the same number of tracks
        if(playlist != null)
        {
            // SHUFFLE reshuffles the screen's playlist on every call, even when it was already
            // shuffling.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffled = false;
                if (playlist != null)
                {
                    // The order is copied only when it fits: a 10-track local order is copied to a
                    // 10-track service playlist or to one with no items, while an 8-track service
                    // playlist gets its own shuffle instead.
                    if (playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        // Copy this order to the player service's playlist
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if(!shuffled)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save shuffle status immediately
        SharedPreferences prefs = getActivityPrefs();
        // Stored under PLAYLIST_MODE in the named preferences file that getShuffleMode reads, so
        // later loads and expands start in this mode; commit writes synchronously.
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and so show no toast, while the shuffle button passes a message.
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted
     * activeColor for either repeat mode and inactiveColor for OFF and any other value.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            int color;
            switch(mode)
            {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Pass in null for the message if repeat was set from the options menu
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Applies the mode to the service and to the screen's playlist, updates the indicator and
        // stores the mode under REPEAT_MODE, where getRepeatMode reads it back.
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // And save
        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument; a back
     * press or an outside tap reaches cancelListener instead.
     */
    private void showPermissionDialog(String permissionExplanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(permissionExplanation)
                    .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible, with GONE taking the other out of the
     * layout; the button references are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Only show the pause button when the service is playing our playlist
        if(isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri other than lastBadHtml; null counts as not new, so a track without a
     * uri gets no stream fetch.
     */
    private boolean isNewHtml(final String newText)
    {
        // Don't retry a page that already failed
        return newText != null && !newText.equals(lastBadHtml);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio454292.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step when the app may not write system settings. It records the request and, through
     * the explanation dialog, offers to open the system screen that grants this package that
     * right; onActivityResult with request code 50 picks the flow up again.
     */
    private void setSoundWithSettingsPermission(int type, int position)
    {
        pendingRequestType = type;
        pendingRequestIndex = position;
        // Ask the user to allow writing system settings
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mitedor.usraayi"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            okListener,
            cancelListener);
    }

    /**
     * Looks the view up on first use, so callers need not check it.
     */
    private void setTotalTimeText(String total)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(total);
    }

    private void applyToolbarColors(int swatchColor)
    {
        // -1 means no swatch color: take it from the toolbar theme
        if(swatchColor == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(Audio454292.this, R.attr.toolbar_theme);
            if(resId != 0)
            {
                activeColor = ThemeUtils.getTextColorPrimary(ThemeUtils.createThemedContext(this, resId));
            }
        }
        else
            activeColor = swatchColor;

        // inactiveColor starts equal to activeColor and is replaced by the toolbar theme's
        // secondary text color when the theme attribute resolves. The steps below reset both
        // indicators to inactiveColor, even when a mode is on.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(Audio454292.this, R.attr.toolbar_theme);
        if(resId != 0)
            inactiveColor = ThemeUtils.getTextColorSecondary(ThemeUtils.createThemedContext(this, resId), activeColor);

        ImageView imageView = findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeColor);

        imageView = findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Final step of setting a ringtone, notification or alarm sound. It checks storage, the item,
     * live streams and, for ringtones, a phone radio, then hands the item, the playlist folder and
     * the RingtoneManager type to SetRingtoneService. Each failed check shows a long toast
     * instead.
     */
    private void setSystemSound(final int position, final int type)
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; read-only storage counts as unavailable here, unlike in
        // CacheRefreshTask.
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if(playlist != null)
            {
                // An out-of-range position leaves item null and shows the could-not-get-item
                // toast.
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if(item == null)
                    Toast.makeText(Audio454292.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else
                {
                    // A live stream can't be used as a system sound
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio454292.this, SetRingtoneService.class);
                        intent.putExtra("com.mitedor.usraayi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mitedor.usraayi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mitedor.usraayi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
            else
                Toast.makeText(Audio454292.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Audio454292.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String current)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(current);
    }

    /**
     * Starts a track by index: sets the playlist's current index, gives the service this playlist
     * and sends the play action with TRACK_INDEX. The item is looked up in the adapter's playlist,
     * so nothing plays before the adapter exists or while the service is unbound. If the service
     * isn't bound yet, bindService reuses the play intent and onServiceConnected refreshes the
     * controls once it connects.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter currentAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = currentAdapter != null ? (currentAdapter.playlist != null ? currentAdapter.playlist.getItem(position) : null) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // The retry count and pending resume are reset so the chosen track starts without
            // earlier retry or resume state.
            audioService.retryCount = 0;
            audioService.setPendingResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio454292.this, audioService.getClass());
            intent.putExtra("com.mitedor.usraayi.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // And if our service isn't bound, bind it then
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getAudioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException, so the notification label set first is only a starting value.
     */
    private String getSoundTypeLabel(int type)
    {
        int resId = R.string.notification_sound;
        switch(type)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Records the text in statusText even when the title view is not found, so the receivers'
     * no_track comparisons and onSaveInstanceState still see it.
     */
    private void setTrackTitle(String nowPlayingText)
    {
        statusText = nowPlayingText;
        if(titleView == null)
            titleView = findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(nowPlayingText);
    }

    /**
     * Rebuilds the playlist from its track resources through the manager service. A fresh playlist
     * with this screen's path, modes and owner is published first, then the EXPAND request carries
     * the resource ids of the four track arrays and asks the manager to save afterwards. The
     * result arrives as PLAYLIST_EXPANDED, whose handler stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mitedor.usraayi.Audio454292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454292_PlaylistManager.class);

        String activityClassName = getClass().getName();
        Playlist.Builder pb = new Playlist.Builder(this);
        pb.path = "Audio454292/playlist_880886_367906_454292";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = activityClassName;
        Audio454292_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454292_track_files);
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454292_track_titles);
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454292_track_descriptions);
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454292_track_types);
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.FILENAME", "Audio454292_playlist.json");
        intent.putExtra("com.mitedor.usraayi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts playlist into the list, creating the adapter once and handing later playlists to it,
     * then scrolls to the row savePlaylistPosition stored. It then handles a pending auto-play,
     * which needs both a playlist and a bound service; without either, the request waits for
     * onServiceConnected.
     */
    private void updateRecyclerAdapter()
    {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own file, separate from the named file that holds the
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if(playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                // Start the requested track unless the service is busy with this playlist
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays when the service is stopped, or paused on another
                // playlist; a service playing anything, or paused on this playlist, is left alone.
                // The index is used up either way.
                if(audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                if(!autoPlayPending)
                    return;

                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The file name carries no screen id, so REPEAT_MODE and PLAYLIST_MODE are shared with any
     * other code that opens the same name.
     */
    private SharedPreferences getActivityPrefs()
    {
        return getSharedPreferences("com.mitedor.usraayi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from the named preferences, OFF when unset; valueOf throws if a stored
     * name is not a RepeatMode. The fallbacks below run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        // Pass back the mode
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, SEQUENTIAL when unset, with the same fallbacks when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Pass back the mode
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(result == null)
        {
            if(playlist != null)
                result = playlist.shuffleMode;
            else if(audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's own preferences; updateRecyclerAdapter scrolls back to that row. When no row
     * is fully visible, for example a single row taller than the list, -1 becomes 0.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            int curListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(curListIndex == -1)
                curListIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if(prefEditor != null)
                {
                    prefEditor.putInt("listIndex", curListIndex);
                    if(playlist != null)
                    {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches them; the
     * receivers and controls check this before touching the service's state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
                      playlist != null &&
                      playlist.isSamePlaylist(audioService.getPlaylist());

    }

    /**
     * Before API 23 there is no runtime check, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean haveSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            haveSettings = Settings.System.canWrite(this);
        }
        return haveSettings;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a phone, this is a Wi-Fi-only device, so never make a ringtone
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * Expands the refresh item's action view to show progress when the menu exists; otherwise it
     * sets refreshProgressActive so onCreateOptionsMenu starts it later. The flag is cleared once
     * the animation has started.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else
        {
            // Start it once the options menu exists
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the pending flag, so a stop before
     * the menu exists also cancels the deferred start.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressActive = false;
    }

    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws all playback controls from the service. When the service holds this playlist, the
     * seek bar is enabled and, once the player is prepared, gets the duration as maximum, the
     * position, both time texts and the one-second progress loop; the seek listener is set in both
     * cases. Otherwise everything resets to zero, the play button and no_track.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop clears the reference.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it
                    // shows no_track, so an error or a newer broadcast text is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    final int pos = audioService.getCurrentPosition();
                    String posText;
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    final int length = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A new listener replaces the old one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only seek when the user moved the slider
                        if (fromUser && audioService != null)
                        {
                            // The seek reaches the service only while it still plays this
                            // playlist; the time text follows the drag either way.
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Completes a binding started in onStart or playTrack: takes the AudioService from the
     * LocalBinder, refreshes the controls, reconciles the screen's playlist with the service's,
     * runs any pending auto-play and updates the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds the service behind get(); the steps below check audioService for
            // null before using it.
            audioService = (AudioService)((LocalBinder)binder).service.get();
            serviceBound = true;

            refreshPlaybackUi();

            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist plist = audioService.getPlaylist();
                if (plist == null || plist.size() == 0)
                {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPendingResume(false);
                }
                else if (playlist.isSamePlaylist(plist))
                {
                    // Use the service's copy of the same playlist
                    playlist = plist;
                    audioService.retryCount = 0;
                    audioService.setPendingResume(false);

                    // The adapter is repointed so the rows show the same object the service plays
                    // from.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(plist);
                    }
                }

                // An intent's track index wins over a pending auto-play of the first track. Both
                // are used up here so updateRecyclerAdapter does not play again; with no playlist
                // yet, updateRecyclerAdapter runs them later instead.
                if(autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: points it at the shared cache file, merges this screen's
     * older cache file, then starts CacheRefreshTask to check every row against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((LocalBinder)binder).service.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one it had open
            // Every audio screen shares this one cache file. Another file that is already open is
            // saved and unloaded before the switch.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0)
            {
                if (audioCacheService.cacheMap != null)
                {
                    if (!cacheFilename.equals(audioCacheService.currentFilename))
                    {
                        // The two load calls pass different flags: true when the map exists but no
                        // file was open, false after switching from another file or when no map
                        // exists at all.
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
                        {
                            audioCacheService.loadCacheMap(cacheFilename, true);
                        }
                        else
                        {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            AudioCacheService.registerCacheMap(audioCacheService.currentFilename, null);
                            audioCacheService.loadCacheMap(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    audioCacheService.loadCacheMap(cacheFilename, false);
                }
            }

            // Merge this activity's old cache file into the shared one
            // This screen's older cache file is merged into the shared one and then deleted, once
            // only, as tracked by isNotFound.
            String oldCacheFilename = "Audio454292_cache.dat";
            if (oldCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, oldCacheFilename)
                    && !oldCacheFilename.equals(audioCacheService.currentFilename))
            {
                // The merge runs in AudioCacheLoader, started from the cache service's context
                // with the old file's name.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.mitedor.usraayi.extra.FILENAME", oldCacheFilename);
                intent.putExtra("com.mitedor.usraayi.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Check the rows against the cache now that it is here
            cacheRefreshTask = new CacheRefreshTask();
            // activity must be set before execute, because doInBackground reads the services
            // through it.
            cacheRefreshTask.activity = Audio454292.this;
            cacheRefreshTask.execute();
        }

        // Clears the bound flag so the next onStart binds again; audioCacheService keeps its last
        // value.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheConnectTask = null;
        }
    };

    /**
     * Hands newPlaylist to the service while keeping playback on the same track. When the
     * service's playlist differs from this screen's playlist field in any compared property but
     * isSamePlaylist still matches newPlaylist, the service's current track is found in
     * newPlaylist and made its current index. A service playlist that isSamePlaylist rejects
     * leaves the service untouched. The callers set the field to newPlaylist first, so the
     * comparison is against the new copy.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist plist = audioService.getPlaylist();
            if (plist != null)
            {
                Playlist.syncState();
                boolean same = playlist == plist || (playlist != null
                        && ObjectUtils.equal(plist.name, playlist.name)
                        && ObjectUtils.equal(plist.id, playlist.id)
                        && ObjectUtils.equal(plist.ownerClassName, playlist.ownerClassName)
                        && ObjectUtils.equal(plist.folder, playlist.folder)
                        && ObjectUtils.equal(plist.shuffleMode, playlist.shuffleMode)
                        && ObjectUtils.equal(plist.loadMode, playlist.loadMode)
                        && ObjectUtils.equal(plist.repeatMode, playlist.repeatMode)
                        && ObjectUtils.equal(plist.currentIndex, playlist.currentIndex)
                        && ObjectUtils.equal(plist.items, playlist.items)
                        && ObjectUtils.equal(plist.shuffleOrder, playlist.shuffleOrder));
                if (!same)
                {
                    if (!plist.isSamePlaylist(newPlaylist))
                        return;
                    // Select the service's current track in the new playlist
                    int index = plist.getCurrentIndex();
                    // The service's own index is kept when it still names the item the service is
                    // playing; otherwise the search below starts again from -1.
                    if (index == -1 || !AudioItem.isSameTrack(plist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        index = -1;
                        if (trackItem != null && newPlaylist.items != null)
                        {
                            // Look for the same item first, then for the same URI
                            for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
                            {
                                // Exact item matches are tried first and the uri, ignoring case,
                                // second, catching an item that equals rejects but that has the
                                // same uri. Example: the playing track sat at index 3 and the new
                                // list has one more track in front, so the search finds it at 4.
                                if (trackItem.equals(newPlaylist.items.get(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                            if (index == -1 && trackItem.uri != null)
                            {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
                                {
                                    if (trackItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or past the end leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new copy takes the service's live state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Posts the blink runnable once after the task's interval and marks it running, so repeated
     * Paused broadcasts do not stack posts.
     */
    private void startBlinking()
    {
        if(blinkTask != null)
        {
            if(!blinkTask.running)
            {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.intervalMillis);
                blinkTask.running = true;
            }
        }
    }

    /**
     * Removes any pending blink and makes the time visible again, so stopping never leaves it
     * hidden; nothing happens until the time view has been looked up.
     */
    private void stopBlinking()
    {
        if(blinkTask != null && currentTimeView != null)
        {
            blinkTask.handler.removeCallbacks(blinkTask.runnable);
            blinkTask.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // The menu item id carries the track position. The group id picks the action that
        // onContextItemSelected runs.
        // Group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 11 download
        // and play, 12 download, 13 cancel download, 14 play, 16 pause, 17 stop, 18 rewind, 19 delete
        if (playlist != null && playlist.isValidIndex(position))
        {
            // An item missing at a valid index gets the generic header and only the sound and
            // share entries.
            AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                // Playback entries: pause and stop for the track now playing, play to resume it when
                // paused, play for the others
                final boolean nowPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position) && !audioService.isStopped();
                if(nowPlaying)
                {
                    if(audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    else if(audioService.isPaused())
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                else
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Rewind is offered for every row, playing or not; for rows that aren't current,
                // onContextItemSelected only resets their stored progress.
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);

                // Download entries follow the track's state in the cache
                if(audioCacheService != null && item.isDownloadable())
                {
                    // cacheMap is read directly, so the cache service must have a loaded map
                    // before this menu opens.
                    final CacheItem.Status status = audioCacheService.cacheMap.getStatus(item.uri);
                    if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    else if(audioCacheService.isCached(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    else
                    {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // A ringtone also needs a phone radio, the same check setSystemSound makes again.
            if(ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio454292_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The list of screen class names, which onCreate also searches to find activityClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        case 50:
            // Result of the WRITE_SETTINGS permission request
            if(canWriteSettings())
            {
                // The storage step runs with the saved type and position; it may itself ask for a
                // permission and finish in onRequestPermissionsResult.
                if(pendingRequestType != -1 && pendingRequestIndex != -1)
                    setSoundWithStoragePermission(pendingRequestType, pendingRequestIndex);
            }
            else
            {
                // No permission
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
            break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play and pause go to the service as start intents; previous
     * and next go to the service only while it plays this playlist, and otherwise just move the
     * playlist's current index and redraw the rows; the two indicators change the modes.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play gives the service this playlist and starts from its current index, or 0
                    // when there is no playlist; nothing happens before the service is bound.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio454292.this, audioService.getClass());
                    intent.putExtra("com.mitedor.usraayi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mitedor.usraayi.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio454292.this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio454292.this, audioService.getClass()));
            }
            else if(id == R.id.prev)
            {
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio454292.this, audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {
                        // previous and next here only move this playlist's index; the next play
                        // press starts from the new track.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio454292.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio454292.this, audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio454292.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // The button toggles between the two shuffle modes and toasts the result, while
                // menu choices set a mode without a toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
                // new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch(currentMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Runs the context menu action chosen for a row: the item id is the row position and the group
     * id the action, as set in onCreateTrackContextMenu. Most cases return true at once; play (14,
     * 15) and a started download-and-play break out to the shared analytics calls at the end
     * before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id holds the track position
        int pos = item.getItemId();
        // An id of -1 goes to the superclass unhandled.
        if (pos == -1)
            return super.onContextItemSelected(item);
        switch(item.getGroupId())
        {
        case 6:
            // Track info
            if(playlist != null)
            {
                // Track info begins with the progress dialog; onPrepareDialog(3) then fetches
                // metadata for pendingTrackInfoItem.
                final AudioItem audioItem = playlist.getItem(pos);
                if(audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;

        case 1:
            // Ringtone
            if(ringtoneMenuEnabled)
            {
                // Without settings write access the settings step runs first and continues to the
                // storage step from onActivityResult.
                if(canWriteSettings())
                    setSoundWithStoragePermission(1, pos);
                else
                    setSoundWithSettingsPermission(1, pos);
            }
            return true;
        case 2:
            // Notification sound
            if(notificationMenuEnabled)
            {
                if(canWriteSettings())
                    setSoundWithStoragePermission(2, pos);
                else
                    setSoundWithSettingsPermission(2, pos);
            }
            return true;
        case 3:
            // Alarm sound
            if(alarmMenuEnabled)
            {
                if(canWriteSettings())
                    setSoundWithStoragePermission(3, pos);
                else
                    setSoundWithSettingsPermission(3, pos);
            }
            return true;

        case 4:
            // Share
            if(shareMenuEnabled)
            {
                Intent sendIntent = null;
                if(playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(pos);
                    if(selectedItem != null)
                    {
                        String trackName = formatTrackTitle(selectedItem);
                        if(trackName.length() == 0)
                            trackName = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                    }
                    else
                        Toast.makeText(Audio454292.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Audio454292.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if(sendIntent != null)
                    startActivity(sendIntent);
            }
            return true;

        case 16:
        {
            // Pause the current track
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing. Otherwise they do nothing but still count as handled.
            boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
            if(isCurrentTrack)
            {
                audioService.retryCount = 0;
                audioService.setPendingResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio454292.this, audioService.getClass());
                startService(intent);
            }
        }
            return true;
        case 17:
        {
            // Stop the current track
            boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
            if(isCurrentTrack)
            {
                audioService.retryCount = 0;
                audioService.setPendingResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null, Audio454292.this, audioService.getClass());
                startService(intent);
            }
        }
            return true;
        case 18:
        {
            // Rewind the track to the start
            if(audioService != null && playlist != null)
            {
                // The stored progress is reset for any row while the cache service is bound, and
                // the player also seeks to 0 when the row is its current track; the rows redraw
                // only when something changed.
                boolean changed = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.retryCount = 0;
                    audioService.setPendingResume(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.updateProgress(playlist.getItemUri(pos), 0);
                    changed = true;
                }
                else if(audioCacheService != null)
                {
                    audioCacheService.updateProgress(playlist.getItemUri(pos), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
            return true;
        // Play and resume both call playTrack, which starts the chosen track by index.
        case 14:
        case 15:
            playTrack(pos);
            break;

        case 11:
            // Download the track and play it when done
            if(playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(pos);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // The play and load PendingIntents each take their own request code from
                    // RequestCodes.next().
                    final int requestCode = RequestCodes.next();
                    Intent intent;
                    final String trackTitle = audioItem.title;

                    // The PLAY intent is built ahead of time and wrapped in a PendingIntent
                    // carrying the track index, playlist id, manager prefix, optional title and a
                    // PendingIntent that loads the saved playlist file.
                    intent = new Intent("com.mitedor.usraayi.audio.action.PLAY", null, Audio454292.this, AudioService.class);
                    intent.putExtra("com.mitedor.usraayi.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.mitedor.usraayi.extra.PLAYER_TYPE", 0);
                    if(playlist != null)
                        intent.putExtra("com.mitedor.usraayi.extra.PLAYLIST_ID", playlist.id);
                    intent.putExtra("com.mitedor.usraayi.extra.PLAYLIST_MANAGER_PREFIX", Audio454292_PlaylistManager.getPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                        intent.putExtra("com.mitedor.usraayi.extra.TITLE", trackTitle);
                    Intent loadIntent = Audio454292_PlaylistManager.createLoadIntent(this, "Audio454292_playlist.json");
                    intent.putExtra("com.mitedor.usraayi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // pi goes with the download as its autoplay intent, to the bound cache service
                    // directly or inside a DOWNLOAD start intent when the service isn't bound.
                    PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                    if(pi != null)
                    {
                        if(audioCacheService != null)
                            audioCacheService.startDownload(audioItem.uri, false, true, pi);
                        else
                        {
                            Intent dlIntent = new Intent("com.mitedor.usraayi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mitedor.usraayi.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.mitedor.usraayi.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.mitedor.usraayi.extra.AUTOPLAY_INTENT", pi);
                            startService(dlIntent);
                        }
                        // A started download breaks out to the analytics calls; a null
                        // PendingIntent falls through to the error toast.
                        break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        case 12:
            // Download the track
            if(playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(pos);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mitedor.usraayi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mitedor.usraayi.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mitedor.usraayi.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            return true;
        case 13:
            // Cancel a queued or running download
            if(playlist != null && audioCacheService != null)
            {
                final AudioItem audioItem = playlist.getItem(pos);
                if(audioItem != null)
                {
                    String uri = audioItem.uri;
                    if(audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
                    {
                        // The status is checked again because the download may have finished since
                        // the menu was built.
                        CacheItem.Status state = audioCacheService.cacheMap.getStatus(uri);
                        if(state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
                        {
                            Intent intent = new Intent("com.mitedor.usraayi.FileDownloader.action.CANCEL",
                                                       null,
                                                       audioCacheService.getApplicationContext(),
                                                       FileDownloader.class);
                            intent.putExtra("com.mitedor.usraayi.extra.FROM_URI", uri);
                            // The timestamp and cache file name go with the cancel request to
                            // FileDownloader, started from the cache service's application
                            // context.
                            intent.putExtra("com.mitedor.usraayi.extra.TIMESTAMP", System.currentTimeMillis());
                            intent.putExtra("com.mitedor.usraayi.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                            audioCacheService.startService(intent);
                        }
                    }
                }
            }
            return true;
        case 19:
            // Delete the downloaded file
            if(playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(pos);
                if(audioItem != null)
                {
                    // Deleting works whether or not the cache service is bound, through a DELETE
                    // start intent when it isn't.
                    if(audioCacheService != null)
                        audioCacheService.deleteItem(audioItem.uri);
                    else
                    {
                        Intent intent = new Intent("com.mitedor.usraayi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mitedor.usraayi.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
        getAudioEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Wires the controls and the list, restores dialog and refresh state from savedInstanceState,
     * reads an auto-play index from the intent, then gets a playlist by one of three routes: a
     * load request when the playlist is expandable, a direct build from string-array resources
     * when it is not, or the manager's current playlist when a load or expand is already running.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454292_activity_title);

        // The controls layout is inflated into the ViewStub before the button lookups below; an
        // inflation that returns null hides the stub.
        ViewStub audioStub = findViewById(R.id.music_controls);
        if(audioStub != null)
        {
            audioStub.setLayoutResource(R.layout.music_controls);
            audioStub.setInflatedId(audioStubId);
            View inflated = audioStub.inflate();
            if(inflated == null)
                audioStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.prev);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if(imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its contents do not change its
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this class in the activity class list
        if(activityClassIndex == -1)
        {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = this.getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            // The array holds names relative to the package: an entry Audio454292 becomes
            // com.mitedor.usraayi.Audio454292 and matches this class; no match leaves -1.
            for(int i = 0, n = activityClassNames.length; i < n; i++)
            {
                String activityClassName = packagePrefix + activityClassNames[i];
                if(thisClassName.equals(activityClassName))
                {
                    index = i;
                    break;
                }
            }
            activityClassIndex = index;
        }

        // Restore showing track info
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null)
        {
            // A track info dialog that was showing, or a fetch that was pending, sets
            // gettingTrackInfo, which below lifts the age limit on the playlist load.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0/*defaultValue*/);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Are we told to immediately play a track?
        final Intent thisIntent = getIntent();
        if(thisIntent != null)
        {
            // An absent AutoPlayTrack extra gives -1, meaning no auto-play.
            autoPlayTrackIndex = thisIntent.getIntExtra("AutoPlayTrack", -1/*whenNotPresent*/);
            thisIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Only sends a request when the manager is idle; a load or expand already running reports
        // through its own broadcast once onStart registers the receiver.
        if (!Audio454292_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(/*activity*/this);
            if(playlistExpandable)
            {
                refreshActionNeeded = true;
                // A fresh start accepts a saved copy up to a day old. Restoring a track info dialog
                // passes 0, which accepts a saved copy of any age.
                loadPlaylist(/*maxAgeMillis*/!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist from the track resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The resources route builds the playlist synchronously, so it is ready before
                // onStart; updateRecyclerAdapter shows it, and auto-play waits for the service
                // connection.
                builder.path = "Audio454292/playlist_880886_367906_454292";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio454292_track_files),
                        resources.getStringArray(R.array.Audio454292_track_titles),
                        resources.getStringArray(R.array.Audio454292_track_descriptions),
                        resources.getStringArray(R.array.Audio454292_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                updateRecyclerAdapter();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                // A fresh start recomputes the expandable flag; after recreation the saved value
                // restored above is kept.
                playlistExpandable = Playlist.isExpandable(/*activity*/this);
                refreshActionNeeded = playlistExpandable;
            }

            // If the playlist is being expanded, show the refresh animation again
            if(Audio454292_PlaylistManager.isExpanding(this))
                startRefreshAnimation();

            // Show what the manager holds now: its broadcast may come before this screen listens
            playlist = Audio454292_PlaylistManager.getCurrentPlaylist();
            updateRecyclerAdapter();
        }

        // Set the volume buttons to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch color.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs of the track info flow: 2 is the info dialog with the
     * audio_track_info view, and 3 is the indeterminate progress dialog shown while metadata
     * loads. Their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, /*root*/null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState
                        // records the dialog as closed.
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, clickListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                return builder.create();
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel the current track info task
                        if (currentTask != null)
                        {
                            // With no task running, the dialog simply closes and
                            // pendingTrackInfoItem stays set.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                dialog.setOnCancelListener(listener);
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list menu, shows Share as an always-visible icon or removes it, and keeps the
     * refresh item only when refreshActionNeeded is set, starting a refresh animation requested
     * before the menu existed. The superclass is told not to add its own share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareIconEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Make sure to show it as an icon, not inside "..."
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if(refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressActive)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false/*addShareIcon*/);
    }

    /**
     * Loads the content ad again into the same layout after the superclass handles the delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running metadata fetch, forgets the pending item and the service reference, and
     * removes the blink task's callbacks before the screen goes away.
     */
    @Override
    protected void onDestroy()
    {
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The blink task is posted on the main looper, so it would outlive the screen
        blinkTask.handler.removeCallbacks(blinkTask.runnable);
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow items; anything not marked handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
        case R.id.goto_current_track:
            // Go to current track only shows the no_current_track toast.
            Toast.makeText(Audio454292.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
        {
            // Saving the scroll position first lets updateRecyclerAdapter return to the same row
            // once the expanded playlist arrives.
            savePlaylistPosition();
            expandPlaylist();
            handled = true;

            getAudioEventName();
            getActivityTitleForAnalytics();
        }
            break;

        case R.id.share:
        {
            String trackName = "";
            // With a prepared player the share text is its now-playing text in listening_to plus
            // the shareable uri; otherwise it comes from this playlist's current item through
            // formatTrackTitle. When both give nothing, the screen title fills the listening_to
            // string.
            if(audioService != null && audioService.isPrepared())
            {
                String currentTrack = audioService.getNowPlayingText();
                if(currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
                    trackName = getString(R.string.listening_to, currentTrack);
                // Append the track URL
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl())
                {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += audioItem.uri;
                }
            }
            else
            {
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : -1;
                if(currentTrack != -1)
                {
                    trackName = formatTrackTitle(playlist.getCurrentItem());
                }
            }

            if(trackName.length() == 0)
                trackName = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(sendIntent);

            handled = true;
        }
        break;

        case R.id.repeat_mode_all:
            // Repeat choices need a playlist and otherwise go to the superclass; shuffle choices
            // always apply and, not being marked handled, are passed on to the superclass as well.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, /*message*/null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, /*message*/null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, /*message*/null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, /*message*/null);
        }
        break;

        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, /*message*/null);
        }
        break;

        case R.id.stop:
        {
            // Stop counts as handled even with no service bound.
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
            handled = true;
            break;
        }

        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    /**
     * Stores the scroll position on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        isRetaining = false;
    }

    /**
     * Fills the dialogs each time they are shown. For 2 it shows or hides each info section by
     * whether its text is empty; for 3 it starts the metadata fetch that fits the pending track,
     * be it a live stream, a bundled asset or a remote file, and each fetch ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
        case 2:
            // Nothing is filled unless showTrackInfo or a restored state marked the dialog as
            // showing.
            if(showingTrackInfo && trackInfoView != null)
            {
                 // Show Track Info Dialog
                 TextView titleView = trackInfoView.findViewById(R.id.title_text);
                 if(titleView != null)
                 {
                     titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                 }
                 // Each section has a heading, a divider line and a text view, all shown or hidden
                 // together.
                 View heading = trackInfoView.findViewById(R.id.artist_heading);
                 View line = trackInfoView.findViewById(R.id.artist_line);
                 TextView descriptionView = trackInfoView.findViewById(R.id.artist_text);
                 // If this track has artist data, display it
                 if(infoArtist != null && infoArtist.length() > 0)
                 {
                     if(heading != null)
                         heading.setVisibility(View.VISIBLE);
                     if(line != null)
                         line.setVisibility(View.VISIBLE);
                     if(descriptionView != null)
                     {
                         descriptionView.setText(infoArtist);
                         descriptionView.setVisibility(View.VISIBLE);
                     }
                 }
                 else
                 {
                     if(heading != null)
                         heading.setVisibility(View.GONE);
                     if(line != null)
                         line.setVisibility(View.GONE);
                     if(descriptionView != null)
                         descriptionView.setVisibility(View.GONE);
                 }

                  heading = trackInfoView.findViewById(R.id.album_heading);
                  line = trackInfoView.findViewById(R.id.album_line);
                  descriptionView = trackInfoView.findViewById(R.id.album_text);
                  // If this track has album data, display it
                  if(infoAlbum != null && infoAlbum.length() > 0)
                  {
                      if(heading != null)
                          heading.setVisibility(View.VISIBLE);
                      if(line != null)
                          line.setVisibility(View.VISIBLE);
                      if(descriptionView != null)
                      {
                          descriptionView.setText(infoAlbum);
                          descriptionView.setVisibility(View.VISIBLE);
                      }
                  }
                  else
                  {
                      if(heading != null)
                          heading.setVisibility(View.GONE);
                      if(line != null)
                          line.setVisibility(View.GONE);
                      if(descriptionView != null)
                          descriptionView.setVisibility(View.GONE);
                  }

                 heading = trackInfoView.findViewById(R.id.year_heading);
                 line = trackInfoView.findViewById(R.id.year_line);
                 descriptionView = trackInfoView.findViewById(R.id.year_text);
                 // If this track has year data, display it
                 if(infoYear != null && infoYear.length() > 0)
                 {
                     if(heading != null)
                         heading.setVisibility(View.VISIBLE);
                     if(line != null)
                         line.setVisibility(View.VISIBLE);
                     if(descriptionView != null)
                     {
                         descriptionView.setText(infoYear);
                         descriptionView.setVisibility(View.VISIBLE);
                     }
                 }
                 else
                 {
                     if(heading != null)
                         heading.setVisibility(View.GONE);
                     if(line != null)
                         line.setVisibility(View.GONE);
                     if(descriptionView != null)
                         descriptionView.setVisibility(View.GONE);
                 }

                 heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                 line = trackInfoView.findViewById(R.id.shoutcast_line);
                 descriptionView = trackInfoView.findViewById(R.id.shoutcast_text);
                 // If there was *any* stream data, display it
                 if(infoShoutcast != null && infoShoutcast.length() > 0)
                 {
                     if(heading != null)
                         heading.setVisibility(View.VISIBLE);
                     if (line != null)
                         line.setVisibility(View.VISIBLE);
                     if(descriptionView != null)
                     {
                         descriptionView.setText(infoShoutcast);
                         descriptionView.setVisibility(View.VISIBLE);
                     }
                 }
                 else
                 {
                     if(heading != null)
                         heading.setVisibility(View.GONE);
                     if (line != null)
                         line.setVisibility(View.GONE);
                     if(descriptionView != null)
                         descriptionView.setVisibility(View.GONE);
                 }

                 heading = trackInfoView.findViewById(R.id.description_heading);
                 line = trackInfoView.findViewById(R.id.description_line);
                 descriptionView = trackInfoView.findViewById(R.id.description_text);
                 // If there was *any* description, display the description, otherwise hide
                 if(infoDescription != null && infoDescription.length() > 0)
                 {
                     if(heading != null)
                         heading.setVisibility(View.VISIBLE);
                     if(line != null)
                         line.setVisibility(View.VISIBLE);
                     if(descriptionView != null)
                     {
                         descriptionView.setText(infoDescription);
                         descriptionView.setVisibility(View.VISIBLE);

                         // The scroll offset saved in onSaveInstanceState is applied in a posted
                         // runnable, so it runs after the text has been laid out.
                         final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                         if(scrollView != null)
                         {
                             // Restore the saved scroll position once laid out
                             scrollView.post(new Runnable()
                             {
                                 @Override
                                 public final void run()
                                 {
                                     scrollView.scrollTo(0, infoScrollY);
                                 }
                             });
                         }
                     }
                 }
                 else
                 {
                     if(heading != null)
                         heading.setVisibility(View.GONE);
                     if(line != null)
                         line.setVisibility(View.GONE);
                     if(descriptionView != null)
                         descriptionView.setVisibility(View.GONE);
                 }
                 break;
             }
             break;

        case 3:
            // The progress dialog stays up until showTrackInfo removes it.
            if(pendingTrackInfoItem != null)
            {
                final AudioItem audioItem = pendingTrackInfoItem;
                // A live stream whose page already failed gets the info dialog at once with empty
                // stream data.
                if (audioItem.type.isLiveStream())
                {
                    // Don't ask the stream again for a page that already failed
                    if(isNewHtml(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;

                        GetExternalMetadataListener streamListener = new GetExternalMetadataListener()
                        {
                            public void onGetExternalMetadata(final MetadataTask task, final ShoutcastInfo metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        currentTask = new StreamMetadataTask(streamListener);
                        ((StreamMetadataTask)(currentTask)).execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = audioItem;

                    GetExternalMetadataListener metadataListener = new GetExternalMetadataListener()
                    {
                        public void onGetExternalMetadata(final MetadataTask task, final ShoutcastInfo metadata)
                        {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    // Assets are opened through openFd relative to the assets root: folder music
                    // and uri a.mp3 become music/a.mp3.
                    if(audioItem.isAsset())
                    {
                        currentTask = new AssetMetadataTask(metadataListener);
                        try
                        {
                            // A blank folder means the file is at the assets root
                            final String trackFilename = audioItem.uri;
                            final String folder = playlist.folder;
                            final String filename = folder != null && !"".equals(folder) ? folder + "/" + trackFilename : trackFilename;
                            AssetFileDescriptor[] fds = new AssetFileDescriptor[]{getAssets().openFd(filename)};
                            ((AssetMetadataTask)(currentTask)).execute(fds);
                        }
                        catch(IOException e)
                        {
                            // When the asset can't be opened the dialog still appears without
                            // stream data; it is posted so it runs after this prepare call
                            // returns.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other track is read remotely from its uri.
                        currentTask = new RemoteMetadataTask(metadataListener);
                        ((RemoteMetadataTask)(currentTask)).execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // Nothing to fetch, so just dismiss the progress dialog
                if(handler != null)
                {
                    // Posting the removal defers it until onPrepareDialog has returned, instead of
                    // removing a dialog that is still being prepared.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if(subItem != null)
                    subItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if(subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step: request codes 1, 2 and 3 are the sound types passed to
     * requestPermissions, and a grant calls setSystemSound for the saved position. The pending
     * request is cleared afterwards whatever the result, even for request codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
        }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Updates an expandable playlist when the screen comes back: an EXPANDED status expands again,
     * a SAVED status reloads a copy up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio454292_PlaylistManager.getStatus(/*activity*/this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; the next onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the track info dialog's fields and scroll offset, the pending
     * fetch, the failed stream uri, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Get the current Track Info view scrolled position
        if(showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is written only while the dialog shows; otherwise onCreate reads
            // the default 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers each time the screen
     * becomes visible, then refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Get Audio Service data
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service when it isn't running, so binding alone is
            // enough to reach it.
            Intent intent = new Intent("com.mitedor.usraayi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mitedor.usraayi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Get the audio cache, for the rows' download states
        if(!cacheBound)
        {
            Intent intent = new Intent("com.mitedor.usraayi.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers for this window
        if(audioServiceReceiver == null)
        {
            IntentFilter playbackFilter =
                new IntentFilter("com.mitedor.usraayi.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mitedor.usraayi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mitedor.usraayi.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mitedor.usraayi.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mitedor.usraayi.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.mitedor.usraayi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mitedor.usraayi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter =
                new IntentFilter("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mitedor.usraayi.Audio454292.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Runs before the bindings complete, so it shows the state from any service reference left
        // from an earlier start until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services, unregisters the receivers and drops cached views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio454292_PlaylistManager.isSavingOrExpanding(/*activity*/this))
            savePlaylist();

        if(cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(/*mayInterruptIfRunning*/true);
            cacheRefreshTask = null;
        }

        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        // The refresh animation stops on leaving; onCreate restarts it when the screen is
        // recreated while the manager is still expanding.
        stopRefreshAnimation();
    }

    /**
     * When tintType is not -1 it is stored as toolbarColor and painted as the controls'
     * background; tintColor then goes to applyToolbarColors, where -1 means taking the colors from
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int tintType, int tintColor)
    {
        // Use the swatch color as the controls background
        if(tintType != -1)
        {
            toolbarColor = tintType;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // Re-stamp our tint color on the widgets
        applyToolbarColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
