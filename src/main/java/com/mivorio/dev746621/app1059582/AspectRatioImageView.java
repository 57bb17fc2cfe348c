/*
 * Sizes the image so its content box keeps the drawable's aspect ratio, optionally first capping
 * the space to a fraction of a chosen ancestor's size. The constructor reads the XML attributes
 * once into final fields. onMeasure then takes the spec sizes minus padding, applies the ancestor
 * cap, and passes EXACTLY specs for the adjusted sides to ImageView's own measuring.
 */
package com.mivorio.dev746621.app1059582;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bits of the adjust attribute. When neither bit is set, onMeasure always defers to the parent
	 * measure.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetViewId;
	/**
	 * Fractions of the target ancestor's size. The cap is skipped when both are 1.0, even if a
	 * target id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust is a bit set: 1 turns on width adjustment, 2 turns on height adjustment, and
		// 3 turns on both.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// By default there is no target ancestor, which skips the ancestor cap.
		this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Padding is removed here and added back into each EXACTLY spec, so the ratio applies to
		// the content area only.
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		double resizedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double resizedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Limit the available size to a fraction of the target ancestor view's size.
		if(targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Only the nearest ancestor with the target id is used. The walk ends at the first parent that is not a View.
			ViewParent p = this.getParent();
			while(p instanceof View) {
				final View v = (View)p;
				if(v.getId() == targetViewId) {
					final ViewGroup.LayoutParams lp = v.getLayoutParams();
					if(lp != null) {
						double w, h; 
						// A positive layout size is a fixed pixel value. Match-parent and
						// wrap-content are negative, so the ancestor's last measured size is used
						// instead.
						if(lp.width > 0) {
							w = lp.width;
						} else {
							w = v.getMeasuredWidth();
						}
						w *= widthRatio;
						w -= horizontalPadding;
						if(lp.height > 0) {
							h = lp.height;
						} else {
							h = v.getMeasuredHeight();
						}
						h *= heightRatio;
						h -= verticalPadding;

						// The cap only shrinks. For example, an ancestor 1000 wide with widthRatio
						// 0.5 and padding 20 gives w = 480, so an available 600 becomes 480, while
						// an available 300 stays.
						if(w > 0 && resizedWidth > w) {
							resizedWidth = w;
						}
						if(h > 0 && resizedHeight > h) {
							resizedHeight = h;
						}
					}
					break;
				}

				p = v.getParent();
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if(adjustWidth && adjustHeight) {
				final double originalWidth = d.getIntrinsicWidth();
				final double originalHeight = d.getIntrinsicHeight();
	
				if(originalWidth > 0 && originalHeight > 0) {
					// abs keeps the scale positive when the padding exceeds the spec size. The
					// smaller scale fits both sides: 300x400 available with a 100x50 drawable
					// gives scales 3 and 8, so it uses 3, which gives 300x150.
					double widthScale = Math.abs(resizedWidth / originalWidth);
					double heightScale = Math.abs(resizedHeight / originalHeight);
					final double ratio = Math.min(widthScale, heightScale);
					widthScale = ratio;
					heightScale = ratio;
	
					resizedWidth = (originalWidth * widthScale);
					resizedHeight = (originalHeight * heightScale);		
				
					// Adding .5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(resizedWidth+.5) + horizontalPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(resizedHeight+.5) + verticalPadding, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustWidth) {
				final double originalWidth = d.getIntrinsicWidth();
				if(originalWidth > 0) {
					final double originalHeight = d.getIntrinsicHeight();
					// The available width sets the height: 200 wide with a 100x50 drawable gives
					// 200*50/100 + 0.5 = 100.5, cast to 100, plus vertical padding. The width spec
					// passes through unchanged.
					resizedWidth = (resizedWidth * originalHeight / originalWidth) + 0.5;
	
					super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)resizedWidth + verticalPadding, MeasureSpec.EXACTLY) );
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustHeight) {
				final double originalHeight = d.getIntrinsicHeight();
				if(originalHeight > 0) {
					final double originalWidth = d.getIntrinsicWidth();
					// Mirror of the width case: the available height times intrinsic width over
					// intrinsic height becomes the exact width.
					resizedHeight = (resizedHeight * originalWidth / originalHeight) + 0.5;
	
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)resizedHeight + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec );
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
