/*
 * Gives the app's screens a common frame. onCreate asks the subclass for its layout, colours the
 * status bar, installs the toolbar and turns on the Up button when a parent screen resolves.
 * onPostCreate then reports the primary colour through onToolbarSwatchReady. Each resume posts a
 * delayed ad hook on a handler, and each pause removes it. Up handling and the Up-button check
 * both rely on findParent, which walks getParentClassNamesArray and asks the package manager which
 * names are declared activities.
 */
package com.qualavio.forlifeg.berenk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the subclass supplies its layout, and this class sets up the
 * toolbar, the Up button and the theme colours it reports back through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  // The ad space is filled a moment after the screen shows, so it never holds up the first frame.
  private static final long AD_LOAD_DELAY_MILLIS = 1000L;

  private final Handler handler = new Handler();
  /**
   * One Runnable instance is kept so that onPause can remove exactly what onResume posted, because
   * removeCallbacks matches by identity.
   */
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /**
   * Finds whether one of a screen's parent classes is an activity of this app. The answer is kept
   * per key, since the parent list comes from resources and does not change while the app runs.
   */
  static class ParentChecker {
    private final Map<String, Boolean> reachable = new HashMap<>();

    /**
     * The first call for a key runs findParent and its package-manager lookups. Later calls with
     * that key return the stored answer, even when a different activity is passed.
     */
    boolean isReachable(AndromoActivity activity, String key) {
      Boolean known = reachable.get(key);
      if (known == null) {
        known = activity.findParent() != null;
        reachable.put(key, known);
      }
      return known;
    }
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /**
   * Calls setContentView with the screen's layout.
   */
  protected abstract void setContentView();

  /**
   * A subclass returns false to leave the window's own status bar colour.
   */
  protected boolean getHandleCustomWindowColor() {
    return true;
  }

  /**
   * The empty default makes findParent return null, so there is no Up button, and Up only closes
   * the screen.
   */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /**
   * Runs the package-manager lookups on every call, and nothing is cached.
   */
  protected boolean isParentReachable() {
    return findParent() != null;
  }

  protected boolean isToolbarEnabled() {
    return false;
  }

  /**
   * A detail screen goes Up by closing itself; any other starts its parent.
   */
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Called once the screen is built, with the toolbar's colour and -1 for the theme colour, which
   * tells the subclass to take it from its toolbar theme.
   */
  protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
  }

  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This must run before findViewById(R.id.toolbar) below, or the toolbar would not be found.
    setContentView();
    // Window.setStatusBarColor exists only from Lollipop (API 21), hence the version check.
    if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(ThemeAttrs.resolveColor(this, R.attr.colorPrimaryDark));
    }
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      // A layout without the toolbar id keeps whatever action bar the theme gives.
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && isParentReachable()) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // onPostCreate comes after onCreate and onStart, so the subclass's views exist when the colour
    // hook fires.
    onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A screen left within the delay never reaches onDelayedAdLoad.
    handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
  }

  @Override
  protected void onPause() {
    // Removing the callback before super.onPause keeps the hook from firing on a paused screen.
    handler.removeCallbacks(delayedAdLoad);
    super.onPause();
  }

  protected void setToolbarTitle(int titleResId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleResId);
    } else {
      // Without a support action bar, the activity's own title is set instead.
      setTitle(titleResId);
    }
  }

  /**
   * With tintIcons, the menu's icons take the toolbar theme's text colour so they read on the bar.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
    // Only items already in the menu are tinted, so the menu must be filled before this call.
    if (tintIcons) {
      int themeId = ThemeAttrs.themeResId(this, R.attr.toolbar_theme);
      int color = ThemeAttrs.defaultColor(ThemeAttrs.resolveTheme(this, themeId));
      for (int i = 0; i < menu.size(); i++) {
        Drawable icon = menu.getItem(i).getIcon();
        if (icon != null) {
          // mutate gives this item its own drawable state, so the filter does not reach other
          // users of the same icon; SRC_IN paints the icon's shape in the colour.
          icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // android.R.id.home is the Up button in the action bar.
    if (item.getItemId() == android.R.id.home) {
      String parent = findParent();
      if (!isDetailActivity() && parent != null) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing parent instance forward and closes the
        // screens above it, instead of stacking a new copy.
        startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      }
      // finish runs in every case, so Up on a screen with no resolvable parent simply closes it.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // The first parent class name that this app declares as an activity.
  private String findParent() {
    // Order matters: the first listed name that is a declared activity wins, and getActivityInfo
    // throws NameNotFoundException for any other.
    for (String name : getParentClassNamesArray()) {
      try {
        getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
        return name;
      } catch (PackageManager.NameNotFoundException e) {
        // Not a screen of this app: try the next one.
      }
    }
    return null;
  }
}
