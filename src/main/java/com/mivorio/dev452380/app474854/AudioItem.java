/*
 * Describes one playable track: its uri, display text, tag fields and where it comes from. It
 * travels between components as a Parcelable. Tracks are compared by uri alone, so two items with
 * different titles but the same uri count as the same track.
 */
package com.mivorio.dev452380.app474854;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The source comes from the track type strings of the resource arrays:
 * "asset", "url" or "live" (a "playlist" entry is expanded into url/live tracks by the builder).
 */
public class AudioItem implements Parcelable {

    /**
     * LIVE is the one source whose duration AudioService reports as unknown (-1).
     */
    enum Source {
        ASSET, URL, LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * One shared instance: every empty() call returns this same object, so a change to its fields
     * shows through all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    /**
     * For ASSET this is a file name inside the playlist's asset folder; for URL and LIVE it is the
     * address handed to MediaPlayer.
     */
    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Source source;

    /**
     * artist, album and year start as null and are set afterwards.
     */
    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    // Remote means fetched over http: a url file or a live stream.
    boolean isRemote() {
        return source != Source.ASSET;
    }

    boolean isUrl() {
        return source == Source.URL;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    // Two items are the same track when they have the same uri.
    boolean matches(AudioItem other) {
        // TextUtils.equals counts two null uris as equal.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // a == b makes isSameTrack(null, null) true, while isSameTrack(null, x) is false.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel field for field, or
        // the fields come back shifted.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Written by constant name and turned back with Source.valueOf, so renaming a constant
        // changes what can be read back.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Source is passed as null because it is the last string in the parcel; it can only be
            // read after artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
