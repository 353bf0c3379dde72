/*
 * Keeps an ordered copy of a section's tracks, the current index into them, and the repeat and
 * shuffle settings. previous and next move that index according to those settings and report
 * whether there is a track to play. PlaylistStore writes a playlist as JSON, with a save time, to
 * a private file and reads it back. PlaylistExpander builds a playlist from a section's four
 * parallel resource arrays and fetches any RSS feed among them. Both do their long work on a
 * worker thread and check a volatile state that the main thread sets to cancel.
 */
package com.quarirex.quranmp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one section, the one being played, and how play moves on from it. The screens and
 * AudioService share one instance, so its current index and playback state stand for both.
 */
public class Playlist {

    /**
     * OFF stops at either end; ONE_TRACK replays the current track only when it ends on its own;
     * ALL_TRACKS wraps round from the last track to the first and back.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only next looks at SHUFFLE; previous always steps back by one index.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why play moves on: the listener asked for it, or the track came to its end. */
    public enum AdvanceType { MANUAL, TRACK_END }

    /** Where a playlist's tracks come from: the section's own resource arrays. */
    public enum PlaylistSource { MANUAL }

    /**
     * One generator shared by all playlists and used only by next.
     */
    private static final Random random = new Random();

    // the track type, in a section's resource arrays, of a podcast feed: it expands into its episodes
    static final String FEED = "feed";

    /**
     * isSameAs compares only this field, so a playlist with a null id is never the same as another
     * one.
     */
    public String id;
    public String name;
    // the assets folder that asset tracks' addresses are relative to
    public String assetFolder;
    // the class name of the screen that shows one track of this playlist
    public String detailActivity;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistStore does not write this, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // the podcast's metadata, carried over when a manager expands the playlist again
    public String author;
    public String imageUrl;
    public String category;
    // the address that the tracks' relative web addresses are resolved against
    public String baseUrl;
    // where play stands in the current track, in ms
    public int currentPosition;

    /**
     * A copy of the list given to the constructor, so later changes to that list don't reach this
     * playlist.
     */
    private final List<AudioItem> items;
    /**
     * Always -1 or a valid index: setCurrentIndex, previous and next all keep it so.
     */
    private int currentIndex = -1;

