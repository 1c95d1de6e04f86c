/*
 * Drives the audio screen, AudioService and SoundboardService under Robolectric and checks
 * playback from the outside. The tests tap rows and buttons, move the main looper's clock forward,
 * and then read the service state, the screen's views, toasts, notifications and audio-focus
 * requests. Each test gets a fresh AndroidHost, and its audioService is the instance the screen
 * works with. The screen is launched only by the first tap, so tests that drive the services
 * directly never create it. Every helper that acts calls host.settle() afterwards, so the
 * assertions see the state the action leads to.
 */
package com.qualavio.forlifeg.berenk;

import static android.os.Looper.getMainLooper;
import static com.qualavio.forlifeg.berenk.AudioService.PlaybackState.Paused;
import static com.qualavio.forlifeg.berenk.AudioService.PlaybackState.Playing;
import static com.qualavio.forlifeg.berenk.AudioService.PlaybackState.Stopped;
import static com.qualavio.forlifeg.berenk.MediaPlayerAdapter.Operation.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playback on the audio screen, SoundboardService, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class PlaybackTest {

  private AndroidHost host;
  private AudioService service;
  /**
   * Null until launch(), which tap runs on first use; click, text and shown assume it is already
   * set.
   */
  private Audio486569 screen;

  @Before
  public void setUp() {
    // Static singletons outlive a test, so the broadcast manager and AudioService's waiting
    // service are cleared and nothing from an earlier test can receive or answer this one's
    // intents.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioService.class, "waitingService", null);
    host = new AndroidHost();
    // Assertions read this same service instance, which the host runs and the screen talks to.
    service = host.audioService;
  }

  private void launch() {
    // setup() takes the activity through create, start and resume before the host settles what it
    // started.
    screen = Robolectric.buildActivity(Audio486569.class).setup().get();
    host.settle();
  }

  /**
   * Row counts children of the recycler, so it indexes rows as laid out from the top.
   */
  private void tap(int row) {
    if (screen == null) {
      launch();
    }
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
    host.settle();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    host.settle();
  }

  private void play(long millis) {
    // Advancing the main looper's clock runs the delayed callbacks due in that span, so the
    // player's position and the screen's progress updates move on by that many milliseconds.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.settle();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private boolean shown(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void assertPlaying(String title) {
    assertPlaying(service, title);
  }

  private static void assertPlaying(AudioService s, String title) {
    assertEquals(Playing, s.playbackState());
    assertEquals(title, s.getCurrentTitle());
  }

  @Test
  public void tappingATrackPlaysIt() {
    tap(0);
    assertPlaying("Tone A");
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    assertEquals("Tone A", text(R.id.track_title));
    // The total reads 0:02, and the 2100 ms waits in the repeat test rely on a track ending within
    // that time.
    assertEquals("0:02", text(R.id.time_total));
    play(1000);
    // Progress is compared to 1000 with 100 ms of slack either way; 1000 ms then shows as 0:01.
    assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void pauseThenPlayResumesWhereItWas() {
    tap(0);
    // Playing 500 ms and pausing fixes the position, and a further 1000 ms of clock while paused
    // must not move it.
    play(500);
    click(R.id.pause);
    int at = service.position();
    assertEquals(Paused, service.playbackState());
    assertTrue(shown(R.id.play));
    play(1000);
    assertEquals(at, service.position());
    click(R.id.play);
    assertPlaying("Tone A");
    // Resuming may move the position slightly before it is read, hence the 100 ms slack.
    assertEquals(at, service.position(), 100);
    assertTrue(shown(R.id.pause));
  }

  @Test
  public void stopEndsPlaybackAndItsNotification() {
    tap(0);
    // Stop is an options-menu item rather than a view, so it is clicked through the activity
    // shadow; stopping also clears the title and removes every notification.
    shadowOf(screen).clickMenuItem(R.id.stop);
    host.settle();
    assertEquals(Stopped, service.playbackState());
    assertTrue(shown(R.id.play));
    assertEquals("", text(R.id.track_title));
    assertEquals(0, shadowOf(notifications()).size());
  }

  @Test
  public void nextAndPreviousChangeTheTrack() {
    tap(0);
    click(R.id.next);
    assertPlaying("Tone B");
    assertEquals("Tone B", text(R.id.track_title));
    click(R.id.prev);
    assertPlaying("Tone A");
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    tap(0);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would call it; 1500 ms seeks
    // there and shows as 0:01, so seconds are cut off, not rounded.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
    host.settle();
    assertEquals(1500, service.position());
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
    tap(0);
    play(2100); // off: the next track
    assertPlaying("Tone B");
    click(R.id.indicator_repeat); // one: the same track again, from its start
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    play(2100);
    assertPlaying("Tone B");
    // After another 2100 ms, a position under 500 tells a restart of Tone B from the same track
    // running on.
    assertTrue(service.position() < 500);
    click(R.id.indicator_repeat); // all: the last track is followed by the first
    // Row 3 is the last of the four tracks, so letting it end shows what follows the last track in
    // each mode.
    tap(3);
    play(2100);
    assertPlaying("Tone A");
    click(R.id.indicator_repeat); // off: the last track ends playback
    tap(3);
    play(2100);
    assertEquals(Stopped, service.playbackState());
  }

  @Test
  public void shuffleStartsANewOrderFromTheCurrentTrack() {
    tap(1);
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.shuffleMode());
    // Row 1 is Tone B, and shuffle starts from it, so three next steps must reach the other three
    // titles for all four to be heard.
    Set<String> heard = new HashSet<>(Arrays.asList(service.getCurrentTitle()));
    for (int i = 0; i < 3; i++) {
      click(R.id.next);
      heard.add(service.getCurrentTitle());
    }
    assertEquals(new HashSet<>(Arrays.asList("Tone A", "Tone B", "Tone C", "Local radio")), heard);
  }

  @Test
  public void notificationShowsTheTitlePlaying() {
    tap(0);
    // Only the first notification is read; its title carries the state in parentheses.
    Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
    assertEquals("Tone A (Playing)", shown.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void soundboardPlaysAClipAndRestartsItOnASecondPlay() {
    // The same intent is started twice, so the second start must restart the clip rather than open
    // a second one.
    Intent play = new Intent("com.qualavio.forlifeg.berenk.soundboard.action.PLAY",
        Uri.parse("file:///android_asset/Audio486569/tone_a.mp3"), host.app, SoundboardService.class);
    host.app.startService(play);
    host.settle();
    // host.service returns the SoundboardService instance the host is running, and the static
    // assertPlaying reads it just as it reads AudioService.
    SoundboardService board = host.service(SoundboardService.class);
    assertPlaying(board, "tone_a.mp3");
    play(1000);
    assertEquals(1000, board.position(), 100);
    host.app.startService(play);
    host.settle();
    assertPlaying(board, "tone_a.mp3");
    // After 1000 ms of play, a second PLAY puts the position back near 0.
    assertEquals(0, board.position(), 100);
    // The soundboard's focus request, the last one made, asks for transient focus that allows
    // others to duck.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
        shadowOf(audio()).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
  }

  @Test
  public void playForAnUnheldPlaylistWaitsForItsLoad() {
    Intent load = Audio486569_PlaylistManager.buildLoadIntent(host.app, "saved");
    // The play intent names a playlist the service does not hold and carries a PendingIntent that
    // loads it, so the service stays Stopped and sends the load instead.
    Intent play = new Intent(service.getActionPlay(), null, host.app, AudioService.class)
        .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
        .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio486569/saved")
        .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
            PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    host.app.startService(play);
    host.settle();
    assertEquals(Stopped, service.playbackState());
    assertNotNull("the load was asked for", host.service(Audio486569_PlaylistManager.class));
    // Once a playlist with the awaited id is delivered, the waiting request's index 1 is applied
    // to it and B plays.
    AudioService.onPlaylistLoaded(new Playlist("Audio486569/saved", "Saved", new ArrayList<>(Arrays.asList(
        new AudioItem("A", "tone_a.mp3", "", AudioItem.Type.ASSET),
        new AudioItem("B", "tone_b.mp3", "", AudioItem.Type.ASSET)))));
    host.settle();
    assertPlaying("B");
  }

  // The rules underneath.

  @Test
  public void playerSupportsWhatItsStateAllows() {
    // The adapter exists before any track is chosen, and in its first state only these five
    // operations are allowed.
    MediaPlayerAdapter player = service.mediaPlayer;
    assertEquals(EnumSet.of(SET_DATA_SOURCE, GET_POSITION, SET_VOLUME, SET_AUDIO_ATTRIBUTES, RESET), allowed(player));
    tap(0);
    // After the tap prepares and starts the player, everything except setting a source and
    // preparing again is allowed, and pausing keeps that set.
    assertEquals(EnumSet.complementOf(EnumSet.of(SET_DATA_SOURCE, PREPARE)), allowed(player));
    click(R.id.pause);
    assertEquals(EnumSet.complementOf(EnumSet.of(SET_DATA_SOURCE, PREPARE)), allowed(player));
    // stop() is called on the adapter directly; afterwards PREPARE is allowed again but START,
    // PAUSE and SEEK_TO are not, so a stopped player has to be prepared before it can start.
    player.stop();
    assertEquals(EnumSet.complementOf(EnumSet.of(SET_DATA_SOURCE, START, PAUSE, SEEK_TO)), allowed(player));
  }

  /**
   * Asks supports about every Operation value, so each assertion above also covers any constant
   * added to the enum.
   */
  private static EnumSet<MediaPlayerAdapter.Operation> allowed(MediaPlayerAdapter player) {
    EnumSet<MediaPlayerAdapter.Operation> ops = EnumSet.noneOf(MediaPlayerAdapter.Operation.class);
    for (MediaPlayerAdapter.Operation op : MediaPlayerAdapter.Operation.values()) {
      if (player.supports(op)) {
        ops.add(op);
      }
    }
    return ops;
  }

  @Test
  public void audioFocusChangesActOnPlayback() {
    tap(0);
    AudioManager audio = audio();
    // The listener comes from the focus request made when the track was tapped.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
    // The MediaPlayer wrapped in the adapter's private field player is read so the volume it was
    // given can be checked.
    ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(service.mediaPlayer, "player"));
    // Ducking lowers the volume to 0.2 and a gain brings back 1; a transient loss pauses but keeps
    // focus, so a gain resumes; a permanent loss pauses and abandons focus, so a later gain leaves
    // playback paused.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    assertEquals(0.2f, player.getLeftVolume(), 0.01f);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals(1f, player.getLeftVolume(), 0.01f);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertEquals(Paused, service.playbackState());
    assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals(Playing, service.playbackState());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertEquals(Paused, service.playbackState());
    assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals(Paused, service.playbackState());
  }

  @Test
  public void aTrackThatCannotBeOpenedShowsAnErrorAndStops() {
    // The shadow player throws when given the Local radio URL, so opening row 3 fails, the service
    // ends Stopped and the title shows the error.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("refused"));
    tap(3);
    assertEquals(Stopped, service.playbackState());
    assertEquals("Unable to play Local radio", text(R.id.track_title));
  }

  private AudioManager audio() {
    return (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
  }

  private NotificationManager notifications() {
    return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
