/*
 * Checks that a track can be made the device's ringtone, notification sound or alarm sound from
 * the screen's long-press menu, through SetRingtoneService and the system settings. launch grants
 * the storage permission, mounts external storage, registers a receiver for the service's
 * RINGTONE_SET and ERROR broadcasts, and opens the screen, so each test starts where setting a
 * sound can succeed. choose long-presses a row and clicks the menu entry with the given title, and
 * awaitResult takes the results in the order they were broadcast. Success is judged by comparing
 * the bytes behind the default sound URI with the asset file, and failure by no broadcast and no
 * default being set.
 */
package com.qualavio.forlifeg.berenk;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h731dp")
public class RingtoneTest {

  private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /**
   * Prefix of the service's broadcast actions and of its AUDIO_ITEM extra.
   */
  private static final String SERVICE = "com.qualavio.forlifeg.berenk.SetRingtoneService.";
  private final List<String> results = new ArrayList<>();
  private AndroidHost host;
  private Audio486569 screen;

  @Before
  public void launch() {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    host = new AndroidHost();
    IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
    filter.addAction(SERVICE + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add(intent.getAction());
      }
    }, filter);
    // Mounted storage and the granted permission are the state in which setting succeeds; single
    // tests then take one of them away.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(host.app).grantPermissions(STORAGE);
    screen = Robolectric.buildActivity(Audio486569.class).setup().get();
    host.settle();
  }

  @Test
  public void eachEntryMakesTheAssetTrackTheDefaultSoundOfItsType() throws Exception {
    int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
        R.string.audio_context_menu_alarm_sound};
    int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
    // Rows 0 to 2 are tones a, b and c, each paired with a different type, so a wrong mapping
    // shows as a byte mismatch.
    for (int row = 0; row < 3; row++) {
      choose(row, entries[row]);
      awaitResult("RINGTONE_SET");
      assertArrayEquals(asset("tone_" + "abc".charAt(row) + ".mp3"), sound(types[row]));
      // The media entry behind the default URI must have the flag column for its type set to 1.
      try (Cursor entry = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(
          host.app, types[row]), new String[] {flags[row]}, null, null, null)) {
        entry.moveToFirst();
        assertEquals(1, entry.getInt(0));
      }
    }
  }

  @Test
  public void liveStreamAndUnmountedStorageAreRefusedWithTheirToasts() {
    // Row 3 is the live stream; it is refused with a toast, and nothing is broadcast.
    choose(3, R.string.audio_context_menu_ringtone);
    assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    choose(0, R.string.audio_context_menu_alarm_sound);
    assertEquals("No storage is mounted, so the alarm sound cannot be set", ShadowToast.getTextOfLatestToast());
    host.settle();
    assertNothingSet();
  }

  @Test
  public void decliningWriteSettingsSetsNothing() {
    // MODE_ERRORED makes the screen ask for write-settings in a dialog; button2 declines, so no
    // settings screen opens.
    allowWriteSettings(AppOpsManager.MODE_ERRORED);
    choose(0, R.string.audio_context_menu_ringtone);
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
    host.settle();
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertNothingSet();
  }

  /** Write-settings first (the system screen), then the storage permission, then the sound. */
  @Test
  public void grantingWriteSettingsThenStorageSetsTheSound() throws Exception {
    allowWriteSettings(AppOpsManager.MODE_ERRORED);
    shadowOf(host.app).denyPermissions(STORAGE);
    choose(1, R.string.audio_context_menu_notification_sound);
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    host.settle();
    // Accepting opens the system write-settings screen, whose result is delivered only after the
    // mode has been switched to allowed.
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    allowWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    shadowOf(host.app).grantPermissions(STORAGE);
    // Answers the storage request with the request code the screen used; 0 is PERMISSION_GRANTED.
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
        new String[] {STORAGE}, new int[] {0});
    awaitResult("RINGTONE_SET");
    assertArrayEquals(asset("tone_b.mp3"), sound(TYPE_NOTIFICATION));
  }

  @Test
  public void serviceReportsATrackItCannotReadAndLeavesNoEntry() {
    // A FILE item whose path does not exist goes straight to the service, which must broadcast
    // ERROR and add nothing to the media store.
    host.app.startService(new Intent(host.app, SetRingtoneService.class)
        .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("Gone", "/no/such.mp3", "", AudioItem.Type.FILE)));
    awaitResult("ERROR");
    assertNothingSet();
    try (Cursor all = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        null, null, null, null)) {
      assertEquals(0, all.getCount());
    }
  }

  private void choose(int row, int entry) {
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
    ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < menu.getCount(); i++) {
      if (((MenuItem) menu.getItemAtPosition(i)).getTitle().equals(screen.getString(entry))) {
        menu.performItemClick(null, i, 0);
      }
    }
  }

  private void awaitResult(String action) {
    // Waits for any result and then checks and removes the oldest, so the next call sees the one
    // after it.
    host.await(() -> !results.isEmpty());
    assertEquals(SERVICE + action, results.remove(0));
  }

  private void allowWriteSettings(int mode) {
    // The mode is set for this app's uid and package, the pair the write-settings check is made
    // for.
    shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        android.os.Process.myUid(), host.app.getPackageName(), mode);
  }

  private void assertNothingSet() {
    // List.of() equals an empty ArrayList, so this asserts that no broadcast arrived.
    assertEquals(List.of(), results);
    for (int type : new int[] {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}) {
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }
  }

  private byte[] sound(int type) throws Exception {
    // Reads every byte behind the current default URI of this type, to compare with the asset.
    try (InputStream in = host.app.getContentResolver().openInputStream(
        RingtoneManager.getActualDefaultRingtoneUri(host.app, type))) {
      return in.readAllBytes();
    }
  }

  private byte[] asset(String name) throws Exception {
    // The tracks' asset files sit in the screen's own folder, Audio486569.
    try (InputStream in = host.app.getAssets().open("Audio486569/" + name)) {
      return in.readAllBytes();
    }
  }
}
