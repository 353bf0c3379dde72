/*
 * Describes one playable track and carries it between components as a Parcelable. Its TrackType
 * decides where AudioService gets the audio: ASSET items come from the playlist's asset folder,
 * REMOTE and LIVE_STREAM ones from the cache or the network, and the others through their uri.
 * Identity goes by type and uri only, through matches and areSame, so two items with different
 * titles still count as one track.
 */
package com.quarirex.quranmp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what it is called, and what kind of source it comes from. */
public class AudioItem implements Parcelable {

    /** The kinds of source a track comes from. */
    public enum TrackType {
        ASSET, FILE, CONTENT, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    // stands for "no track": its empty address matches no real track
    private static final AudioItem EMPTY = new AudioItem(TrackType.REMOTE, "", "");

    // an asset path (inside the playlist's asset folder), a file path, a content uri or a web address
    public String uri;
    public String title;
    public String artist;
    public String album;
    // the year or publication date, as DateParser reads it
    public String year;
    public String description;
    public String author;
    // in seconds, 0 when not known
    public int duration;
    public TrackType type;

    public AudioItem(TrackType type, String uri, String title) {
        this.type = type;
        this.uri = uri;
        this.title = title;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isFile() {
        return type == TrackType.FILE;
    }

    public boolean isContent() {
        return type == TrackType.CONTENT;
    }

    public boolean isLocal() {
        return isAsset() || isFile() || isContent();
    }

    // a web address, played by streaming it or from the audio cache once downloaded
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /** Whether other is the same track: the same kind of source at the same address. */
    public boolean matches(AudioItem other) {
        // An item with a null or empty uri matches nothing, not even itself; title, duration and
        // the other metadata are ignored.
        return other != null && type == other.type && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, by reference; a null against an item does not.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of writes must match createFromParcel read for read; the type goes by name so
        // TrackType.valueOf can restore it, which means type must be set before writing.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(author);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so type, uri and title are read
            // in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.author = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
