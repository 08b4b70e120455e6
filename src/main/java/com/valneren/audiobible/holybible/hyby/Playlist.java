package com.valneren.audiobible.holybible.hyby;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A section's tracks in list order, the current one, and the play order that shuffle gives.
 * The screen and AudioService share one instance, so every change is made in place.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the listener asked for another track; COMPLETED: the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The list's identity: two lists with one id are the same list. */
    public final String id;
    public final String name;
    public String title;
    public String author;
    public String description;
    public String category;
    /** The assets folder that bundled tracks are in. */
    public String folder;
    public PlaylistSource source;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order: positions into items. */
    private int[] order;
    /** Whether order has been shuffled: a mode set on the field alone has not shuffled it. */
    private boolean shuffled;

    private Playlist(PlaylistBuilder builder) {
        id = (builder.id != null) ? builder.id : builder.name;
        name = builder.name;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        category = builder.category;
        folder = builder.folder;
        source = builder.source;
        ownerClassName = builder.ownerClassName;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        items = new ArrayList<AudioItem>(builder.items);
        order = sequence(items.size());
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    private static int[] sequence(int size) {
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    /** Whether any of the tracks is an entry (a feed) that expands into tracks of its own. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.Type.fromKey(type) == AudioItem.Type.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two lists are compared. A list holds everything that a comparison reads, so
     * there is nothing to bring up to date.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The key that the offline cache knows the item by: its uri. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** A new play order; the list order and the current track stay. */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        Collections.shuffle(positions);
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
        shuffled = true;
    }

    /** Where the current track stands in the given play order; -1 when there is none. */
    private int positionIn(int[] play) {
        for (int i = 0; i < play.length; i++) {
            if (play[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int[] playOrder() {
        if ((shuffleMode == ShuffleMode.SHUFFLE) && !shuffled) {
            shuffle();
        }
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order : sequence(items.size());
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the list wraps under ALL_TRACKS. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return true;
        }
        int[] play = playOrder();
        int position = positionIn(play) + 1;
        if (position >= play.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = play[position];
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] play = playOrder();
        int position = positionIn(play) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = play.length - 1;
        }
        currentIndex = play[position];
        return true;
    }

    /** The same list: the same id. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Both play their tracks in one order. */
    public boolean hasSameOrder(Playlist other) {
        return (other == this) || ((other != null) && Arrays.equals(playOrder(), other.playOrder()));
    }

    /**
     * Makes a Playlist: from a screen (its identity, modes and the track arrays), or from a
     * manager that expands a list again. Expanding reads feeds from the network, so it can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String author;
        public String description;
        public String category;
        public String folder = "audio";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String ownerClassName;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The tracks of a section's four arrays. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per entry; a feed entry adds the tracks that its feed lists. A feed that
         * can't be read adds nothing.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromKey(trackTypes[i]);
                if (type == AudioItem.Type.FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            synchronized (this) {
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            return this;
        }

        /** Reads an RSS feed: each item with an enclosure becomes a remote track. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                String text = "";
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = "";
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.Type.FILE);
                        } else if ((item != null) && "enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if ((event == XmlPullParser.END_TAG) && (item != null)) {
                        if ("title".equals(tag)) {
                            item.title = text.trim();
                        } else if ("description".equals(tag)) {
                            item.description = text.trim();
                        } else if ("item".equals(tag)) {
                            if (item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            synchronized (this) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * A playlist saved in a file of the app, with the time it was saved. A loader reads the file,
     * then makes the list; a saver writes one.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the list was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a file that isn't a saved list leaves the loader failed. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; ((n = in.read(buffer)) != -1) && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            } finally {
                in.close();
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
                builder.title = json.optString("title", null);
                builder.author = json.optString("author", null);
                builder.description = json.optString("description", null);
                builder.category = json.optString("category", null);
                builder.folder = json.optString("folder", null);
                builder.ownerClassName = json.optString("ownerClassName", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                return builder.build();
            } catch (JSONException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.putOpt("name", playlist.name);
                out.putOpt("title", playlist.title);
                out.putOpt("author", playlist.author);
                out.putOpt("description", playlist.description);
                out.putOpt("category", playlist.category);
                out.putOpt("folder", playlist.folder);
                out.putOpt("ownerClassName", playlist.ownerClassName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.putOpt("title", item.title);
                    track.putOpt("description", item.description);
                    track.put("uri", item.uri);
                    track.put("type", item.type.name());
                    track.putOpt("album", item.album);
                    track.putOpt("artist", item.artist);
                    track.putOpt("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist could not be written", e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
