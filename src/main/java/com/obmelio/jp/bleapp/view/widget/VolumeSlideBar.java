package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obmelio.jp.bleapp.util.TaskTimers;
import com.obmelio.jp.bleapp.view.ViewRouter;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class VolumeSlideBar extends View {

    public interface Listener {
        void onPress(float position);

        void onRelease(float position);

        void onCommit(int position);

        void onChange(float position);
    }

    public interface ValueFormatter {
        String format(int position);
    }

    public static class ValueIndicator {
        private ValueFormatter formatter;
        private ViewRouter router;
        private View view;

        public ValueIndicator(ValueFormatter formatter) {
            this.formatter = formatter;
            this.router = ViewRouter.getInstance();
        }

        public void hide() {
            if (router.isCurrent(view)) {
                router.hide();
            }

            view = null;
        }

        public void showValue(int position) {
            if (view == null || !router.isCurrent(view)) {
                return;
            }
            router.showMessage(formatter.format(position));
        }

        public void showAt(View view, int position, int color) {
            if (this.view == null || !router.isCurrent(view)) {
                this.view = view;
                router.show(view, formatter.format(position));
            }
        }
    }

    // A value together with its step-rounded position
    private class ValuePoint {
        private final int position;
        private final float value;

        ValuePoint(float value) {
            this.value = value;
            position = toStep(value);
        }

        int getPosition() {
            return position;
        }

        float getValue() {
            return value;
        }
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            handleDoubleTap(e.getX());
            return true;
        }
    }

    // Delay in milliseconds before the hold timer expires after the user lets go.
    private int holdTime = 3000;
    private int indicatorColor = 0;

    private Handler handler;

    private Object lockObject;

    private DoubleTapListener gestureListener = new DoubleTapListener();
    private GestureDetector gestureDetector;

    private Timer holdTimer; // Timer for the hold time
    private boolean receiving; // True once a value has been received since the last press
    private Integer pendingStep; // Direction of a single step when pressed away from the thumb
    private Timer stepTimer; // Hides the value indicator a while after a single step


    private int value; // The actual value
    private int step; // The value step interval

    // Value shown while the user is moving the slider or while the display catches up
    // with the actual value.
    private ValuePoint current;

    // The minimum value, at the left end of the bar.
    private int minValue;

    // The maximum value.
    private int maxValue;

    // The currently drawn limit, which may differ from the actual value. It rises
    // towards the value plus thresholdGap and falls back after the slider has been idle.
    // While the user is dragging, the value cannot be moved past this limit.
    private float displayLimit;

    // Repeating task that moves the display limit.
    private TaskTimers ticker;

    // Number of ticks during which the user has not been touching the slider.
    private int idleTicks;

    // Distance between the value and the display limit that is kept drawn.
    private float thresholdGap;

    // The display limit only falls while it is above this point.
    private float pivot;

    // The amount the display limit falls per tick
    private float fallStep;

    // The amount the display limit rises per tick
    private float riseStep;

    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            onAttached(view);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            onDetached(view);
        }
    };

    private Drawable barDrawable;
    private Drawable thumb;
    private Drawable valueDrawable;
    private Drawable limitDrawable;

    // The part of the bar drawn with the value drawable; null when there is no value to fill
    private Rect fillBounds;

    // The part of the bar left of the limit, used when there is no fill
    private Rect leftBounds;

    // The part of the bar between the fill and the limit
    private Rect rightBounds;

    // The part of the bar right of the display limit
    private Rect limitBounds;
    private Rect barBounds;

    private ValueIndicator valueIndicator; // A value indicator, for showing the value
    private Listener listener;

    // Touch width of the thumb
    private int thumbWidth;

    // Horizontal centre of the thumb
    private float thumbCenterX;

    // Value under the touch point
    float touchValue;

    private boolean interactive = true;
    private boolean autoReset = false;

    // Tracking holds whether the value is currently being set by the user touching the cursor
    private boolean tracking;

    // Distance between the touch point and the thumb centre when pressed
    private float touchOffset;

    public VolumeSlideBar(Context context) {
        super(context);
        init(context, null);
    }

    public VolumeSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VolumeSlideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * When a lock object is set, the press is handled under it so outside updates do not
     * interleave with it.
     */
    private void pressAt(float x) {
        if (lockObject != null) {
            synchronized (lockObject) {
                handlePress(x);
                return;
            }
        } else {
            handlePress(x);
        }
    }

    private void handlePress(float x) {
        receiving = false;
        getParent().requestDisallowInterceptTouchEvent(true); // Intercept whenever pressed
        // A press counts as a hit when it lands within half the touch width of the thumb centre;
        // with a 44dp touch width that is 22dp either side.
        boolean hit = Math.abs(x - thumbCenterX) <= thumbWidth / 2;
        // When not interactive, only a press on the thumb starts tracking; a press elsewhere does
        // nothing.
        if (isEnabled() && thumb != null && (interactive || hit)) {
            touchOffset = x - thumbCenterX;
            beginDrag();
            if (listener != null) {
                listener.onPress(current.getValue());
            }
            if (valueIndicator != null) {
                valueIndicator.showAt(this, current.getPosition(), indicatorColor);
            }
            // A press on the thumb drags and starts the ticker; a press away from it is remembered
            // as a single step applied on release, and moving is ignored until then.
            if (hit) {
                pendingStep = null;
                startTicker();
            } else {
                pendingStep = x > thumbCenterX ? 1 : -1;
            }
            // A new press cancels a pending hide from an earlier single step so the indicator
            // stays up.
            if (stepTimer != null) {
                stepTimer.cancel();
                stepTimer = null;
            }
        }
    }

    private void startTicker() {
        if (ticker != null) {
            return;
        }

        // Only one ticker exists at a time; it is cleared again once the display limit settles.
        ticker = new TaskTimers(new Handler(), 1);
        // Ticks every 20 ms, so 250 idle ticks are about five seconds before the limit starts to
        // fall.
        ticker.scheduleRepeating(0, 20, 20, new Runnable() {
            @Override
            public void run() {
                onTick();
                layoutBars();
            }
        });
    }

    private void dragTo(float x) {
        if (!tracking || pendingStep != null) {
            return;
        }
        // The touch offset keeps the thumb from jumping to the finger when the press was off
        // centre.
        touchValue = xToValue(x - touchOffset);
        // The value cannot be moved past the display limit
        float value = touchValue;
        // The dragged value is held at the display limit so the volume can only climb as fast as
        // the limit rises.
        if (value > displayLimit) {
            value = displayLimit;
        }
        setValue(value);
    }


    private void release(float x) {
        getParent().requestDisallowInterceptTouchEvent(true); // Intercept whenever released
        if (!tracking) {
            return;
        }
        // The hold timer starts first; it also clears tracking, so later layouts use the held
        // value until it expires.
        startHoldTimer();
        if (pendingStep == null) {
            touchValue = xToValue(x - touchOffset);
            float value = touchValue;
            if (value > displayLimit) {
                value = displayLimit;
            }
            setValue(value);
            if (valueIndicator != null) {
                valueIndicator.hide();
            }
        } else {
            // A single step moves by one step from the shown value; setValue clamps it to the
            // range.
            setValue(pendingStep > 0 ? current.getValue() + step : current.getValue() - step);
            pendingStep = null;
            if (valueIndicator != null) {
                // The indicator is hidden one second after a single step, on the handler so it
                // runs on the UI thread.
                stepTimer = new Timer();
                stepTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stepTimer = null;
                                if (valueIndicator != null) {
                                    valueIndicator.hide();
                                }
                            }
                        });
                    }
                }, 1000);
            }
        }
        if (listener != null) {
            // onRelease is sent after the final value has been set.
            listener.onRelease(current.getValue());
        }
    }

    private void beginDrag() {
        // Dragging starts from the value under the thumb, not under the finger.
        float v = xToValue(thumbCenterX);
        current = new ValuePoint(v);
        touchValue = v;
        tracking = true;
        // The hold timer is not needed while the user is touching
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
    }


    private void handleDoubleTap(float x) {
        if (autoReset) {
            // A double tap resets to zero only when auto reset is on and the tap lands on the
            // thumb.
            if (Math.abs(x - thumbCenterX) <= thumbWidth / 2) {
                setValue(0);
            }
        }
    }

    private void init(Context ctx, AttributeSet attrs) {
        addOnAttachStateChangeListener(attachListener);
        if (attrs != null) {
            barDrawable = readDrawableAttr(ctx, attrs, "bar_drawable");
            limitDrawable = readDrawableAttr(ctx, attrs, "limit_drawable");
            valueDrawable = readDrawableAttr(ctx, attrs, "value_drawable");
            thumb = readDrawableAttr(ctx, attrs, "thumb_drawable");
            interactive = true; // default on
            // Both range ends default to zero, which leaves the range empty until setRange is
            // called.
            minValue = attrs.getAttributeIntValue(null, "min_value", 0);
            maxValue = attrs.getAttributeIntValue(null, "max_value", 0);
            step = 1;
            value = attrs.getAttributeIntValue(null, "value", 0);
            value = clampInt(value);
            current = null;
            autoReset = attrs.getAttributeBooleanValue(null, "auto_reset", false);
        }

        handler = new Handler();
        gestureDetector = new GestureDetector(ctx, gestureListener, handler);
    }

    private float clampFloat(float value) {
        if (value <= minValue) {
            return minValue;
        } else if (value >= maxValue) {
            return maxValue;
        } else {
            return value;
        }
    }

    private int clampInt(int value) {
        if (value <= minValue) {
            return minValue;
        } else if (value >= maxValue) {
            return maxValue;
        }
        return value;
    }

    private void recomputeThresholds() {
        // For a range of 0 to 100: a gap of 5, a pivot of 50, a fall of about 0.33 and a rise of
        // 0.2 per tick.
        thresholdGap = (maxValue - minValue) * 0.05f;
        pivot = (maxValue - minValue) * 0.5f + minValue;
        fallStep = (maxValue - minValue) / 300.0f;
        riseStep = (maxValue - minValue) / 500.0f;
        // The display limit starts at the pivot or the current level plus the gap,
        // whichever is higher.
        float lvl = current != null && current.getPosition() == value ? current.getValue() : value;
        // With value 80 in 0 to 100 the limit starts at 85; with value 10 it starts at the pivot,
        // 50.
        displayLimit = pivot > lvl + thresholdGap ? pivot : lvl + thresholdGap;
        if (displayLimit > maxValue) {
            displayLimit = maxValue;
        }
    }

    private void startHoldTimer() {
        tracking = false;
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
        if (holdTime > 0) {
            holdTimer = new Timer();
            holdTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            holdTimer = null;
                            layoutBars();
                        }
                    });
                }
            }, holdTime);
        }
    }

    public int getHoldTime() {
        return holdTime;
    }

    /**
     * Sets the hold time. After the user lets go, the bar keeps showing the touched value
     * for this long before it is laid out from the actual value again.
     *
     * @param holdTime The hold time in msec
     */
    public void setHoldTime(int holdTime) {
        this.holdTime = holdTime;
    }


    private int toStep(float value) {
        // Rounds to the nearest step: with step 5, 12.6 gives 15 and 12.4 gives 10. The cast
        // truncates towards zero, so negative values round differently.
        return (int) ((value + step / 2f) / step) * step;
    }

    /**
     * Gets the UI level position of the bar
     *
     * @return The UI level position of the bar
     */
    public float getUiValue() {
        return current != null ? current.getValue() : value;
    }

    public void setBarDrawable(Drawable barDrawable) {
        if (this.barDrawable != barDrawable) {
            this.barDrawable = barDrawable;
            layoutBars();
        }
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setThumb(Drawable thumb) {
        if (this.thumb != thumb) {
            this.thumb = thumb;
            layoutBars();
        }
    }

    public void setValueDrawable(Drawable valueDrawable) {
        if (this.valueDrawable != valueDrawable) {
            this.valueDrawable = valueDrawable;
            layoutBars();
        }
    }

    private void layoutLimit() {
        if (limitDrawable == null) {
            return;
        }
        Rect bounds = new Rect();
        getDrawingRect(bounds);
        if (bounds.width() == 0 || bounds.height() == 0) {
            return;
        }
        // This divides by the maximum, so it assumes a range starting at zero; a zero maximum
        // divides by zero.
        float imageX = barBounds.left + (barBounds.width() * displayLimit / maxValue);
        limitBounds = new Rect(barBounds);
        limitBounds.left = (int) (imageX + 0.5);
        leftBounds = new Rect(barBounds);
        leftBounds.right = limitBounds.left;
        rightBounds = new Rect(barBounds);
        // Without a fill the right part starts at zero rather than at the bar's left edge.
        rightBounds.left = fillBounds == null ? 0 : fillBounds.right;
        rightBounds.right = limitBounds.left;
        limitDrawable.setBounds(barBounds.left, barBounds.top, barBounds.right, barBounds.bottom);
    }

    private float xToValue(float x) {
        // An empty or reversed range maps every position to zero.
        if (minValue >= maxValue) {
            return 0;
        } else if (minValue == 0) {
            return maxValue * (x - barBounds.left) / barBounds.width();
        } else if (maxValue == 0) {
            // With a zero maximum the right end is zero and the left end is the minimum.
            return minValue * (barBounds.right - x) / barBounds.width();
        } else if (x < barBounds.centerX()) {
            // With both signs present, the centre is zero and each half is scaled to its own end.
            return minValue * (barBounds.centerX() - x) / (barBounds.centerX() - barBounds.left);
        } else {
            return maxValue * (x - barBounds.centerX()) / (barBounds.right - barBounds.centerX());
        }
    }

    private void layoutBars() {
        if (barDrawable == null || valueDrawable == null) {
            return;
        }

        // When neither holding nor tracking, the level comes from the actual value.
        float lvl = (holdTimer == null && !tracking)
                ? (current != null && current.getPosition() == value
                ? current.getValue()
                : value)
                : (current != null ? current.getValue() : value);

        Rect bounds = new Rect();
        getDrawingRect(bounds);

        if (bounds.width() == 0 || bounds.height() == 0) {
            return;
        }

        // The thumb touch width is 44dp, for example 132 px at density 3.
        thumbWidth = thumb != null
                ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
                getResources().getDisplayMetrics())
                : 0;

        // The bar is inset by half the thumb width at each end and vertically centred.
        barBounds = new Rect(bounds);
        barBounds.left += thumbWidth / 2;
        barBounds.right -= thumbWidth / 2;
        int barHeight = barDrawable.getIntrinsicHeight();
        // Vertical centring uses the view height only, so it assumes the drawing rect starts at
        // the top.
        barBounds.top = (bounds.height() - barHeight) / 2;
        barBounds.bottom = barBounds.top + barHeight;

        float x;
        if (minValue == 0 && maxValue == 0) {
            x = barBounds.centerX();
        } else if (minValue == 0) {
            x = barBounds.left + (barBounds.width() * lvl / maxValue);
        } else if (maxValue == 0) {
            x = barBounds.right - (barBounds.width() * lvl / minValue);
        } else if (lvl < 0) {
            x = barBounds.centerX() - (barBounds.width() / 2 * lvl / minValue);
        } else {
            x = barBounds.centerX()
                    + (barBounds.width() / 2 * lvl / maxValue);
        }
        thumbCenterX = x;

        Drawable barOrValueDrawable;
        // The value drawable is used only when there is a nonzero level to fill; otherwise the
        // plain bar is drawn.
        if (lvl != 0 && minValue != maxValue) {
            fillBounds = new Rect(barBounds);
            if (minValue == 0) {
                fillBounds.left = barBounds.left;
                fillBounds.right = (int) (thumbCenterX + 0.5);
            } else if (maxValue == 0) {
                fillBounds.left = (int) (thumbCenterX + 0.5);
                fillBounds.right = barBounds.right;
            } else if (lvl < 0) {
                fillBounds.left = (int) (thumbCenterX + 0.5);
                fillBounds.right = barBounds.centerX();
            } else {
                fillBounds.left = barBounds.centerX();
                fillBounds.right = (int) (thumbCenterX + 0.5);
            }
            barDrawable.setBounds(barBounds.left, barBounds.top, barBounds.right, barBounds.bottom);
            barOrValueDrawable = valueDrawable;
        } else {
            fillBounds = null;
            barOrValueDrawable = barDrawable;
        }

        barOrValueDrawable.setBounds(barBounds.left, barBounds.top, barBounds.right,
                barBounds.bottom);
        if (thumb != null) {
            Rect tb = new Rect();
            int w = thumb.getIntrinsicWidth();
            int h = thumb.getIntrinsicHeight();
            tb.left = (int) (thumbCenterX + 0.5) - (w / 2);
            tb.right = tb.left + w;
            tb.top = barBounds.centerY() - (h / 2);
            tb.bottom = tb.top + h;
            thumb.setBounds(tb.left, tb.top, tb.right, tb.bottom);
        }
        layoutLimit();
        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When disabled, or without a limit drawable, clipping is skipped, so the full bar is
        // drawn; when disabled, the limit, fill and thumb are not.
        if (fillBounds == null) {
            if (barDrawable != null) {
                canvas.save();
                if (isEnabled() && leftBounds != null) {
                    canvas.clipRect(leftBounds, Region.Op.INTERSECT);
                }
                barDrawable.draw(canvas);
                canvas.restore();
            }
            if (limitDrawable != null && limitBounds != null && isEnabled()) {
                canvas.save();
                canvas.clipRect(limitBounds, Region.Op.INTERSECT);
                limitDrawable.draw(canvas);
                canvas.restore();
            }
        } else { // Fill bound exists
            if (barDrawable != null) {
                canvas.save();
                if (isEnabled() && rightBounds != null) {
                    canvas.clipRect(rightBounds, Region.Op.INTERSECT);
                }
                barDrawable.draw(canvas);
                canvas.restore();
            }
            if (limitDrawable != null && limitBounds != null && isEnabled()) {
                canvas.save();
                canvas.clipRect(limitBounds, Region.Op.INTERSECT);
                limitDrawable.draw(canvas);
                canvas.restore();
            }
            if (valueDrawable != null && isEnabled()) {
                canvas.save();
                canvas.clipRect(fillBounds, Region.Op.INTERSECT);
                valueDrawable.draw(canvas);
                canvas.restore();
            }
        }
        if (thumb != null && isEnabled()) {
            thumb.draw(canvas);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutBars();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle double tap
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressAt(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                release(event.getX());
                return true;
        }
        return super.onTouchEvent(event);
    }

    protected void onAttached(View view) {
    }

    protected void onDetached(View view) {
        // The ticker reference is cleared too, so startTicker makes a new one after reattaching.
        if (ticker != null) {
            ticker.cancelAll();
            ticker = null;
        }
    }

    private void onTick() {
        float lvl;

        if (tracking) {
            idleTicks = 0;
        } else if (idleTicks < 250) {
            idleTicks++;
        }

        if (tracking) {
            // The limit rises towards the touched value
            if (touchValue > displayLimit) {
                displayLimit += riseStep;
            }
            if (displayLimit > maxValue) {
                displayLimit = maxValue;
            }
            if (pendingStep == null) {
                // While held on the thumb the value follows the rising limit, unless an outside
                // value has arrived since the press.
                if (!receiving && touchValue > displayLimit) {
                    setValue(displayLimit);
                }
            }
        } else {
            // The user is not touching the slider
            lvl = current != null && current.getPosition() == value ? current.getValue() : value;

            if (idleTicks >= 250) {
                // Idle long enough: let the limit fall
                if (displayLimit > lvl + thresholdGap && displayLimit > pivot) {
                    displayLimit -= fallStep;
                    if (displayLimit <= lvl + thresholdGap || displayLimit <= pivot) {
                        // The limit has fallen as far as it goes, the ticker is no longer needed
                        if (ticker != null) {
                            ticker.cancel(0);
                            ticker = null;
                        }
                    }
                } else {
                    // Nothing left to fall
                    if (ticker != null) {
                        ticker.cancel(0);
                        ticker = null;
                    }
                }
            }
            // When the value has risen, the limit climbs back to stay the gap above it.
            if (displayLimit < lvl + thresholdGap) {
                displayLimit += riseStep;
                if (displayLimit >= lvl + thresholdGap) {
                    // The limit has caught up, so stop the ticker
                    if (ticker != null) {
                        ticker.cancel(0);
                        ticker = null;
                    }
                }
                if (displayLimit >= maxValue) {
                    displayLimit = maxValue;
                }
            }
        }

    }

    /**
     * Sets a value received from outside. The display limit is raised to it if needed
     * and the ticker is started.
     *
     * @param position the received value
     */
    public void setReceiveValue(int position) {
        receiving = true;
        // The parameter is reassigned after clamping, so an out of range value is stored at the
        // nearest end.
        position = clampInt(position);
        // A repeated value is ignored and does not restart the ticker.
        if (position != value) {
            value = position;
            raiseLimit(position);
            layoutBars();
            startTicker();
        }
    }

    /**
     * Raises the display limit to the given value if it is lower and resets the idle count.
     *
     * @param value the new limit
     */
    private void raiseLimit(float value) {
        idleTicks = 0;
        if (value > displayLimit) {
            displayLimit = value;
        }
    }

    /**
     * Sets the shown value, clamped to the range, and notifies the listener and the
     * value indicator when it changes.
     *
     * @param target the new value
     */
    private void setValue(float target) {
        float clamped = clampFloat(target);
        // Exact float comparison: only an identical value skips the update.
        if (current == null || clamped != current.getValue()) {
            current = new ValuePoint(clamped);
            layoutBars();
            if (listener != null) {
                listener.onChange(current.getValue());
                // onCommit is sent only when the rounded position differs from the actual value.
                if (value != current.getPosition()) {
                    listener.onCommit(current.getPosition());
                }
            }
            if (valueIndicator != null) {
                valueIndicator.showValue(current.getPosition());
            }
        }
    }

    /**
     * Sets the range and the value. The value is clamped to the new range and any
     * shown value is discarded. Ignored if nothing changes or the range is invalid.
     *
     * @param value the value that we should set the bar at
     * @param min   the minimum
     * @param max   the maximum
     * @param step  the interval steps for us.
     */
    public void setRange(int value, int min, int max, int step) {
        // The value alone is not compared, so a new value with the same range and step is dropped.
        if (min == minValue && max == maxValue && step == this.step) {
            return;
        }
        // The range must include zero; a reversed range or a negative step is ignored.
        if (min > max || min > 0 || max < 0 || step < 0) {
            return;
        }
        minValue = min;
        maxValue = max;
        this.step = step;
        this.value = clampInt(value);
        this.current = null;
        recomputeThresholds();
        layoutBars();
    }

    public void setAutoReset(boolean autoReset) {
        this.autoReset = autoReset;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setValueIndicator(ValueIndicator valueIndicator) {
        if (this.valueIndicator != null) {
            this.valueIndicator.hide();
        }
        this.valueIndicator = valueIndicator;
    }

    public void setValueIndicator(ValueFormatter formatter) {
        if (valueIndicator != null) {
            valueIndicator.hide();
        }
        valueIndicator = new ValueIndicator(formatter);
    }

    public void setValueIndicatorColor(int color) {
        indicatorColor = color;
    }

    public Drawable getBarDrawable() {
        return barDrawable;
    }

    public int getMax() {
        return maxValue;
    }

    public int getMin() {
        return minValue;
    }

    public Drawable getThumb() {
        return thumb;
    }

    public Drawable getValueDrawable() {
        return valueDrawable;
    }

    public void setLockObject(Object lockObject) {
        this.lockObject = lockObject;
    }

    private Drawable readDrawableAttr(Context context, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(null, name, 0);
        // A missing attribute gives resource id 0 and therefore no drawable.
        return (resId != 0) ? context.getResources().getDrawable(resId) : null;
    }


}
