package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A plain horizontal bar with a thumb for a value from min to max, rounded to the step. Dragging
 * the thumb reports to the delegate; a bar without a delegate only shows its value.
 */
public class StepSlideBar extends View {

    public interface SlideBarListener {
        void onStartTracking();

        void onValueChanged(int value);

        void onStopTracking();
    }

    private int minValue;
    private int maxValue;
    /**
     * Step 1 snaps drags to whole values; zero or a negative step turns stepping off and only
     * rounds.
     */
    private float step = 1.0f;

    // The shown value; while tracking it is the value under the finger
    private int value;

    // Tracking holds whether the value is currently being set by the user touching the bar
    private boolean tracking;

    private SlideBarListener delegate;

    private Paint trackPaint;
    private Paint valuePaint;

    // Height of the track and radius of the thumb, in pixels
    private float trackHeight;
    private float thumbRadius;

    public StepSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The track is a dim line, the played part and the thumb are drawn in full white.
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0x66FFFFFF);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(0xFFFFFFFF);
        // The track is 2 dp and the thumb radius 6 dp; at density 2.0 that is 4 px and 12 px.
        trackHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
    }

    /**
     * Sets the range and the step the dragged value is rounded to. The current value is kept; it
     * is drawn clamped to the range.
     */
    public void setRange(int min, int max, float step) {
        if (min == minValue && max == maxValue && step == this.step) {
            return;
        }
        minValue = min;
        maxValue = max;
        this.step = step;
        invalidate();
    }

    public void setValue(int value) {
        // Only redraws; the delegate is not told. A call during a drag moves the thumb until the
        // next move event.
        if (this.value != value) {
            this.value = value;
            invalidate();
        }
    }

    /**
     * The value the user chose by dragging, or the last value set when the bar was not dragged.
     */
    public int getUserValue() {
        return value;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setDelegate(SlideBarListener delegate) {
        this.delegate = delegate;
    }

    // The bar is inset by the thumb radius at each end so the thumb stays inside the view.
    private float barLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private int toStep(float value) {
        // Rounds to the nearest step counted from the minimum: with step 5 and minimum 0, 12.6
        // gives 15 and 12.4 gives 10.
        if (step <= 0) {
            return Math.round(value);
        }
        // With minimum 3 and step 5, a value of 9 gives 3 + round(1.2) * 5 = 8.
        return Math.round(minValue + Math.round((value - minValue) / step) * step);
    }

    private int xToValue(float x) {
        float width = barRight() - barLeft();
        // A view narrower than two thumb radii, or an empty or inverted range, always yields the
        // minimum.
        if (width <= 0 || maxValue <= minValue) {
            return minValue;
        }
        // Clamping lets a finger past either end still give the minimum or maximum. Example: bar
        // 12..188 and range 0..100, so x 100 gives ratio 0.5 and value 50.
        float ratio = (x - barLeft()) / width;
        if (ratio < 0) {
            ratio = 0;
        } else if (ratio > 1) {
            ratio = 1;
        }
        // With range 0..13 and step 5, the right end gives 13, and 13 rounds to 15 before the cap.
        int stepped = toStep(minValue + ratio * (maxValue - minValue));
        // Rounding up near the right end must not pass the maximum.
        return stepped > maxValue ? maxValue : stepped;
    }

    private void moveTo(float x) {
        int newValue = xToValue(x);
        // Reports only real changes, so moving within one step sends nothing. The delegate is
        // non-null here because only onTouchEvent calls this, after its check.
        if (newValue != value) {
            value = newValue;
            invalidate();
            delegate.onValueChanged(value);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = barLeft();
        float right = barRight();
        if (right <= left) {
            return;
        }
        float centerY = getPaddingTop()
                + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;

        // The value is drawn clamped to the range; an empty range keeps the thumb at the left end.
        float ratio = 0;
        if (maxValue > minValue) {
            // Example: range 0..100 with value 25 gives ratio 0.25; value 130 is drawn at the
            // right end.
            ratio = (float) (value - minValue) / (maxValue - minValue);
            if (ratio < 0) {
                ratio = 0;
            } else if (ratio > 1) {
                ratio = 1;
            }
        }
        float thumbX = left + (right - left) * ratio;

        float top = centerY - trackHeight / 2;
        float bottom = centerY + trackHeight / 2;
        canvas.drawRect(left, top, right, bottom, trackPaint);
        // As with VolumeSlideBar, a disabled bar draws only its track.
        if (isEnabled()) {
            canvas.drawRect(left, top, thumbX, bottom, valuePaint);
            canvas.drawCircle(thumbX, centerY, thumbRadius, valuePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an enabled bar with a delegate can be dragged; the passive progress bar ignores
        // touches.
        if (!isEnabled() || delegate == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Intercept whenever pressed, so a scrolling parent does not take the drag
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                tracking = true;
                // The delegate hears the start before the first value, which the press position
                // sets at once.
                delegate.onStartTracking();
                moveTo(event.getX());
                // Returning true claims the gesture, so the bar receives the move, up and cancel
                // events that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    moveTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            // A cancel keeps the last dragged value; only an up reads the final position.
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        moveTo(event.getX());
                    }
                    // Tracking is cleared first, so the delegate already sees the bar released.
                    tracking = false;
                    delegate.onStopTracking();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
