/*
 * Resolves colours and style references from themes through obtainStyledAttributes on a
 * one-element attribute array. Each read takes index 0 and recycles the TypedArray before
 * returning. A caller can get a style with themeResId, lay it over the screen's theme with
 * resolveTheme, then read the accent and off-state colours from the result.
 */
package com.qualavio.forlifeg.berenk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and theme references from a screen's theme.
 */
final class ThemeAttrs {

  private ThemeAttrs() {
  }

  /**
   * The style a theme attribute refers to, such as the toolbar theme, or 0 when it names none.
   */
  static int themeResId(Context context, int attr) {
    // The array holds just the one attribute, so index 0 is its value; the recycle returns the
    // TypedArray to the framework pool.
    TypedArray a = context.obtainStyledAttributes(new int[]{attr});
    int resId = a.getResourceId(0, 0);
    a.recycle();
    return resId;
  }

  /**
   * The screen's theme with the given style laid over it.
   */
  static Resources.Theme resolveTheme(Context context, int themeResId) {
    Resources.Theme theme = context.getResources().newTheme();
    // Copying first leaves the context's own theme unchanged; applyStyle with force true then lets
    // the style's values replace those already set.
    theme.setTo(context.getTheme());
    theme.applyStyle(themeResId, true);
    return theme;
  }

  /**
   * The theme's accent colour: controls and labels that are on take it.
   */
  static int defaultColor(Resources.Theme theme) {
    return color(theme, R.attr.colorAccent, Color.WHITE);
  }

  /**
   * The theme's secondary text colour, for controls that are off; the accent at half strength
   * when the theme has none.
   */
  static int tintFor(Resources.Theme theme, int accentColor) {
    // The mask keeps only the accent's RGB and ORs in alpha 0x80: accent 0xFF2196F3 gives
    // 0x802196F3.
    return color(theme, android.R.attr.textColorSecondary, (accentColor & 0x00FFFFFF) | 0x80000000);
  }

  static int resolveColor(Context context, int attr) {
    // Black is used when the context's theme does not define the attribute.
    return color(context.getTheme(), attr, Color.BLACK);
  }

  private static int color(Resources.Theme theme, int attr, int fallback) {
    TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
    int color = a.getColor(0, fallback);
    a.recycle();
    return color;
  }
}
