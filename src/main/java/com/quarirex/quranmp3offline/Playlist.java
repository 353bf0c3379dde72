package com.quarirex.quranmp3offline;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one section, the one being played, and how play moves on from it. The screens and
 * AudioService share one instance, so its current index and playback state stand for both.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why play moves on: the listener asked for it, or the track came to its end. */
    public enum AdvanceType { MANUAL, TRACK_END }

    /** Where a playlist's tracks come from: the section's own resource arrays. */
    public enum PlaylistSource { MANUAL }

    private static final Random random = new Random();

    public String id;
    public String name;
    // the assets folder that asset tracks' addresses are relative to
    public String assetFolder;
    // the class name of the screen that shows one track of this playlist
    public String detailActivity;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    public Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>(items);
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
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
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
        if (index == -1 || isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /** The same playlist, perhaps loaded or built again: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqual(Object o) {
        if (o == this) return true;
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o)) return false;
        Playlist other = (Playlist) o;
        if (other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Moves to the track before the current one; before the first it goes round to the last only
     * when repeating all tracks. Returns whether the current track moved.
     */
    public boolean previous() {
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
        if (items.isEmpty()) return false;
        if (type == AdvanceType.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int index;
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            do {
                index = random.nextInt(items.size());
            } while (index == currentIndex);
        } else {
            index = currentIndex + 1;
            if (index >= items.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) return false;
                index = 0;
            }
        }
        currentIndex = index;
        return true;
    }
}
