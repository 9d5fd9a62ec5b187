/*
 * Sizes an ImageView so its drawable keeps its aspect ratio. The constructor reads a fit mode, an
 * optional ancestor view id and two ratio multipliers from XML attributes, and onMeasure uses
 * them. It first takes the space offered minus padding, and can cap that space by the ancestor's
 * size times the ratios. It then scales the drawable's intrinsic size to fill the allowed width,
 * height or both, and hands ImageView exact specs.
 */
package com.calrero.lgudjtrbru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		//bit 1: fit width, bit 2: fit height
		int fitMode = attributes.getInt(R.styleable.AspectRatioImageView_fit, 0);
		// fit is a bit mask: 1 fits width, 2 fits height and 3 fits both, while 0 (the default)
		// leaves ImageView's own measuring in place.
		fitWidth = (fitMode & 1) == 1;
		fitHeight = (fitMode & 2) == 2;

		targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		// Ratios default to 1, and with both at 1 the ancestor cap in onMeasure is skipped even
		// when a target id is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		attributes.recycle();
	}

	@Override protected void onMeasure(final int wms, final int hms) {
		final int wpadding = getPaddingLeft() + getPaddingRight();
		final int hpadding = getPaddingTop() + getPaddingBottom();
		// Only the size part of each spec is used, whatever its mode.
		double maxWidth = MeasureSpec.getSize(wms) - wpadding;
		double maxHeight = MeasureSpec.getSize(hms) - hpadding;

		//limit the available size by the target view's size
		//	with the width/height ratio modifiers applied to it
		if ((targetViewId != View.NO_ID) && !((widthRatio == 1) && (heightRatio == 1))) {
			//find target view among the ancestors
			ViewParent p = getParent();
			// Walks up until an ancestor's id matches or the chain reaches a parent that is not a
			// View; the first match wins.
			while (p instanceof View) {
				final View view = (View)p;

				if (view.getId() == targetViewId) {
					final ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						final int w = view.getMeasuredWidth();
						final int h = view.getMeasuredHeight();
						final int lpw = lp.width;
						final int lph = lp.height;

						// A positive layout width is a fixed size and is preferred over the
						// measured one, while MATCH_PARENT and WRAP_CONTENT are negative and fall
						// back to the last measured size; for example a width of 400 with
						// widthRatio 0.5 and 20 padding gives 180.
						final double targetWidth = (((lpw > 0) ? lpw : w) * widthRatio) - wpadding;
						final double targetHeight = (((lph > 0) ? lph : h) * heightRatio) - hpadding;

						// Non-positive targets are ignored, and the cap can only shrink the space,
						// never grow it.
						if ((targetWidth > 0) && (maxWidth > targetWidth))
							maxWidth = targetWidth;
						if ((targetHeight > 0) && (maxHeight > targetHeight))
							maxHeight = targetHeight;
					}
					break;
				}

				p = view.getParent();
			}
		}

		Drawable d;
		if (fitWidth || fitHeight) {
			d = getDrawable();
			if (d != null) {
				if (fitWidth && fitHeight) {
					double srcWidth = d.getIntrinsicWidth();
					double srcHeight = d.getIntrinsicHeight();
					// A drawable with no intrinsic size reports -1 and cannot give a ratio, so
					// plain ImageView measuring is used.
					if ((srcWidth <= 0) || (srcHeight <= 0)) {
						super.onMeasure(wms, hms);
						return;
					}

					// The smaller scale keeps the image inside both limits: a 100x50 drawable in
					// 300x400 gives min(3, 8) = 3, so 300x150 before padding is added back.
					double ratio = Math.min(Math.abs(maxWidth / srcWidth), Math.abs(maxHeight / srcHeight));

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(srcWidth * ratio + 0.5) + wpadding,
						MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(srcHeight * ratio + 0.5) + hpadding, MeasureSpec.EXACTLY));
					return;
				} else if (fitWidth) {
					double srcWidth = d.getIntrinsicWidth();
					if (srcWidth <= 0) {
						super.onMeasure(wms, hms);
						return;
					}

					double srcHeight = d.getIntrinsicHeight();
					// Height follows the available width: 300 wide with a 200x100 drawable gives
					// 300*100/200 = 150, and adding 0.5 before the int cast rounds to nearest.
					super.onMeasure(wms, MeasureSpec.makeMeasureSpec((int)(maxWidth * srcHeight / srcWidth + 0.5) + hpadding,
						MeasureSpec.EXACTLY));
					return;
				} else if (fitHeight) {
					double srcHeight = d.getIntrinsicHeight();
					if (srcHeight <= 0) {
						super.onMeasure(wms, hms);
						return;
					}

					double srcWidth = d.getIntrinsicWidth();
					// Mirror of the width case: width follows the available height, and the
					// incoming width spec is ignored.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeight * srcWidth / srcHeight + 0.5) + wpadding,
						MeasureSpec.EXACTLY), hms);
					return;
				}
			}
		}

		super.onMeasure(wms, hms);
	}
}
