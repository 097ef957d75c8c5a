package com.norretia.chrisbrown.popular;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An ordered list of AudioItems with a current index (-1 = none), and the repeat and shuffle
 * modes that decide where previous() and advance() go.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning activity's class name; a loaded or expanded copy keeps it. */
    public String id;
    public String title;
    /** The asset folder ("<Activity>/playlist_N"): an asset plays from folder + "/" + uri. */
    public String folder;
    public String description;
    public String author;
    public String genre;
    public String imageUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex does not check the range; getCurrentItem gives null for any index outside
     * the list.
     */
    private int currentIndex = -1;
    // The play order of the item indexes in SHUFFLE mode, the current item first.
    private List<Integer> order;

    private Playlist() {
    }

    /** True when some track type is "podcast", which only the PlaylistManager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Types are trimmed and compared ignoring case, so " Podcast" counts.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if ("podcast".equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Called before comparing playlists; there is no shared state to set up. */
    public static void initStore() {
    }

    public int getSize() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameTrack decides the match; the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Objects.equals makes a null url match an item whose uri is null.
            if (Objects.equals(items.get(i).uri, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (same id), even as another object. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists that both have a null id count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    /** This very object: a newly loaded copy of the same playlist does not match. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same order, shuffle order included. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        // Two unshuffled playlists (both orders null) match; a shuffled one never matches an
        // unshuffled one.
        return Objects.equals(order, other.order);
    }

    /** Makes a new random play order that starts at the current item. */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes by value, not by position. For example, with current 3 and
            // order [4,3,0,1,2], the result is [3,4,0,1,2].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** Moves to the previous track; false at the start unless repeating all tracks. */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Moves to the next track and returns false when there is none: at the end with repeat OFF
     * or ONE_TRACK. A track that COMPLETED with repeat ONE_TRACK stays current.
     */
    public boolean advance(AdvanceReason reason) {
        // Only a COMPLETED track repeats; a MANUAL advance moves on even with ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    private boolean move(int delta) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // An order made before items were added or removed would have the wrong length.
        if (shuffled && (order == null || order.size() != size)) {
            shuffle();
        }
        // With no current item (-1), sequential gives -1+1 = 0, the first track. In shuffle,
        // indexOf(-1) is -1, which also gives position 0. previous() from -1 gives -2, which is
        // out of range.
        int position = (shuffled ? order.indexOf(currentIndex) : currentIndex) + delta;
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // With ALL_TRACKS, moving past the end goes to 0 and moving before the start goes to
            // size-1; in shuffle these are positions in order.
            position = delta > 0 ? 0 : size - 1;
        }
        // In shuffle, a position in order is mapped back to an item index.
        currentIndex = shuffled ? order.get(position) : position;
        return true;
    }

    /**
     * Builds a playlist: from a Context and the resource arrays (the activities), or from an id
     * and title (the PlaylistManagers), whose build() on their worker thread expands each
     * "podcast" feed into its episodes. build() gives null when a feed fails or on cancel().
     */
    public static class PlaylistBuilder {
        /**
         * fileKey becomes the playlist's folder, and ownerClass becomes its id.
         */
        public String fileKey;
        public String ownerClass;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String genre;
        public String imageUrl;

        private String title;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        /**
         * Keeps nothing from the context; title stays null with this constructor.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.ownerClass = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The arrays are stored as given. build() needs titles, descriptions and types to be
            // at least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            // done is set in finally, so isPending is false after any outcome, exceptions
            // included.
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = ownerClass;
                playlist.title = title;
                playlist.folder = fileKey;
                playlist.description = description;
                playlist.author = author;
                playlist.genre = genre;
                playlist.imageUrl = imageUrl;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                for (int i = 0; i < files.length; i++) {
                    AudioItem.TrackType type =
                            AudioItem.TrackType.valueOf(types[i].trim().toUpperCase(Locale.US));
                    if (type != AudioItem.TrackType.PODCAST) {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    } else if (!readFeed(files[i], playlist.items)) {
                        // One failed feed discards the whole playlist.
                        return null;
                    }
                }
                // A cancel that arrives after the last feed still gives null.
                return cancelled ? null : playlist;
            } finally {
                running = false;
                done = true;
            }
        }

        // Adds a "remote" item for each RSS <item> with an <enclosure url>; false on failure or
        // cancel.
        private boolean readFeed(String url, List<AudioItem> result) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    // Checked at every event, so a cancel stops mid-feed.
                    if (cancelled) {
                        return false;
                    }
                    // Only RSS's own elements: the parser keeps namespaced ones such as
                    // itunes:title apart.
                    String name = "".equals(parser.getNamespace()) ? parser.getName() : null;
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        inItem = true;
                        // Reset at each item so one item's values never carry into the next.
                        itemTitle = itemDescription = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                        // nextText leaves the parser on the closing tag, so the loop's next()
                        // continues after it.
                        itemTitle = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem
                            && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem
                            && "enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Items without an enclosure are skipped; their title and description may
                        // be null.
                        if (enclosure != null) {
                            result.add(new AudioItem(enclosure, itemTitle, itemDescription,
                                    AudioItem.TrackType.REMOTE));
                        }
                    }
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only before build() starts.
         */
        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * The JSON file of a playlist in the app's private files: id, title, folder, metadata, the
     * tracks and the time it was saved. load() stops when state is set to CANCELLED.
     */
    public static class PlaylistStore {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread sets CANCELLED while load() runs.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no file, IOException on bad content. */
        public void load(Context context, String fileName) throws IOException {
            // A store cancelled before loading reads nothing and stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException when there is no file, which loadPlaylist
            // maps to NOT_FOUND.
            Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
            try {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    // Checked between chunks of up to 4096 chars; an early return leaves playlist
                    // unset.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist result = new Playlist();
                // A missing key gives null. write() leaves out null fields, because put with a
                // null value removes the key, so nulls survive a round trip.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.genre = json.optString("genre", null);
                result.imageUrl = json.optString("imageUrl", null);
                // tracks and timestamp are required; if either is missing, the JSONException
                // becomes FAILED and an IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.items.add(new AudioItem(track.getString("uri"),
                            track.optString("title", null), track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                timestamp = json.getLong("timestamp");
                playlist = result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // Only RUNNING becomes DONE; a cancel that arrived during parsing stays CANCELLED.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            JSONObject json = new JSONObject();
            try {
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                json.put("imageUrl", playlist.imageUrl);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                // loadPlaylist measures the file's age against this write time.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file instead of appending to it.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = State.DONE;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
