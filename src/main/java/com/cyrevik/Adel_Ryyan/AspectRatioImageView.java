package com.cyrevik.Adel_Ryyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can keep the aspect ratio of its drawable, matching its
 * width, its height or both. The available bounds can additionally be limited
 * by a ratio of the size of an ancestor view given by its id.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double heightRatio;
	private final double widthRatio;
	private final int relativeToViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// bit 1 matches the width, bit 2 matches the height
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x1) == 1;
		// The mask keeps bit 2 in place, so the result is compared with 2, not 1. Both flags may
		// be set at once.
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 2;

		// Id of the ancestor view whose size limits this view's bounds
		relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToViewId, NO_ID);

		// The width/height ratio allows using the image ratio
		// coupled with the relative size of another view as a
		// basis for this view bounds.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		// Both ratios default to 1. While both stay 1, the ancestor lookup below is skipped even
		// if an id is given.
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int w;
		int h;

		final int fw = getPaddingLeft() + getPaddingRight();
		final int fh = getPaddingTop() + getPaddingBottom();

		// this is the bounding box for the image view
		double childWidth = widthSize - fw;
		double childHeight = heightSize - fh;

		// The bounds are limited only when an id is set and at least one ratio differs from 1.
		if ((relativeToViewId != NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
			// now go up the containing view hierarchy, until we find the view to
			// be measured first using relative id
			ViewParent ancestor = this.getParent();
			while (ancestor != null) {
				// The walk ends at the first parent that is not a View. If no ancestor has the id,
				// the bounds stay unchanged.
				if (!(ancestor instanceof View)) {
					break;
				} else {
					View ancestorView = (View) ancestor;

					if (ancestorView.getId() == relativeToViewId) {
						ViewGroup.LayoutParams lp = ancestorView.getLayoutParams();

						if (lp == null) {
							break;
						}

						// we have the view, compute the ratio-ed bounds
						double tw = (lp.width > 0) ? lp.width : ancestorView.getMeasuredWidth();
						tw *= widthRatio;
						tw -= fw;

						double th;
						if (lp.height > 0) {
							th = lp.height * heightRatio;
						} else {
							th = ancestorView.getMeasuredHeight() * heightRatio;
						}
						th -= fh;

						// A limit of zero or less after removing padding is ignored. A limit only
						// ever shrinks the box and never grows it.
						if ((tw > 0) && (childWidth > tw)) {
							childWidth = tw;
						}
						if ((th > 0) && (childHeight > th)) {
							childHeight = th;
						}
						break;
					}
					ancestor = ancestorView.getParent();
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (matchWidth && matchHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1 here, so they get the plain
				// measure.
				if ((iw > 0) && (ih > 0)) {
					// The image is scaled to fit both axes. For example, a 200x100 drawable in a
					// 300x300 box gives scales 1.5 and 3; the smaller, 1.5, yields 300x150 plus
					// padding.
					double xscale = Math.abs(childWidth / iw);
					double yscale = Math.abs(childHeight / ih);

					double scale = Math.min(xscale, yscale);

					// represent the overall measurements
					w = (int) ((iw * scale) + 0.5) + fw;
					h = (int) ((ih * scale) + 0.5) + fh;

					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec
							.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double iw = d.getIntrinsicWidth();

				if (iw > 0) {
					double ih = d.getIntrinsicHeight();

					// make a measurement matching the intrinsic aspect ratio
					h = (int) ((childWidth * ih / iw) + 0.5) + fh;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double ih = d.getIntrinsicHeight();

				if (ih > 0) {
					double iw = d.getIntrinsicWidth();
					w = (int) ((childHeight * iw / ih) + 0.5) + fw;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
