/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, based on the attributes read once
 * in the constructor. onMeasure first removes padding from the offered size. It can then shrink
 * that size to a fraction of a named ancestor's size. Depending on which aspectAdjust bits are
 * set, it derives one side from the other or fits both sides, and passes exact specs to
 * ImageView.onMeasure.
 */
package com.qualavio.forlifeg.berenk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set only from XML attributes in the constructor. The ratios scale the ancestor named by
	 * parentViewId, not the drawable.
	 */
	private final double heightRatio;
	private final double widthRatio;
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 0x1 of aspectAdjust derives height from width and bit 0x2 derives width from height.
		// With both bits set, the drawable is fitted inside the available box.
		heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x0001) == 0x0001);
		widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x0002) == 0x0002);
		// -1 means no ancestor is named, so the ancestor limit below is skipped.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		// Both ratios default to 1. When both are 1, the ancestor search is skipped even if an
		// ancestor is named.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// ww and hh are the content box, without padding. Every derived size adds the padding back
		// at the end.
		double ww = widthSize - (double) padding;
		double hh = heightSize - (double) vPadding;

		// Limit the available size to a fraction of the given ancestor's size
		if (parentViewId != -1) {
			if ((widthRatio != 1) || (heightRatio != 1)) {
				View pv = (View) getParent();
				while (pv != null) {
					if (pv.getId() == parentViewId) {
						ViewGroup.LayoutParams layoutParams = pv.getLayoutParams();
						if (layoutParams != null) {
							// An explicit positive layout size wins over the measured size. A
							// measured size can still be 0 before the ancestor is measured, and
							// the pww > 0 test below then ignores it.
							int pw = (layoutParams.width > 0) ? layoutParams.width : pv.getMeasuredWidth();
							int ph = (layoutParams.height > 0) ? layoutParams.height : pv.getMeasuredHeight();
							// Example: ancestor width 1000, widthRatio 0.5 and padding 20 give pww
							// 480. ww is only lowered to 480, never raised.
							double pww = pw * widthRatio - padding;
							double phh = ph * heightRatio - vPadding;
							if ((pww > 0) && (ww > pww)) {
								ww = pww;
							}
							if ((phh > 0) && (hh > phh)) {
								hh = phh;
							}
						}
						break;
					}
					pv = (View) pv.getParent();
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if ((iw > 0) && (ih > 0)) {
					// Example: a 400x300 box with a 200x100 drawable gives scales 2 and 3. The
					// smaller one, 2, wins, so the size is 400x200 plus padding.
					double iScale = Math.min(Math.abs(ww / iw), Math.abs(hh / ih));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int width = (int) ((iw * iScale) + 0.5) + padding;
					int height = (int) ((ih * iScale) + 0.5) + vPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
			if (heightFromWidth) {
				// Example: width 300 with a 200x100 drawable gives height 150, then vertical
				// padding is added. The width spec is passed through unchanged.
				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					int height = (int) ((ww * d.getIntrinsicHeight() / iw) + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
			if (widthFromHeight) {
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					int width = (int) ((hh * d.getIntrinsicWidth() / ih) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + padding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}
		}
		// Reached when there is no drawable or neither aspectAdjust bit is set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
