/*
 * Launches the app from its manifest launcher intent rather than from a named activity, lets it
 * and the services it starts settle, then moves the clock two seconds on so delayed UI work runs.
 * It then draws the decor view into an ARGB bitmap saved as target/screen.png and prints the
 * action-bar title, each laid-out row, and the player's title, times and which of play or pause is
 * shown.
 */
package com.qualavio.forlifeg.berenk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (the manifest's launcher activity, with its services run by
 * AndroidHost), lets it settle, draws the window to target/screen.png and prints what it shows.
 * Not part of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    AndroidHost host = new AndroidHost();
    Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    // The launcher's class is resolved by name, so whatever activity the manifest names is the one
    // started.
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(type, launch).setup().get();
    host.settle();
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

    View root = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw render
    // real pixels into it.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // A relative path, resolved from the working directory, which under Maven is the project root.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // (current) marks the row whose now_playing view is visible.
      System.out.println("  row " + i + ": " + text(row, R.id.title) + " | " + text(row, R.id.description)
          + (row.findViewById(R.id.now_playing).getVisibility() == View.VISIBLE ? "  (current)" : ""));
    }
    System.out.println("Player: " + text(activity.getWindow().getDecorView(), R.id.track_title)
        + " [" + text(root, R.id.time_current) + " / " + text(root, R.id.time_total) + "] "
        + (root.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + " button shown");
    System.out.println("Window drawn to target/screen.png");
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }
}
