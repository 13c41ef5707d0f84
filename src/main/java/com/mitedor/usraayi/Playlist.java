package com.mitedor.usraayi;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The tracks of one audio screen with the place and modes of playing them
public class Playlist
{
    /**
     * How next() acts at a track's end: stay, stop after the last, or go round.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE plays in shuffleOrder, SEQUENTIAL in index order.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Storage saves these modes by name, so renaming a constant makes older files fail to load.
     */
    public enum LoadMode
    {
        AUTOMATIC
    }

    // Why the playlist moves on: the user asked, or the current track came to its end
    public enum AdvanceReason
    {
        MANUAL,
        TRACK_ENDED
    }

    // The id is the asset folder, so a playlist rebuilt from the id alone still finds its assets
    public String id;
    public String name;
    public String folder;
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<>();
    // Indexes into items in the order SHUFFLE plays them
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * An index into items, not into shuffleOrder; it may be out of range, so readers go through
     * getItem.
     */
    public int currentIndex;
    // Milliseconds into the current track
    public int currentPosition;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * Storage doesn't save this, so a loaded playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist()
    {
    }

    // The playlist the storage has just loaded
    public Playlist(Storage storage, Context context)
    {
        final Playlist loaded = storage.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        ownerClassName = loaded.ownerClassName;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
        currentPosition = loaded.currentPosition;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        loadMode = loaded.loadMode;
    }

