/*
 * Draws divider lines between list items, but only before items that opt in, and adds extra
 * spacing around the first content item and the last item. The divider drawable comes from the
 * theme's listDivider attribute. getItemOffsets reserves each gap and onDraw paints the divider
 * into the part of that gap next to the item. Both methods use shouldDrawDivider to decide per
 * view, so they stay in step. With headerPresent set, position 0 is treated as a header and the
 * first content item is position 1.
 */
package com.qualavio.forlifeg.berenk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;
	private int orientation;
	private boolean headerPresent;
	private boolean selectedByDefault;
	private int basePadding;
	private int spacing;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// Reads only the theme's listDivider drawable and recycles the TypedArray at once. The
		// orientation is checked afterwards and throws for any value other than the two
		// LinearLayoutManager constants.
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		headerPresent = true;
		basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		spacing = basePadding;
	}

	/**
	 * A view holder that implements Selectable decides for itself. Any other holder falls back to
	 * selectedByDefault.
	 */
	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
		if (viewHolder instanceof Selectable) {
			return ((Selectable)viewHolder).isSelectable();
		}
		return selectedByDefault;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);

		int itemCount = parent.getAdapter().getItemCount();
		int headerSpacing = 0;
		int footerSpacing = 0;
		// The else-if gives an item only one extra spacing. If the first content item is also the
		// last (for example itemCount 2 with a header), it gets header spacing and no footer
		// spacing.
		if (position == (headerPresent ? 1 : 0)) {
			headerSpacing = spacing;
		} else if (position == itemCount - 1) {
			footerSpacing = spacing;
		}

		// Position 0 never gets a divider. Example with basePadding 16, spacing 16 and a divider 2
		// high, vertical, header present: position 1 gets top 2+16+16=34 and bottom 0; the last of
		// 6 items (position 5) gets top 2+0+16=18 and bottom 16.
		if (position > 0 && shouldDrawDivider(view, parent)) {
			int leadingSpacing = headerSpacing + basePadding;
			if (orientation == RecyclerView.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight() + leadingSpacing, 0, footerSpacing);
			} else { // HORIZONTAL
				outRect.set(divider.getIntrinsicWidth() + leadingSpacing, 0, footerSpacing, 0);
			}
		} else {
			if (orientation == RecyclerView.VERTICAL) {
				outRect.set(0, headerSpacing, 0, footerSpacing);
			} else { // HORIZONTAL
				outRect.set(headerSpacing, 0, footerSpacing, 0);
			}
		}

	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

		if (orientation == RecyclerView.VERTICAL) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			// The loop starts at child index 1, which skips the first attached child rather than
			// adapter position 0.
			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

					// Adding the rounded translation keeps the divider attached to the child while
					// it is animated. Subtracting the margin places the divider just outside the
					// child.
					int translation = (int)(0.5f + child.getTranslationY());
					final int bottom = child.getTop() - params.topMargin + translation;
					int top = bottom - dividerHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else {

			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();
			for (int i = 1; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
					int translation = (int)(0.5f + child.getTranslationX());
					final int right = child.getLeft() - params.leftMargin + translation;
					int left = right - dividerWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}

	/**
	 * Implemented by view holders that want to control whether a divider appears before them.
	 */
	public interface Selectable {
		boolean isSelectable();
	}


}
