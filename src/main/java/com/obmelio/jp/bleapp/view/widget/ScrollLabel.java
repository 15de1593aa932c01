/*
 * Single-line label that renders its text once into an offscreen bitmap. The bitmap is aligned by
 * gravity when it is narrower than the view, and scrolled as a marquee otherwise. When scrolling
 * applies, resetScroll queues scrollRunnable after a 5 s pause. The runnable animates scrollOffset
 * from 0 to the text width plus 32 dp at 50 dp per second, and the animation's end queues the next
 * pause and pass. Changes to text, colour, size, width or visibility rebuild or restart this
 * cycle. release clears the handler, after which the scrolling methods return at once.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.obmelio.jp.onkyodapcontroller.R;

public class ScrollLabel extends View
{
	private int gravity;
	private String text;

	/**
	 * Pixel size of the bitmap, zero when there is no text; textWidth decides between aligning and
	 * scrolling.
	 */
	private int textWidth;
	private int textHeight;

	/**
	 * Last laid-out width, so onLayout restarts scrolling only when the width actually changes.
	 */
	private int lastWidth;

	/**
	 * Horizontal shift in px; onDraw places the bitmap at -scrollOffset while scrolling.
	 */
	private float scrollOffset;

	/**
	 * Set to null by release; scrollRunnable, resetScroll and scheduleScroll check this before
	 * touching it.
	 */
	private Handler handler = new Handler();
	private ValueAnimator animator;

	private TextPaint textPaint;

	private Bitmap buffer;

	private Runnable scrollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (handler == null) return;
			// E.g. at density 2, a 400 px text gives 400 + 64 = 464 px, and 464 * 1000 / 100 =
			// 4640 ms. The text then leaves fully to the left at 50 dp per second.
			int distance = textWidth + (int)dpToPx(32);
			int duration = (int)(distance * 1000 / dpToPx(50));
			// Detaching the old animator's listeners keeps its end callback from starting a second
			// cycle.
			if (animator != null) {
				animator.removeAllUpdateListeners();
				animator.removeAllListeners();
			}
			animator = new ValueAnimator();
			animator.setInterpolator(new LinearInterpolator());
			animator.setDuration(duration);
			animator.setIntValues(0, distance);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					scrollOffset = (Integer)(animation.getAnimatedValue());
					postInvalidate();
				}
			});
			animator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationCancel(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Clearing the field first means resetScroll finds no running animation.
					// scheduleScroll then snaps the text back to its start for another 5 s pause.
					animator = null;
					scheduleScroll();
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}

				@Override
				public void onAnimationStart(Animator animation)
				{
				}
			});
			animator.start();
		}
	};

	public ScrollLabel(Context context)
	{
		super(context);
		init(context, null);
	}

	public ScrollLabel(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
		init(context, attrs);
	}

	public ScrollLabel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private float dpToPx(float value)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
	}

	private float pxToSp(float value)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (value / metrics.scaledDensity);
	}

	private float spToPx(float value)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics);
	}

	private void init(Context context, AttributeSet attrs)
	{
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollLabel);
			// The size attribute is read as a dimension in px, with a 16 sp default.
			textPaint.setTextSize(a.getDimension(R.styleable.ScrollLabel_textSize, spToPx(16)));
			textPaint.setColor(a.getColor(R.styleable.ScrollLabel_textColor, Color.BLACK));

			gravity = a.getInt(R.styleable.ScrollLabel_android_gravity, Gravity.LEFT | Gravity.TOP);
			text = a.getString(R.styleable.ScrollLabel_text);
			a.recycle();
		} else {
			textPaint.setTextSize(spToPx(16));
		}
		rebuildBitmap(true);
	}

	private void rebuildBitmap(boolean createNew)
	{
		// With no text, the bitmap is dropped so onDraw draws nothing, and invalidate is called
		// only if something was shown before.
		if (text == null || text.length() == 0) {
			if (buffer != null) {
				buffer = null;
				textWidth = 0;
				textHeight = 0;
				invalidate();
			}
			return;
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		Paint.FontMetrics fm = textPaint.getFontMetrics();

		// A colour change keeps the measured size, so the existing bitmap is drawn over instead of
		// allocated anew.
		if (createNew || buffer == null) {
			int width = (int)Math.ceil(textPaint.measureText(text));
			// The height runs from the font's top to its bottom so no glyph is clipped; the
			// baseline is drawn as far below the bitmap's edge as the font's top rises above it.
			int height = (int)Math.ceil(Math.abs(fm.top) + fm.bottom);
			buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			buffer.setDensity(dm.densityDpi);
			textWidth = width;
			textHeight = height;
		}

		{
			Canvas canvas = new Canvas(buffer);
			canvas.drawText(text, 0, Math.abs(fm.top), textPaint);
		}
		resetScroll();
		invalidate();
	}
	private void resetScroll()
	{
		if (handler == null) return;

		handler.removeCallbacks(scrollRunnable);

		if (animator != null) {
			// Without its listeners, the cancel does not reach onAnimationEnd and schedule
			// another scroll.
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
		}
		scrollOffset = 0;

		// Scrolling starts only when the view is visible, attached, laid out and no narrower than
		// the text. Otherwise the offset stays 0 and onDraw aligns by gravity.
		if (getVisibility() != View.VISIBLE) return;
		if (getParent() == null) return;
		if (getWidth() == 0 || textWidth < getWidth()) {
			invalidate();
			return;
		}

		scheduleScroll();
	}
	private void scheduleScroll()
	{
		if (handler == null) return;
		scrollOffset = 0;
		postInvalidate();
		// Each pass waits 5000 ms at offset 0 before scrollRunnable animates it.
		handler.postDelayed(scrollRunnable, 5000);
	}
	public void release()
	{
		handler.removeCallbacks(scrollRunnable);
		handler = null;
		textPaint = null;
		text = null;
		buffer = null;
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}
	public String getText()
	{
		return text;
	}
	public int getTextColor()
	{
		return textPaint.getColor();
	}
	public float getTextSize()
	{
		// The px size is converted back to sp, mirroring setTextSize.
		return pxToSp(textPaint.getTextSize());
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (buffer == null) return;
		float x = 0, y = 0;
		// Vertical gravity other than top, bottom or center_vertical draws at y 0, ignoring
		// padding. E.g. center with height 100, padding 10 and 10 and textHeight 40 gives 10 +
		// (100 - 20 - 40) / 2 = 30.
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK)
		{
			default:
				y = 0;
				break;
			case Gravity.TOP:
				y = getPaddingTop();
				break;
			case Gravity.BOTTOM:
				y = getHeight() - getPaddingBottom() - textHeight;
				break;
			case Gravity.CENTER_VERTICAL:
				y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - textHeight) / 2.0f;
				break;
		}
		// A text that fills or exceeds the width ignores horizontal gravity and padding and slides
		// left from x 0.
		if (textWidth < getWidth()) {
			switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
			{
				default:
					x = 0;
					break;
				case Gravity.LEFT:
					x = getPaddingLeft();
					break;
				case Gravity.RIGHT:
					x = getWidth() - getPaddingRight() - textWidth;
					break;
				case Gravity.CENTER_HORIZONTAL:
					x = getPaddingLeft() + (getWidth() - getPaddingRight() - getPaddingLeft() - textWidth) / 2.0f;
					break;
			}
		} else {
			x = -scrollOffset;
		}
		canvas.drawBitmap(buffer, x, y, null);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		if (width != lastWidth) {
			lastWidth = width;
			resetScroll();
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		// Hiding the view cancels the animation; showing it again restarts the pause and scroll.
		resetScroll();
	}
	public void setText(String newText)
	{
		// This is a reference comparison, so an equal string held in another object still rebuilds
		// the bitmap.
		if (text == newText) return;
		text = newText;
		rebuildBitmap(true);
	}
	public void setTextColor(int color)
	{
		textPaint.setColor(color);
		// Colour does not change the measured size, so the bitmap is not reallocated.
		rebuildBitmap(false);
	}
	public void setTextSize(float size)
	{
		// The argument is in sp, matching what getTextSize returns.
		size = spToPx(size);
		textPaint.setTextSize(size);
		rebuildBitmap(true);
	}
}
