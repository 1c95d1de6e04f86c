package com.qualavio.forlifeg.berenk;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's wrapper: no ad service is built into this app, so it shows no
 * ad. The ad space is hidden, and the screen runs as it would with an ad that failed to load.
 */
final class AdHelper {

  private AdHelper() {
  }

  static void showAd(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.setVisibility(View.GONE);
    }
  }

  static void refresh() {
  }
}
