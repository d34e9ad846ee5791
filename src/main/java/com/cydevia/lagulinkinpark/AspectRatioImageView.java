/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio, using attributes read
 * once in the constructor. onMeasure starts from the measure-spec sizes minus padding. It can cap
 * that space by a fraction of a chosen ancestor's size. It then derives one or both dimensions
 * from the drawable and passes them to ImageView as exact specs. With no drawable, or with a
 * non-positive intrinsic size, it falls back to the default measuring.
 */
package com.cydevia.lagulinkinpark;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;

	/**
	 * Fractions of the ratio parent's size, defaulting to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Stays -1 when the ratioParent attribute is absent, which skips the ancestor lookup.
	 */
	private final int ratioParentId;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray tArray
			= context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjustRatio is a bit set: 1 derives height from width, 2 derives width from height, and
		// 3 fits both inside the space.
		useWidthRatio = (tArray.getInt(R.styleable.AspectRatioImageView_adjustRatio, 0) & 1) == 1;
		useHeightRatio = (tArray.getInt(R.styleable.AspectRatioImageView_adjustRatio, 0) & 2) == 2;

		ratioParentId = tArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);

		widthRatio = tArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = tArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// TypedArray must be recycled after use; every value is already copied into final fields.
		tArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Each branch below overwrites only the dimension it derives; the other keeps its incoming
		// spec.
		int actualWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int actualHeightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Setting width and height to maximum size possible, calculating ratio will be done later.
		double widthSize = (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
		double heightSize = (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);

		if (ratioParentId != -1)
		{
			// When both ratios are 1, the ancestor cap is skipped even if ratioParent is set.
			if (widthRatio != 1.0 || heightRatio != 1.0)
			{
				ViewParent ratioParent = getParent();
				// Climbs the parent chain and stops at the first view whose id matches, or at the
				// root.
				while (ratioParent != null)
				{
					View aView = (View) ratioParent;
					if (aView.getId() == ratioParentId)
					{
						ViewGroup.LayoutParams parentParams = aView.getLayoutParams();
						if (parentParams != null)
						{
							// A fixed pixel size is preferred, while MATCH_PARENT and WRAP_CONTENT
							// are negative, so the ancestor's last measured size is used for
							// those.
							double parentWidth = (parentParams.width > 0) ?
													parentParams.width :
													aView.getMeasuredWidth();

							double parentHeight = (parentParams.height > 0) ?
													parentParams.height :
													aView.getMeasuredHeight();

							// Example: ancestor width 400, widthRatio 0.5 and horizontal padding
							// 20 give 180.
							parentWidth = (parentWidth * widthRatio) - horizontalPadding;
							parentHeight = (parentHeight * heightRatio) - verticalPadding;

							// The cap can only shrink the space, and it is ignored when the scaled
							// value is not positive.
							if (parentWidth > 0 && widthSize > parentWidth) {
								widthSize = parentWidth;
							}
							if (parentHeight > 0 && heightSize > parentHeight) {
								heightSize = parentHeight;
							}
						}
						break;
					}
					ratioParent = aView.getParent();
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		double drawableWidth;
		double drawableHeight;

		if (useWidthRatio && useHeightRatio)
		{
			drawableWidth = drawable.getIntrinsicWidth();
			drawableHeight = drawable.getIntrinsicHeight();

			if (drawableWidth <= 0.0 || drawableHeight <= 0.0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// Example: 300x300 space with a 600x400 drawable gives ratios 0.5 and 0.75; the
			// smaller one, 0.5, yields 300x200 plus padding.
			double maxWidthRatio = Math.abs((1.0 * widthSize) / drawableWidth);
			double maxHeightRatio = Math.abs((1.0 * heightSize) / drawableHeight);

			double ratio = Math.min(maxWidthRatio, maxHeightRatio);

			drawableWidth = (drawableWidth * ratio);
			drawableHeight = (drawableHeight * ratio);

			// Adding 0.5 before the int cast rounds to the nearest pixel.
			actualWidthSize = (int) (0.5 + drawableWidth) + horizontalPadding;
			actualHeightSize = (int) (0.5 + drawableHeight) + verticalPadding;

			super.onMeasure(
				MeasureSpec.makeMeasureSpec(actualWidthSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(actualHeightSize, MeasureSpec.EXACTLY));
		}
		else if (useWidthRatio)
		{
			drawableWidth = drawable.getIntrinsicWidth();
			if (drawableWidth <= 0.0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			drawableHeight = drawable.getIntrinsicHeight();
			// Example: width 300 with a 200x100 drawable gives height 150 plus vertical padding.
			actualHeightSize = (int) (0.5 + ((widthSize * drawableHeight) / drawableWidth)) + verticalPadding;
			super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(actualHeightSize, MeasureSpec.EXACTLY));
		}
		else if (useHeightRatio)
		{
			drawableHeight = drawable.getIntrinsicHeight();
			if (drawableHeight <= 0.0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			drawableWidth = drawable.getIntrinsicWidth();
			// Example: height 150 with a 200x100 drawable gives width 300 plus horizontal padding;
			// the height spec is passed unchanged.
			actualWidthSize = (int) (0.5 + ((heightSize * drawableWidth) / drawableHeight)) + horizontalPadding;
			super.onMeasure(
				MeasureSpec.makeMeasureSpec(actualWidthSize, MeasureSpec.EXACTLY),
				heightMeasureSpec);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
