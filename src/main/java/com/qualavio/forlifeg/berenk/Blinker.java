/*
 * Repeats a task at a fixed interval on the thread whose Looper the Handler was created on:
 * start() runs it at once, then each run schedules the next one half a second later until stop()
 * removes the pending one.
 */
package com.qualavio.forlifeg.berenk;

import android.os.Handler;

/**
 * Runs its runnable on the main thread every half second from start() until stop().
 */
public class Blinker {

  private static final long INTERVAL_MILLIS = 500L;

  private final Handler handler = new Handler();
  private final Runnable runnable;
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      runnable.run();
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  Blinker(Runnable runnable) {
    this.runnable = runnable;
  }

  // A second start restarts the cycle instead of running two.
  void start() {
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  void stop() {
    handler.removeCallbacks(tick);
  }
}
