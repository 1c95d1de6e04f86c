/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and the ringtone type from the intent extras, then lets setRingtone do the work.
 * setRingtone picks the public folder and media store flag for the type, builds the entry, copies
 * the bytes and sets the system default. Every request ends in exactly one local broadcast,
 * RINGTONE_SET or ERROR.
 */
package com.qualavio.forlifeg.berenk;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track to the shared folder for its ringtone type, registers it with the media store and
 * makes it the default sound of that type. The screen hears back through a local broadcast.
 */
public class SetRingtoneService extends IntentService {

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra("com.qualavio.forlifeg.berenk.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.qualavio.forlifeg.berenk.SetRingtoneService.AUDIO_FOLDER");
    // When the extra is absent the request is treated as a ringtone.
    int type = intent.getIntExtra("com.qualavio.forlifeg.berenk.SetRingtoneService.RINGTONE_TYPE",
        RingtoneManager.TYPE_RINGTONE);

    // Stays false unless setRingtone returns true, so a null item, a track of another kind, an
    // unknown type or any caught exception all end in the ERROR broadcast.
    boolean set = false;
    // Only assets and local files can be copied; streams and remote tracks are refused.
    if (item != null && (item.isAsset() || item.type == AudioItem.Type.FILE)) {
      try {
        set = setRingtone(item, folder, type);
      } catch (IOException | SecurityException | IllegalArgumentException e) {
        // The runtime exceptions are the system refusing the media store entry or the setting
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set
        ? "com.qualavio.forlifeg.berenk.SetRingtoneService.RINGTONE_SET"
        : "com.qualavio.forlifeg.berenk.SetRingtoneService.ERROR").addCategory(Intent.CATEGORY_DEFAULT));
  }

  private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
    String directory;
    String flag;
    // Each type picks its public folder and the media store column that marks the entry as that
    // kind of sound; any other type returns false before anything is written.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        directory = Environment.DIRECTORY_RINGTONES;
        flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        break;
      default:
        return false;
    }

    String extension = "";
    // The extension comes only from the last path segment: for "music/a.b/song" the last dot lies
    // before the last slash, so the name gets none, while "tracks/song.mp3" gives "mp3".
    int dot = item.url.lastIndexOf('.');
    if (dot > item.url.lastIndexOf('/')) {
      extension = item.url.substring(dot + 1);
    }
    // A slash in the title would otherwise name a folder
    String name = item.title.replace('/', '_') + (extension.isEmpty() ? "" : "." + extension);
    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
    // The public folder may not exist yet; it is created so a FileOutputStream on the file can
    // open.
    file.getParentFile().mkdirs();

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE,
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT)));
    values.put(flag, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // With scoped storage the media store names the file in that folder and the copy goes through it
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
    } else {
      // Before Q the entry points at the absolute path of the file computed above.
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    }

    // Asset paths are relative to the assets root: folder "sounds" and url "bell.ogg" give
    // "sounds/bell.ogg", and a null or empty folder uses the url unchanged. A FILE item's url is
    // opened directly as a file path.
    String asset = folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url;
    Uri uri;
    // The track is opened first so that one it cannot read leaves no empty entry behind
    try (InputStream in = item.isAsset() ? getAssets().open(asset) : new FileInputStream(item.url)) {
      // Inserted inside the try, so the input stream is closed even when the insert or the copy
      // throws.
      uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      OutputStream out;
      if (uri != null) {
        out = getContentResolver().openOutputStream(uri);
      } else {
        // No media store answered, so the file itself is the sound
        out = new FileOutputStream(file);
        uri = Uri.fromFile(file);
      }
      try {
        // Copies in 8 KB chunks until read returns -1; the finally closes the output on failure
        // too, and the IOException then reaches onHandleIntent, which reports ERROR.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    }
    // Only reached after a full copy; uri is then either the media store entry or the file's own
    // uri.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    return true;
  }
}
