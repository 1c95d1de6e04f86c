/*
 * Plays the part of the Android system around a Robolectric test: it keeps one ServiceController
 * per service class, delivers the intents the app passes to startService, and binds AudioService
 * once in the constructor so every bindService call in the app reaches that instance. After
 * acting, tests call settle or await. Both repeat step, which first hands each queued intent to a
 * service (creating, reusing or recreating it) and then runs the main looper. The running and
 * lastStartIds maps and the startId counter are shared across all these calls. The constructor
 * sets global Robolectric state for storage and media, so build the host before any service intent
 * is sent.
 */
package com.qualavio.forlifeg.berenk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

/**
 * Does for a test what Android does and Robolectric leaves to the test: it runs the services the
 * app starts, binds AudioService, and tells the simulated media player how long each track is.
 */
final class AndroidHost {

  /**
   * The media info provider reports this length for every data source.
   */
  static final int TRACK_MILLIS = 2000;

  final Application app = RuntimeEnvironment.getApplication();
  final AudioService audioService;
  /**
   * Live controllers by service class; AudioService is put here once and runStartedServices never
   * destroys it.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * The start id last given to each class, compared with the id the service passed to stopSelf.
   */
  private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
  /**
   * One counter for all services, so every startCommand gets a distinct id; the first is 1, and 0
   * is never handed out.
   */
  private int startId;

  AndroidHost() {
    // A device's shared storage is mounted; Robolectric starts with none.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every source reports 2000 ms and a preparation delay of 0.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    // AudioService is created before any intent so the bind below has a binder to hand out.
    ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
    running.put(AudioService.class, controller);
    audioService = controller.get();
    // The binder from onBind is registered for AudioService's component, so bindService from the
    // app connects to this same instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
  }

  /**
   * Returns the instance held for a class, or null before its first intent; a service that stopped
   * itself is still returned until another intent replaces it.
   */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> controller = running.get(type);
    return controller != null ? (T) controller.get() : null;
  }

  /**
   * Delivers started services' intents and the main thread's work until nothing has happened for
   * half a second, which lets the services' worker threads finish too.
   */
  void settle() {
    // 25 quiet rounds, each sleeping at least 20 ms, make the half second; any busy round starts
    // the count again.
    for (int quiet = 0; quiet < 25; ) {
      quiet = step() ? 0 : quiet + 1;
    }
  }

  /**
   * Like settle, until the condition holds; fails after ten seconds.
   */
  void await(BooleanSupplier condition) {
    // Wall-clock deadline; a quiet step sleeps 20 ms, so the wait does not spin.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for the app");
      }
      step();
    }
  }

  /**
   * True when an intent was delivered or the main looper had queued work; only a quiet round
   * sleeps, which gives worker threads time.
   */
  private boolean step() {
    boolean busy = runStartedServices();
    // Checked before idle(), which empties the queue.
    busy |= !shadowOf(Looper.getMainLooper()).isIdle();
    shadowOf(Looper.getMainLooper()).idle();
    if (!busy) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    return busy;
  }

  @SuppressWarnings("unchecked")
  private boolean runStartedServices() {
    boolean any = false;
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      any = true;
      try {
        // Intents must name their component explicitly, because the class is loaded from
        // getComponent().
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = running.get(type);
        // A service that stopped itself after its last intent is destroyed, and the next intent
        // creates it anew.
        if (controller != null && type != AudioService.class && stoppedAfterLastIntent(type, controller.get())) {
          controller.destroy();
          controller = null;
        }
        if (controller == null) {
          controller = Robolectric.buildService(type, intent).create();
          running.put(type, controller);
        }
        // For example, the third intent sent to any service gets id 3, and 3 becomes that class's
        // last id.
        lastStartIds.put(type, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
    return any;
  }

  private boolean stoppedAfterLastIntent(Class<?> type, Service service) {
    ShadowService shadow = shadowOf(service);
    // stopSelf() without an id records 0 and always counts. If a service got ids 2 then 5,
    // stopSelf(2) does not count as stopped, but stopSelf(5) does, and the next intent then
    // destroys and recreates the service.
    return shadow.isStoppedBySelf()
        && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(type));
  }
}
