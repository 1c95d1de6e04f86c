/*
 * A LinearLayout that reads an animation duration from its XML attributes (300 if unset) and loads
 * a fade animation. Its visibility survives state save and restore through a custom SavedState
 * parcel. hideListener sets the panel to GONE once an animation it listens to finishes.
 */
package com.qualavio.forlifeg.berenk;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

  private int duration = 300;
  private boolean isHidden = false;
  private Animation fadeAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
    // The default of 300 applies when animationDuration is not set.
    duration = arr.getInt(R.styleable.SlidingPanel_animationDuration, 300);
    arr.recycle();

    fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  /**
   * Parcels the visibility after the superclass state. The constructor that reads a Parcel must
   * consume fields in the same order writeToParcel writes them.
   */
  static class SavedState extends View.BaseSavedState {
    int visibilityState;

    SavedState(Parcelable superState) {
      super(superState);
    }

    private SavedState(Parcel in) {
      super(in);
      visibilityState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(visibilityState);
    }

    /**
     * The platform needs this static CREATOR to rebuild SavedState from a Parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    SavedState state = new SavedState(super.onSaveInstanceState());
    // Stores the raw View visibility constant (VISIBLE, INVISIBLE or GONE) so restore can apply it
    // directly.
    state.visibilityState = getVisibility();
    return state;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // The cast expects the object produced by onSaveInstanceState; any other Parcelable throws
    // ClassCastException.
    SavedState saved = (SavedState) state;
    super.onRestoreInstanceState(saved.getSuperState());
    setVisibility(saved.visibilityState);
  }

  /**
   * GONE, not INVISIBLE, so the hidden panel also gives up its layout space. The start and repeat
   * callbacks do nothing.
   */
  Animation.AnimationListener hideListener = new Animation.AnimationListener() {
    @Override
    public final void onAnimationEnd(Animation animation) {
      setVisibility(View.GONE);
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
  };
}
