/*
 * Animates a view's scale, alpha and translation with linear ValueAnimators. This works either one
 * at a time through static helpers, or as a group through an instance that collects animators and
 * plays them together in one AnimatorSet. replacePage uses the static path to slide a new page up
 * from the bottom of its container, and it removes the old page when the slide's callback fires.
 * Callbacks get true from onAnimationEnd and false from onAnimationCancel.
 */
package com.obmelio.jp.bleapp.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;

public final class PageAnimator {
    private View view;
    private AnimatorSet animatorSet;
    /**
     * Collected by the chained builder calls and handed to the set only when start runs.
     */
    private ArrayList<Animator> animators;

    /**
     * Creates an empty set with room for five animators; nothing runs until start is called.
     */
    public PageAnimator(View view) {
        this.view = view;
        this.animatorSet = new AnimatorSet();
        this.animators = new ArrayList<Animator>(5);
    }

    /**
     * The set duration is applied to every child when the set starts, replacing the 200 ms each
     * builder method gives its animator.
     */
    public PageAnimator(View view, int period) {
        this(view);
        this.animatorSet.setDuration(period);
    }

    private static Animator createScaleAnimator(final View view, int period, final float targetScale, Callback callback) {
        // Starts from the current X scale and writes the same value to both axes, so a view whose
        // Y scale differs from X jumps to X's value on the first frame.
        final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(view.getScaleX(), targetScale);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) scaleAnimator.getAnimatedValue();
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
        configure(scaleAnimator, period, callback);
        return scaleAnimator;
    }

    private static Animator createTranslateYAnimator(final View view, int period, final int targetY, Callback callback) {
        // The translation is truncated to whole pixels at the start and on every frame; for
        // example, a start of 12.7 runs from 12.
        final ValueAnimator translateAnimator = ValueAnimator.ofInt((int) view.getTranslationY(), targetY);
        translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTranslationY((int) translateAnimator.getAnimatedValue());
            }
        });
        configure(translateAnimator, period, callback);
        return translateAnimator;
    }

    private static Animator createTranslateXAnimator(final View view, int period, final int targetX, Callback callback) {
        final ValueAnimator translateAnimator = ValueAnimator.ofInt((int) view.getTranslationX(), targetX);
        translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTranslationX((int) translateAnimator.getAnimatedValue());
            }
        });
        configure(translateAnimator, period, callback);
        return translateAnimator;
    }


    private static Animator createAlphaAnimator(final View view, int period, final float targetValue, Callback callback) {
        final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(view.getAlpha(), targetValue);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setAlpha((Float) alphaAnimator.getAnimatedValue());
            }
        });
        configure(alphaAnimator, period, callback);
        return alphaAnimator;
    }

    /**
     * Sets a linear timing on each animator; an interpolator passed to setInterpolator on the set
     * replaces it for the children when the set plays.
     */
    private static void configure(ValueAnimator animator, int period, Callback callback) {
        if (callback != null) {
            animator.addListener(new AnimatorEndListener(callback));
        }
        animator.setDuration(period);
        animator.setInterpolator(new LinearInterpolator());
    }

    /**
     * The duration is fixed at 200 ms.
     */
    public static void animateTranslationY(View view, int targetY, Callback completion) {
        createTranslateYAnimator(view, 200, targetY, completion).start();
    }

    /**
     * Waits for newView's first layout so the container height is known. It then places newView
     * one container height below and slides it to 0 over 200 ms. The caller must already have
     * added newView to container. oldView is removed when the slide's callback fires, whether the
     * slide ended or was cancelled, and finish receives the same flag.
     */
    public static void replacePage(final FrameLayout container, final View oldView, final View newView, final Callback finish) {
        ViewUtils.onLayoutOnce(newView, new ViewUtils.LayoutCallback() {
            @Override
            public void onLayout() {
                newView.setTranslationY(container.getHeight());
                animateTranslationY(newView, 0, new Callback() {
                    @Override
                    public void onFinished(boolean finished) {
                        if (oldView != null) {
                            container.removeView(oldView);
                        }
                        if (finish != null) {
                            finish.onFinished(finished);
                        }
                    }
                });
            }
        });
    }


    /**
     * Receives true when an animation ended, and false when it was cancelled.
     */
    public interface Callback {
        public void onFinished(boolean finished);
    }

    /**
     * Each chained call adds another 200 ms animator whose start value is read from the view now,
     * not when start runs.
     */
    public PageAnimator scaleTo(float targetScale) {
        return addAnimator(createScaleAnimator(this.view, 200, targetScale, null));
    }

    public PageAnimator alphaTo(float targetValue) {
        return addAnimator(createAlphaAnimator(this.view, 200, targetValue, null));
    }

    public PageAnimator translateYTo(int targetValue) {
        return addAnimator(createTranslateYAnimator(this.view, 200, targetValue, null));
    }

    public PageAnimator translateXTo(int targetValue) {
        return addAnimator(createTranslateXAnimator(this.view, 200, targetValue, null));
    }

    /**
     * Adds two separate animators, one per axis, which run together once start is called.
     */
    public PageAnimator translateTo(int x, int y) {
        translateXTo(x);
        translateYTo(y);
        return this;
    }

    public PageAnimator addAnimator(Animator animator) {
        this.animators.add(animator);
        return this;
    }

    public PageAnimator setInterpolator(TimeInterpolator interpolator) {
        this.animatorSet.setInterpolator(interpolator);
        return this;
    }

    /**
     * playTogether reads the list at this point, so animators added after start are not part of
     * this run.
     */
    public void start(Callback callback) {
        if (callback != null) {
            this.animatorSet.addListener(new AnimatorEndListener(callback));
        }
        this.animatorSet.playTogether(this.animators);
        this.animatorSet.start();
    }

    public void start() {
        start(null);
    }

    /**
     * Adapts Animator.AnimatorListener to Callback, passing true on end and false on cancel; start
     * and repeat events are ignored.
     */
    private static class AnimatorEndListener implements Animator.AnimatorListener {
        private Callback callback;

        public AnimatorEndListener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation) {
            callback.onFinished(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            callback.onFinished(false);
        }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    }

}
