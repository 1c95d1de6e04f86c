/*
 * Holds one track's title, url, description and type, plus artist, album and year that are set
 * after construction. It carries them across process boundaries as a Parcelable. Type decides how
 * the url is read, and the predicates derive from it what the service may do with the track. Two
 * tracks count as the same when their url and title match.
 */
package com.qualavio.forlifeg.berenk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path under the playlist's folder, a file path or a
 * web address, as its type says.
 */
public class AudioItem implements Parcelable {

  /**
   * How a track's url is read. PLAYLIST marks an M3U file that the playlist builder expands into
   * the tracks it lists.
   */
  enum Type {
    ASSET, FILE, REMOTE, LIVE, PLAYLIST;

    boolean isLive() {
      return this == LIVE;
    }

    /**
     * The names used in the track type arrays ("asset", "file", "remote", "live", "playlist"). An
     * unknown name is guessed from the url.
     */
    static Type of(String name, String url) {
      for (Type type : values()) {
        if (type.name().equalsIgnoreCase(name)) {
          return type;
        }
      }
      if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
        return REMOTE;
      }
      return url != null && url.startsWith("/") ? FILE : ASSET;
    }
  }

  /**
   * One shared instance with all text fields empty; empty() returns it instead of building a new
   * one.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

  final String title;
  final String url;
  final String description;
  final Type type;
  String artist = "";
  String album = "";
  String year = "";

  AudioItem(String title, String url, String description, Type type) {
    // Nulls become "", so isSameTrack and the title checks never meet a null.
    this.title = title != null ? title : "";
    this.url = url != null ? url : "";
    this.description = description != null ? description : "";
    this.type = type;
  }

  static AudioItem empty() {
    return EMPTY;
  }

  boolean isAsset() {
    return type == Type.ASSET;
  }

  /**
   * Only remote files can be downloaded into the cache; a live stream never ends.
   */
  boolean isDownloadable() {
    return type == Type.REMOTE;
  }

  /**
   * Web addresses are worth sharing along with the title; asset and file paths are not.
   */
  boolean showUrl() {
    return type == Type.REMOTE || type == Type.LIVE;
  }

  boolean isSameTrack(AudioItem other) {
    // Description, type, artist, album and year play no part in the comparison.
    return other != null && url.equals(other.url) && title.equals(other.title);
  }

  static boolean sameTrack(AudioItem a, AudioItem b) {
    // Two nulls count as the same track; a null and a non-null never do.
    return a == b || (a != null && a.isSameTrack(b));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(url);
    out.writeString(description);
    // Stored by ordinal and read back through values(), so writer and reader must share the same
    // enum order.
    out.writeInt(type.ordinal());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Java evaluates the arguments left to right, so they consume title, url, description and
      // type in the order writeToParcel wrote them.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.values()[in.readInt()]);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
