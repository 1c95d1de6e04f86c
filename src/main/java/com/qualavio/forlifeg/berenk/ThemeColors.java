/*
 * Looks up the resource behind the theme's colorPrimary and turns a resource id back into its
 * entry name.
 */
package com.qualavio.forlifeg.berenk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * The theme's primary colour as a resource, and the name it is declared under.
 */
final class ThemeColors {

  private ThemeColors() {
  }

  static int defaultColorId(Context context) {
    TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
    int resId = a.getResourceId(0, 0);
    a.recycle();
    return resId;
  }

  static String colorName(Context context, int colorId) {
    try {
      return context.getResources().getResourceEntryName(colorId);
    } catch (Resources.NotFoundException e) {
      // An id that names no resource yields "" instead of throwing.
      return "";
    }
  }
}