    /**
     * A screen's playlist is expandable when its track arrays are in the resources, named after
     * the screen's class as EXPAND reads them ("Audio454292_track_files").
     */
    public static boolean isExpandable(Context context)
    {
        // getIdentifier gives 0 when there is no such array. The name is the runtime class's, so a
        // subclass of a screen needs arrays of its own.
        return context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files", "array",
                context.getPackageName()) != 0;
    }

    // Puts the running service's player state and position into the playlist it holds
    public static void syncState()
    {
        AudioService.syncPlaylistState();
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    // Another track starts from its beginning
    public void setCurrentIndex(int index)
    {
        // Setting the same index keeps the place in the track.
        if (index != currentIndex)
            currentPosition = 0;
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the track that plays next and returns false when there is none. At a track's end
     * ONE_TRACK stays on it, and only ALL_TRACKS goes from the last track round to the first; the
     * user's next always moves on, and round.
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // The index stays; false only when it points outside the list.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);
        final List<Integer> order = getOrder();
        // indexOf gives -1 for an index not in the order, so playing starts at the order's first
        // track.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size())
        {
            // The user's next always wraps; e.g. with OFF, the end of the last of 5 tracks returns
            // false and stays on it.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        setCurrentIndex(order.get(position));
        return true;
    }

    // Moves to the track before, from the first round to the last
    public boolean previous()
    {
        if (items.isEmpty())
            return false;
        final List<Integer> order = getOrder();
        // An index not in the order gives -2 here, so it too moves to the last track.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0)
            position = order.size() - 1;
        setCurrentIndex(order.get(position));
        return true;
    }

    // A new random order of all the tracks
    public void shuffle()
    {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        // The default random source, so each call gives a new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> getOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // An order made for another track list is made again
            if (shuffleOrder == null || shuffleOrder.size() != items.size())
                shuffle();
            return shuffleOrder;
        }
        // Built on each call, so it always matches items.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        return order;
    }

    /**
     * The arrays go together by index and files sets the count, so the others need at least as
     * many entries; each type must name an AudioItem.Type or valueOf throws.
     */
    private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        final List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++)
            list.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
        return list;
    }

    // Makes a screen's playlist from its asset folder and, when set, its track arrays
    public static class Builder
    {
        public enum Source
        {
            RESOURCES
        }

        /**
         * Both the playlist's id and its asset folder.
         */
        public String path;
        public Source source = Source.RESOURCES;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final String name;
        private List<AudioItem> tracks = new ArrayList<>();

        // The playlist is named by the screen's title
        public Builder(Context context)
        {
            // Only an Activity has a title; any other context gives an empty name.
            final CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
            name = title != null ? title.toString() : "";
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            tracks = makeItems(files, titles, descriptions, types);
        }

        /**
         * The tracks from setTracks go in as they are; index and position start at 0.
         */
        public Playlist build()
        {
            final Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.folder = path;
            playlist.ownerClassName = ownerClassName;
            playlist.items = tracks;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // So shuffleOrder matches the tracks from the start.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    // Storage and Expander run on the manager's worker thread and are cancelled from the main one
    abstract static class Task
    {
        public enum State
        {
            IDLE,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a cancel set on the main thread is seen by the worker between its steps.
         */
        public volatile State state = State.IDLE;

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }

    // A playlist saved as JSON in a private file, with the time it was saved
    public static class Storage extends Task
    {
        /**
         * Milliseconds since the epoch: when the Storage was made to save, or the saved value
         * after a load.
         */
        public long timestamp;
        private Playlist playlist;

        public Storage()
        {
        }

        /**
         * Holds the playlist itself, so write saves it as it is at that time.
         */
        public Storage(Playlist playlist)
        {
            this.playlist = playlist;
            timestamp = System.currentTimeMillis();
        }

        // Throws FileNotFoundException when there is no file and IOException when it is not a playlist
        public void load(Context context, String fileName) throws IOException
        {
            state = State.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName))
            {
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read of up to 8 KB.
                while ((count = in.read(buffer)) != -1 && !isCancelled())
                    bytes.write(buffer, 0, count);
            }
            // A cancelled load returns without error and leaves playlist unset.
            if (isCancelled())
                return;
            try
            {
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                final Playlist loaded = new Playlist();
                // JSONObject.put drops a null value, so a null field is absent from the file and
                // comes back null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // Indexes and modes must be there: a missing one, or an unknown mode or type name,
                // fails the load.
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.currentPosition = json.getInt("currentPosition");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    final JSONObject item = items.getJSONObject(i);
                    final AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.album = item.optString("album", null);
                    audioItem.artist = item.optString("artist", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
                final JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++)
                    loaded.shuffleOrder.add(order.getInt(i));
                timestamp = json.getLong("timestamp");
                // Set only once every field has parsed.
                playlist = loaded;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Bad JSON and unknown enum names both end here, as FAILED.
                state = State.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            }
            // A cancel during parsing keeps state CANCELLED, though playlist is already set.
            if (!isCancelled())
                state = State.FINISHED;
        }

        /**
         * playlist must be set, which Storage() alone doesn't do. The JSON goes out as UTF-8 bytes
         * with nothing around it, and load reads the file to its end.
         */
        public void write(DataOutputStream out) throws IOException
        {
            try
            {
                final JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("currentIndex", playlist.currentIndex);
                json.put("currentPosition", playlist.currentPosition);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("loadMode", playlist.loadMode.name());
                final JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items)
                {
                    final JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("album", audioItem.album);
                    item.put("artist", audioItem.artist);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                // The indexes go out as numbers, which load reads with getInt.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }
    }

    // Makes a playlist again from the track arrays, keeping the old one's id, name, place and modes
    public static class Expander extends Task
    {
        /**
         * The old playlist's place and modes are set on these fields before build.
         */
        public int currentTrack;
        public RepeatMode repeat = RepeatMode.OFF;
        public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        public int currentPosition;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        /**
         * Each call appends its tracks after those of earlier calls; none are added once
         * cancelled.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (!isCancelled())
            {
                state = State.RUNNING;
                items.addAll(makeItems(files, titles, descriptions, types));
            }
            return this;
        }

        // Null when cancelled
        public Playlist build()
        {
            if (isCancelled())
                return null;
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = id;
            // A copy, so later addTracks calls don't change the built playlist.
            playlist.items = new ArrayList<>(items);
            // A shorter track list may have lost the old current track
            playlist.currentIndex = playlist.isValidIndex(currentTrack) ? currentTrack : 0;
            // E.g. old track 7 with 5 new tracks starts again at track 0, position 0.
            playlist.currentPosition = playlist.currentIndex == currentTrack ? currentPosition : 0;
            playlist.repeatMode = repeat;
            playlist.shuffleMode = shuffle;
            // A new order, since the old one was made for the old list. ownerClassName isn't set
            // and loadMode keeps its default.
            if (shuffle == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            state = State.FINISHED;
            return playlist;
        }
    }
}