    public Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>(items);
    }

    /** Whether a section's resource arrays hold a track that is fetched and expanded: a feed. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array is read, and the first "feed" gives true: types {"asset", "feed"}
        // is expandable, while {"asset", "remote"} isn't.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (FEED.equals(type)) return true;
        }
        return false;
    }

    /**
     * Called before playlists are compared. Playlists share nothing that could go out of date, as
     * each comparison reads only the two playlists' own ids and tracks, so there is nothing to check.
     */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    // null where there is no track at index
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Returns the first track that AudioItem.matches accepts, or -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Tracks with no uri are passed over and a null uri finds nothing; the first equal uri
        // wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    // -1 when no track is chosen
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; -1 chooses none, and an index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        // With 3 tracks, 5 leaves the current index as it was, while 2 or -1 takes effect.
        if (index == -1 || isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False while no track is chosen, since -1 is never a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /** The same playlist, perhaps loaded or built again: the same id. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so the tracks may differ.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqual(Object o) {
        // Identity is checked first, so a playlist with a null id still equals itself.
        if (o == this) return true;
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o)) return false;
        Playlist other = (Playlist) o;
        if (other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared pairwise in order with AudioItem.areSame; repeat, shuffle, index
            // and position are not compared.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Moves to the track before the current one; before the first it goes round to the last only
     * when repeating all tracks. Returns whether the current track moved.
     */
    public boolean previous() {
        // From -1 this gives -2, so with no track chosen it moves to the last track only under
        // ALL_TRACKS. With 4 tracks at index 0, OFF returns false and stays at 0, while ALL_TRACKS
        // moves to 3.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) return false;
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the next track: at a track's end ONE_TRACK keeps the current one; shuffling picks
     * another track at random; after the last it goes round to the first only with ALL_TRACKS.
     * Returns whether there is a track to play next.
     */
    public boolean next(AdvanceType type) {
        // An empty list has nothing to play, and the index stays as it was.
        if (items.isEmpty()) return false;
        // A MANUAL advance moves on even under ONE_TRACK; at a track's end with no track chosen,
        // it falls through to the normal step.
        if (type == AdvanceType.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int index;
        // With one track the draw could only hit the current index, so a single track takes the
        // sequential path instead. Shuffling never runs out, so it always returns true whatever
        // repeatMode is.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            do {
                index = random.nextInt(items.size());
            } while (index == currentIndex);
        } else {
            // From -1 this starts at 0. With 3 tracks at index 2, OFF returns false and leaves the
            // index at 2, while ALL_TRACKS wraps to 0.
            index = currentIndex + 1;
            if (index >= items.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) return false;
                index = 0;
            }
        }
        currentIndex = index;
        return true;
    }

    /**
     * Keeps a playlist, with the time it was saved, as JSON in an app-private file. A manager loads
     * or saves it on its worker thread; the main thread cancels a load by setting state.
     */
    public static class PlaylistStore {

        /**
         * Where a store's or an expander's work stands. The managers cancel a store by setting
         * CANCELLED; an expander asked to stop while it runs is CANCELLING until it has stopped.
         */
        public enum StoreState { PENDING, RUNNING, CANCELLING, CANCELLED, FINISHED }

        /**
         * Volatile because the main thread writes it while load's read loop checks it on the
         * worker thread.
         */
        public volatile StoreState state = StoreState.PENDING;
        // when the playlist was saved, in ms since 1970
        public long timestamp;
        /**
         * The playlist that save writes; a store made with the no-argument constructor is meant
         * only for loading.
         */
        private final Playlist playlist;
        /**
         * Filled by load and read by readPlaylist, so readPlaylist must come after a load that ran
         * to the end.
         */
        private JSONObject json;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelling() {
            return state == StoreState.CANCELLING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /** Reads the file and its save time; FileNotFoundException where there is no such file. */
        public void load(Context context, String file) throws IOException {
            // Only a PENDING store moves to RUNNING; a store cancelled beforehand stays cancelled
            // and reads at most one buffer.
            if (isPending()) state = StoreState.RUNNING;
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each read of up to 8 KiB.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
                // A cancelled load returns without error and leaves json and timestamp as they
                // were, so callers check isCancelled before reading the playlist.
                if (isCancelled()) return;
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp throws here, and the caller gets an IOException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Parse errors become IOException, so callers handle a single exception type for a
                // bad or missing file.
                throw new IOException(file + ": " + e.getMessage(), e);
            } finally {
                // Only RUNNING becomes FINISHED; a CANCELLED state set in the meantime is kept.
                if (isRunning()) state = StoreState.FINISHED;
            }
        }

        /** The playlist that load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // type holds the enum name that save wrote; an unknown name throws
                    // IllegalArgumentException, which is turned into IOException below. save
                    // leaves out null values, because org.json's put with null removes the key, so
                    // a missing key reads back as null.
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.getString("type")),
                            o.optString("uri", null), o.optString("title", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.description = o.optString("description", null);
                    item.author = o.optString("author", null);
                    // 0 where no duration was saved for the track.
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
                p.assetFolder = json.optString("assetFolder", null);
                p.detailActivity = json.optString("detailActivity", null);
                // save always writes these three, so they are required here: a missing one throws.
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.author = json.optString("author", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.category = json.optString("category", null);
                p.baseUrl = json.optString("baseUrl", null);
                // A saved index outside the loaded list is ignored, which leaves the index at -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                p.currentPosition = json.optInt("currentPosition");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        /** Writes the playlist, stamped with the time now, to the file. */
        public void save(Context context, String file) throws IOException {
            // State is handled the same way as in load; nothing checks for cancellation while
            // writing.
            if (isPending()) state = StoreState.RUNNING;
            // MODE_PRIVATE replaces the file's earlier content.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                Playlist p = playlist;
                JSONArray items = new JSONArray();
                // Reads the outer class's private list directly.
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("description", item.description)
                            .put("author", item.author).put("duration", item.duration));
                }
                timestamp = System.currentTimeMillis();
                // playbackState is not saved, and null fields drop out of the JSON.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id)
                        .put("name", p.name).put("assetFolder", p.assetFolder)
                        .put("detailActivity", p.detailActivity).put("source", p.source.name())
                        .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("author", p.author).put("imageUrl", p.imageUrl).put("category", p.category)
                        .put("baseUrl", p.baseUrl).put("currentIndex", p.currentIndex)
                        .put("currentPosition", p.currentPosition).put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(file + ": " + e.getMessage(), e);
            } finally {
                if (isRunning()) state = StoreState.FINISHED;
            }
        }
    }

    /**
     * Builds a section's playlist from its four parallel resource arrays: the file (an asset path,
     * or a web address, relative ones resolved against baseUrl), title, description and type of
     * each track. A track whose type is "feed" is a podcast feed: expand fetches it and puts its
     * episodes in its place. A manager expands on its worker thread; the main thread may cancel.
     */
    public static class PlaylistExpander {

        // how long a feed's server may take to answer, in ms
        private static final int TIMEOUT = 15000;

        /**
         * toPlaylist copies these settings into every playlist it builds.
         */
        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String detailActivity;
        public String author;
        public String imageUrl;
        public String category;
        public String baseUrl;
        public int currentIndex = -1;
        public int currentPosition;

        /**
         * Private and volatile: cancel sets it from the main thread while expand and readFeed read
         * it on the worker thread.
         */
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;
        /**
         * files starts empty, so build or expand before the arrays are set gives an empty
         * playlist, and the other three arrays are never touched.
         */
        private String[] files = {}, titles, descriptions, types;
        /**
         * Null until an expand finishes with every feed read and no cancel.
         */
        private Playlist playlist;

        /** A screen's expander: web addresses are relative to the track_base_url setting. */
        public PlaylistExpander(Context context) {
            // id and name stay null with this constructor.
            baseUrl = context.getString(R.string.track_base_url);
        }

        /**
         * baseUrl stays null, so file addresses are used as they stand.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays run in parallel: entry i of each describes track i, so titles,
         * descriptions and types need at least as many entries as files.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                              int typesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            types = resources.getStringArray(typesRes);
            return this;
        }

        /** The playlist of the arrays' tracks as they stand: nothing is fetched, and feeds are left out. */
        public Playlist build() {
            // For types {"asset", "feed", "remote"} this gives two tracks; the feed is skipped.
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                if (!FEED.equals(types[i])) items.add(track(i));
            }
            return toPlaylist(items);
        }

        /**
         * Builds the playlist of the arrays' tracks, each feed fetched and replaced by its episodes.
         * getPlaylist then gives it, or null where a feed could not be had or the work was cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // These arrays replace any that fromResources set.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            // Only a PENDING expander starts; one already cancelled skips the loop.
            if (isPending()) state = PlaylistStore.StoreState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            // One feed that fails ends the whole expand. No playlist is set and the error is only
            // printed, so getPlaylist returns null.
            try {
                // A cancel is noticed here between tracks, and inside readFeed between parser
                // events.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // A feed's episodes take its place in order, so the tracks after the feed
                    // follow its last episode.
                    if (FEED.equals(types[i])) items.addAll(readFeed(resolve(baseUrl, files[i])));
                    else items.add(track(i));
                }
                // A cancel leaves playlist as it was.
                if (!isCancelled()) playlist = toPlaylist(items);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }
            // CANCELLING becomes CANCELLED once the work stops. A failed expand still ends
            // FINISHED, so callers tell failure from success by the null playlist, not by the
            // state.
            state = isCancelled() ? PlaylistStore.StoreState.CANCELLED : PlaylistStore.StoreState.FINISHED;
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistStore.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.StoreState.CANCELLING || state == PlaylistStore.StoreState.CANCELLED;
        }

        /** Stops expand at its next step: a running one is CANCELLING until it has stopped. */
        public void cancel() {
            // A PENDING or FINISHED expander goes straight to CANCELLED; a RUNNING one waits for
            // expand to set CANCELLED.
            state = isRunning() ? PlaylistStore.StoreState.CANCELLING : PlaylistStore.StoreState.CANCELLED;
        }

        /**
         * Words other than "live" are upper-cased into a TrackType name, so "remote" gives REMOTE;
         * a word that names no type throws IllegalArgumentException.
         */
        private AudioItem track(int i) {
            // one plain word a kind: asset, file, content, remote, live
            AudioItem.TrackType type = "live".equals(types[i])
                    ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.ROOT));
            AudioItem item = new AudioItem(type, files[i], titles[i]);
            // Only remote tracks are resolved against baseUrl; other paths keep their text.
            if (item.isRemote()) item.uri = resolve(baseUrl, files[i]);
            item.description = descriptions[i];
            return item;
        }

        private static String resolve(String base, String address) {
            // Standard URI resolution: "a.mp3" against a base whose path is /audio/ gives
            // /audio/a.mp3 on the same host, and against /audio without the slash it replaces the
            // last segment. An absolute address comes back unchanged, and a malformed base throws
            // IllegalArgumentException.
            return base == null ? address : URI.create(base).resolve(address).toString();
        }

        /** The episodes of the RSS feed at address: those items that have an enclosure. */
        private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                // Any answer other than 200 fails this feed, and with it the whole expand.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName gives the local name, so itunes:duration and
                // itunes:author match "duration" and "author" below.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // No encoding is given, so the parser takes it from the document.
                parser.setInput(connection.getInputStream(), null);
                List<AudioItem> episodes = new ArrayList<>();
                AudioItem episode = null;
                // Stops at the end of the document or on cancel; a cancelled read returns the
                // episodes found so far, which expand then drops.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // Items without an enclosure have no uri and are left out.
                        if (episode.uri != null) episodes.add(episode);
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        episode = new AudioItem(AudioItem.TrackType.REMOTE, null, null);
                    } else if (episode == null) {
                        // Tags outside any item, such as the channel's own title, are ignored.
                        continue;
                    } else if ("enclosure".equals(tag)) {
                        // A relative enclosure url is resolved against the feed's own address.
                        episode.uri = resolve(address, parser.getAttributeValue(null, "url"));
                    } else if ("title".equals(tag)) {
                        // nextText reads to the matching end tag, so the loop's next step moves on
                        // past it.
                        episode.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        episode.description = parser.nextText();
                    } else if ("pubDate".equals(tag)) {
                        // The whole pubDate text is kept in year as it stands.
                        episode.year = parser.nextText();
                    } else if ("author".equals(tag)) {
                        episode.author = parser.nextText();
                    } else if ("duration".equals(tag)) {
                        episode.duration = seconds(parser.nextText());
                    }
                }
                return episodes;
            } finally {
                connection.disconnect();
            }
        }

        // itunes:duration: seconds, m:ss or h:mm:ss; 0 where it is none of those
        private static int seconds(String duration) {
            // Each part multiplies the running total by 60 and adds itself: "1:02:03" gives 3723,
            // "4:05" gives 245 and "90" gives 90. An empty string or "1:xx" fails to parse and
            // gives 0.
            int seconds = 0;
            try {
                for (String part : duration.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private Playlist toPlaylist(List<AudioItem> items) {
            Playlist p = new Playlist(id, name, items);
            p.source = source;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.detailActivity = detailActivity;
            p.author = author;
            p.imageUrl = imageUrl;
            p.category = category;
            p.baseUrl = baseUrl;
            // An index beyond the new items is ignored: currentIndex 5 with 3 items leaves -1.
            p.setCurrentIndex(currentIndex);
            p.currentPosition = currentPosition;
            return p;
        }
    }
}
