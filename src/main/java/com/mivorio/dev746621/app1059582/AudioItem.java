package com.mivorio.dev746621.app1059582;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The screens keep the item whose track info is being fetched in their
 * saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The track type: the entry of the *_track_types arrays, named case-insensitively.
     */
    public enum Type {
        /** A file bundled under assets/[folder/]. */
        ASSET,
        /** A remote http(s) audio file, which the cache can download. */
        FILE,
        /** A live Shoutcast-style stream. */
        STREAM,
        /** An RSS feed; expanding it gives one FILE item per enclosure. */
        PODCAST;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The type named by a *_track_types entry. A blank or unknown name falls back to
         * defaultName, and failing that to the type the uri suggests: no scheme is an asset, an
         * http(s) uri ending in .rss or .xml a podcast, any other http(s) uri a file.
         */
        static Type of(String name, String defaultName, String uri) {
            Type type = named(name);
            if (type == null) {
                type = named(defaultName);
            }
            if (type == null) {
                String lower = (uri != null) ? uri.toLowerCase(Locale.ROOT) : "";
                if (!lower.contains("://")) {
                    type = ASSET;
                } else if (lower.endsWith(".rss") || lower.endsWith(".xml")) {
                    type = PODCAST;
                } else {
                    type = FILE;
                }
            }
            return type;
        }

        private static Type named(String name) {
            if (name == null || name.trim().length() == 0) {
                return null;
            }
            try {
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no track: it has no uri. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** The same track, judged by uri. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.FILE && uri != null &&
                (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** An asset's uri is a name inside the app, so only remote uris are worth sharing. */
    public boolean isSharable() {
        return type != Type.ASSET && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = Type.of(type, null, item.uri);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
