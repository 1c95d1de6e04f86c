/*
 * Runs Audio486569 under Robolectric at a fixed screen size. open() sets up the activity and
 * settles the AndroidHost, so playlist and service work is done before tests check views, toasts,
 * menus and AudioService state. Before each test the static LocalBroadcastManager and current
 * playlist are cleared and a new host is built, so no test sees another's services. lit and shows
 * compare a control's colour filter or bitmap with the theme amber or a drawable. The last tests
 * cover the underlying rules: time formatting, up navigation through UpScreen, and share text.
 */
package com.qualavio.forlifeg.berenk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The audio screen as a user meets it, then the rules its jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AudioScreenTest {

  private AndroidHost host;
  /**
   * The activity controller from the latest open(); tests drive its lifecycle through it.
   */
  private ActivityController<Audio486569> screen;

  @Before
  public void reset() {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Cleared so the next screen expands the playlist from scratch.
    Audio486569_PlaylistManager.setCurrentPlaylist(null);
    host = new AndroidHost();
  }

  @Test
  public void screenShowsTitleTracksAndPlayerBarInThemeColours() {
    // The package's launcher intent must point at this screen.
    Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    assertEquals(Audio486569.class.getName(), launch.getComponent().getClassName());
    Audio486569 a = open(null);
    assertEquals("Audio", a.getSupportActionBar().getTitle().toString());
    RecyclerView list = list(a);
    // At this size all four rows are laid out, so child i is row i.
    assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Local radio"), rowTitles(list));
    assertTrue(list.getItemDecorationAt(0) instanceof SelectiveDividerItemDecoration);
    // The rows stand apart, leaving a gap for the divider.
    assertTrue(list.getChildAt(1).getTop() > list.getChildAt(0).getBottom());
    // Each divider lies in the gap above its row, not over the row.
    list.getItemDecorationAt(0).onDraw(new Canvas(), list, new RecyclerView.State());
    // The private divider's bounds after onDraw are those of the last divider drawn, which belongs
    // above row 3.
    Rect drawn = ReflectionHelpers.<Drawable>getField(list.getItemDecorationAt(0), "divider").getBounds();
    assertTrue(drawn.top >= list.getChildAt(2).getBottom() && drawn.bottom <= list.getChildAt(3).getTop());
    View bar = a.findViewById(R.id.music_controls);
    assertTrue(bar instanceof SlidingPanel && bar.isShown());
    assertEquals(a.getResources().getColor(R.color.teal), ((ColorDrawable) bar.getBackground()).getColor());
    TextView title = (TextView) a.findViewById(R.id.track_title);
    assertEquals("No track", title.getText().toString());
    assertEquals(amber(a), title.getCurrentTextColor());
    // Play counts as on when it carries the amber filter.
    assertTrue(lit(a, R.id.play));
  }

  @Test
  public void shuffleAndRepeatButtonsCycleWithToastsAndIcons() {
    Audio486569 a = open(null);
    String[] toasts = {"Shuffle is on", "Shuffle is off"};
    for (int i = 0; i < 2; i++) {
      a.findViewById(R.id.indicator_shuffle).performClick();
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertEquals(i == 0, lit(a, R.id.indicator_shuffle));
    }
    toasts = new String[] {"Repeating current song", "Repeating all songs", "Repeat is off"};
    // ALL_TRACKS and OFF share one icon; only the amber tint tells them apart.
    int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    for (int i = 0; i < 3; i++) {
      a.findViewById(R.id.indicator_repeat).performClick();
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertTrue(shows(a, R.id.indicator_repeat, icons[i]));
      assertEquals(i < 2, lit(a, R.id.indicator_repeat));
      assertEquals(modes[i], host.audioService.repeatMode());
    }
  }

  @Test
  public void menuShareGotoAndStopActOnThePlayingTrack() {
    Audio486569 a = open(null);
    list(a).getChildAt(0).performClick();
    // A click on the first row starts playback in AudioService, so the test waits for it.
    host.await(() -> host.audioService.isPlaying());
    select(a, R.id.share);
    Intent send = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Listening to Tone A", send.getStringExtra(Intent.EXTRA_TEXT));
    select(a, R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    select(a, R.id.stop);
    host.settle();
    assertEquals(AudioService.PlaybackState.Stopped, host.audioService.playbackState());
    assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void menuRefreshExpandsThePlaylistAgain() {
    Audio486569 a = open(null);
    Object before = ((TrackListAdapter) list(a).getAdapter()).getItem(1);
    select(a, R.id.refresh);
    // peek leaves the EXPAND intent queued; the refresh item shows an action view until settle
    // delivers it.
    assertEquals("com.qualavio.forlifeg.berenk.Audio486569.PlaylistManager.action.EXPAND",
        shadowOf(host.app).peekNextStartedService().getAction());
    assertNotNull(menu(a).findItem(R.id.refresh).getActionView());
    host.settle();
    assertNull(menu(a).findItem(R.id.refresh).getActionView());
    assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Local radio"), rowTitles(list(a)));
    // Expanding again makes new item objects for the same titles.
    assertNotSame(before, ((TrackListAdapter) list(a).getAdapter()).getItem(1));
  }

  @Test
  public void menuRepeatAndShuffleSubmenusSetAndShowTheirMode() {
    Audio486569 a = open(null);
    select(a, R.id.repeat_mode_all);
    select(a, R.id.shuffle_mode_on);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.repeatMode());
    // The menu is rebuilt so its checked items reflect the modes now set.
    a.invalidateOptionsMenu();
    shadowOf(Looper.getMainLooper()).idle();
    Menu menu = menu(a);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && !menu.findItem(R.id.repeat_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && !menu.findItem(R.id.shuffle_mode_off).isChecked());
  }

  @Test
  public void longPressOnARowOpensTheTracksContextMenu() {
    Audio486569 a = open(null);
    AlertDialog menu = longPress(a, 0);
    assertEquals("Tone A", shadowOf(menu).getTitle().toString());
    List<String> items = new ArrayList<>();
    for (int i = 0; i < menu.getListView().getCount(); i++) {
      items.add(menu.getListView().getAdapter().getItem(i).toString());
    }
    assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm", "Share"), items);
  }

  @Test
  @Config(qualifiers = "w360dp-h400dp")
  public void listPositionAndModesSurviveARestart() {
    Audio486569 a = open(null);
    a.findViewById(R.id.indicator_shuffle).performClick();
    a.findViewById(R.id.indicator_repeat).performClick();
    list(a).scrollToPosition(3);
    shadowOf(Looper.getMainLooper()).idle();
    int top = layout(a).findFirstCompletelyVisibleItemPosition();
    assertTrue(top > 0);
    // No Bundle is saved, so screen b cannot take position or modes from instance state.
    screen.pause().stop().destroy();

    Audio486569 b = open(null);
    assertEquals(top, layout(b).findFirstCompletelyVisibleItemPosition());
    assertTrue(lit(b, R.id.indicator_shuffle));
    assertTrue(shows(b, R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.repeatMode());
  }

  @Test
  public void playerBarKeepsItsVisibilityAcrossRecreation() {
    Audio486569 a = open(null);
    a.findViewById(R.id.music_controls).setVisibility(View.GONE);
    Bundle state = new Bundle();
    // The Bundle goes through a Parcel, so only values that survive marshalling come back.
    screen.saveInstanceState(state).pause().stop().destroy();
    Parcel parcel = Parcel.obtain();
    state.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Audio486569 b = open(parcel.readBundle(getClass().getClassLoader()));
    assertEquals(View.GONE, b.findViewById(R.id.music_controls).getVisibility());
  }

  // Rules underneath.

  @Test
  public void timeFormatShowsMinutesAndSecondsAndHoursPastAnHour() {
    // Negative times show 0:00 and partial seconds are dropped (59999 shows as 0:59). From 3600000
    // on, hours appear and minutes take two digits.
    assertEquals("0:00", TimeFormat.format(-1));
    assertEquals("0:59", TimeFormat.format(59999));
    assertEquals("1:01", TimeFormat.format(61000));
    assertEquals("59:59", TimeFormat.format(3599000));
    assertEquals("1:00:00", TimeFormat.format(3600000));
    assertEquals("10:02:03", TimeFormat.format(36123000));
  }

  @Test
  public void upIsOfferedOnlyWhenAParentClassIsDeclared() {
    Audio486569 a = open(null);
    assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    // A class that cannot be found is skipped; up is offered only if some listed parent resolves.
    UpScreen.parents = new String[] {"com.example.Missing"};
    UpScreen orphan = Robolectric.buildActivity(UpScreen.class).setup().get();
    assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    UpScreen.parents = new String[] {"com.example.Missing", Audio486569.class.getName()};
    UpScreen child = Robolectric.buildActivity(UpScreen.class).setup().get();
    assertTrue((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    // Home starts the parent screen and finishes the child.
    shadowOf(child).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(child).getNextStartedActivity();
    assertEquals(Audio486569.class.getName(), up.getComponent().getClassName());
    assertTrue(child.isFinishing());
  }

  @Test
  public void shareTextNamesTitleWithItsTagsAndAStreamsAddress() {
    Audio486569 a = open(null);
    // Non-empty tags go in parentheses, joined by commas. Empty ones are dropped, along with the
    // parentheses when none remain. The live row appends the stream url.
    assertEquals("Listening to Tone A (Berenk Tones, First Tones, 2021)", shareRow(a, 0));
    AudioItem b = (AudioItem) ((TrackListAdapter) list(a).getAdapter()).getItem(1);
    b.artist = "";
    assertEquals("Listening to Tone B (More Tones, 2022)", shareRow(a, 1));
    b.album = "";
    assertEquals("Listening to Tone B (2022)", shareRow(a, 1));
    b.year = "";
    assertEquals("Listening to Tone B", shareRow(a, 1));
    assertEquals("Listening to Local radio " + a.getString(R.string.live_stream_url), shareRow(a, 3));
  }

  /** A screen of this app whose parents a test chooses. */
  public static class UpScreen extends AndromoActivity {
    /**
     * Static so a test can set it before buildActivity; it stays set for later tests in the same
     * JVM.
     */
    static String[] parents;

    @Override protected String getActivityTitleForAnalytics() { return ""; }
    @Override protected String getActivityTypeForAnalytics() { return ""; }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override public String[] getParentClassNamesArray() { return parents; }
  }

  private Audio486569 open(Bundle state) {
    screen = Robolectric.buildActivity(Audio486569.class);
    // setup(state) passes the Bundle through the create and restore steps.
    screen = state == null ? screen.setup() : screen.setup(state);
    host.settle();
    return screen.get();
  }

  private static RecyclerView list(Audio486569 a) {
    return (RecyclerView) a.findViewById(R.id.recycler);
  }

  private static LinearLayoutManager layout(Audio486569 a) {
    return (LinearLayoutManager) list(a).getLayoutManager();
  }

  private static List<String> rowTitles(RecyclerView list) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }

  private static Menu menu(Audio486569 a) {
    return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
  }

  private static void select(Audio486569 a, int id) {
    menu(a).performIdentifierAction(id, 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog longPress(Audio486569 a, int row) {
    // The long click must be handled, or the dialog read next would be unrelated.
    assertTrue(list(a).getChildAt(row).performLongClick());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  // Long-presses a row and picks Share, the menu's last item; returns the text sent.
  private static String shareRow(Audio486569 a, int row) {
    AlertDialog menu = longPress(a, row);
    // Share is the last item in the context menu.
    shadowOf(menu).clickOnItem(menu.getListView().getCount() - 1);
    return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
  }

  private static int amber(Audio486569 a) {
    return a.getResources().getColor(R.color.amber);
  }

  // Whether a control wears the toolbar theme's accent, as buttons that are on do.
  private static boolean lit(Audio486569 a, int id) {
    // The filter is compared by its colour and mode, so only amber with SRC_IN counts as lit.
    return new PorterDuffColorFilter(amber(a), PorterDuff.Mode.SRC_IN).equals(((ImageView) a.findViewById(id)).getColorFilter());
  }

  private static boolean shows(Audio486569 a, int id, int drawable) {
    BitmapDrawable icon = (BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable();
    // sameAs compares the two bitmaps pixel by pixel.
    return icon.getBitmap().sameAs(((BitmapDrawable) a.getResources().getDrawable(drawable)).getBitmap());
  }
}
