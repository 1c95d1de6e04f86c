/*
 * Base for lookups whose doInBackground returns the callback for the main thread. The final
 * onPostExecute just runs it, so a subclass must never return null.
 */
package com.qualavio.forlifeg.berenk;

import android.os.AsyncTask;

/**
 * A track-info lookup the screen can cancel. The background work returns the callback to run on
 * the main thread, so a cancelled lookup, which never reaches onPostExecute, reports nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Runnable> {

  @Override
  protected final void onPostExecute(Runnable callback) {
    callback.run();
  }
}
