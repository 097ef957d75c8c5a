package com.norretia.chrisbrown.popular;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Parcelable (and not Serializable), so that it travels in intents and
 * saved instance state.
 */
public class AudioItem implements Parcelable {

    /** The track types named in the R.array.*_track_types arrays, in upper case. */
    public enum TrackType {
        /**
         * Constants go into parcels by name, so renaming one breaks reading them back and matching
         * the track type arrays.
         */
        ASSET, REMOTE, LIVE, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    // The uri is null only in the empty() sentinel, so it never matches a real track.
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls, or the same object, count as the same track.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // Both the uri and the title must match. A null uri never matches, so empty() is the same
        // only as itself.
        return other != null && uri != null && uri.equals(other.uri)
                && Objects.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote files and live streams have a URL worth appending to the share text. */
    public boolean isUrlShown() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /** Only a remote file can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of the fields must match createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels as its name, and null stays null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: uri, title, description, then artist, album,
            // year and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws for a name that TrackType lacks.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
