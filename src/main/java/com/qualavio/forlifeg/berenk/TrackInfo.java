/*
 * Parses the ID3v2 header and then walks the tag's frames until padding, a bad size or the end of
 * the tag. Only TPE1, TALB and TYER or TDRC are kept, and all other frames are skipped by their
 * size. Sizes are syncsafe in v2.4 and plain big-endian in v2.3, and text() decodes each kept
 * frame by its encoding byte.
 */
package com.qualavio.forlifeg.berenk;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Artist, album and year from an MP3's ID3v2 tag; each is "" when the tag lacks it. The app reads
 * the tag itself because MediaMetadataRetriever reads none under Robolectric.
 */
final class TrackInfo {

  // Text encodings 0-3 of ID3v2.4 (v2.3 uses only the first two).
  private static final Charset[] ENCODINGS = {
    StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8
  };

  String artist = "";
  String album = "";
  String year = "";

  /**
   * Reads an ID3v2.3 or v2.4 tag at the start of the stream; null when there is none.
   */
  static TrackInfo read(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    byte[] header = new byte[10];
    try {
      // A stream shorter than the 10-byte header counts as untagged, not as an error.
      data.readFully(header);
    } catch (EOFException e) {
      return null;
    }
    int version = header[3];
    if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
      return null;
    }
    // Bytes 6-9 give the tag's size without the header; a stream shorter than that makes readFully
    // throw, and the exception goes to the caller.
    byte[] tag = new byte[syncsafe(header, 6)];
    data.readFully(tag);

    int pos = 0;
    // Bit 0x40 of the flags byte marks an extended header, which is skipped so pos lands on the
    // first frame.
    if ((header[5] & 0x40) != 0) {
      // v2.3 counts the extended header without its size field, v2.4 with it.
      pos = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
    }
    TrackInfo info = new TrackInfo();
    // Frames end at the padding's first zero byte.
    while (pos + 10 <= tag.length && tag[pos] != 0) {
      String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
      int size = version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
      int start = pos + 10;
      // A frame that would run past the tag ends the walk, and so does a v2.3 size with its top
      // bit set, which int32 reads as negative.
      if (size < 0 || size > tag.length - start) {
        break;
      }
      pos = start + size;
      // An empty frame has no encoding byte for text() to read, so it is skipped.
      if (size == 0) {
        continue;
      }
      if (id.equals("TPE1")) {
        info.artist = text(tag, start, size);
      } else if (id.equals("TALB")) {
        info.album = text(tag, start, size);
      } else if (id.equals("TYER") || id.equals("TDRC")) {
        // TDRC is a timestamp that starts with the year.
        String date = text(tag, start, size);
        // "2004-05-12" becomes "2004"; a value of four characters or fewer is kept whole.
        info.year = date.length() > 4 ? date.substring(0, 4) : date;
      }
    }
    return info;
  }

  /**
   * A text frame: an encoding byte, then the text. Only the first of several null-separated values
   * is kept.
   */
  private static String text(byte[] tag, int start, int size) {
    // Masking with 3 keeps the index within the four encodings, whatever the byte holds.
    String value = new String(tag, start + 1, size - 1, ENCODINGS[tag[start] & 3]);
    int end = value.indexOf('\0');
    return (end >= 0 ? value.substring(0, end) : value).trim();
  }

  /**
   * Each byte gives its low 7 bits: bytes 00 00 02 01 give 2 << 7 | 1 = 257.
   */
  private static int syncsafe(byte[] b, int off) {
    return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
  }

  private static int int32(byte[] b, int off) {
    return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
  }
}
