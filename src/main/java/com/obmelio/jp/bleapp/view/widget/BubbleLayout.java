/*
 * Pops a bubble over a parent FrameLayout next to an anchor view. showOver adds the bubble to the
 * parent if needed and hides it, then waits for the parent's layout and runs positionAt to set its
 * margins. It then waits for its own next layout and runs animateIn. positionAt stores anchorX and
 * belowAnchor, and animateIn reads them, so the two must run in that order. dismiss does not
 * remove the view; it sets a flag and notifies the delegate once.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.obmelio.jp.bleapp.view.PageAnimator;
import com.obmelio.jp.bleapp.view.ViewUtils;

public class BubbleLayout extends FrameLayout {

    public interface Callback {
        void onDismissed(final BubbleLayout layout, final boolean animated);
    }

    private Callback delegate;

    private int anchorX;
    private boolean belowAnchor;
    private boolean dismissed;

    public BubbleLayout(Context context) {
        super(context);
    }

    private void animateIn() {
        setVisibility(VISIBLE);
        setScaleX(0.0f);
        setScaleY(0.0f);
        // The scale pivots on the centre, so this starts the shrunken bubble on the anchor's
        // horizontal centre. For example, a width of 200 and an anchorX of 150 give a translation
        // of 50, which puts the centre at 150.
        setTranslationX(anchorX - getWidth() / 2);
        // Starts half a height toward the anchor: up when the bubble sits below it, down when
        // above.
        setTranslationY((belowAnchor ? -getHeight() : getHeight()) / 2);
        setAlpha(0.0f);

        new PageAnimator(BubbleLayout.this, 250)
                .setInterpolator(new OvershootInterpolator())
                .alphaTo(1.0f)
                .scaleTo(1.0f)
                .translateTo(0, 0)
                .start();
    }

    private void positionAt(FrameLayout layout, View anchor) {
        int location[] = new int[2];
        int locationParent[] = new int[2];
        anchor.getLocationOnScreen(location);
        layout.getLocationOnScreen(locationParent);
        // Centres the bubble over the anchor, then clamps it inside the parent. For example, an
        // anchor at 10 with width 40 and a bubble 200 wide gives -70, which clamps to 0, so
        // anchorX becomes 30.
        int x = (location[0] - locationParent[0]) + anchor.getWidth() / 2 - getWidth() / 2;
        int y = location[1] - locationParent[1];
        if (x < 0) {
            x = 0;
        }
        if (x + getWidth() > layout.getWidth()) {
            x = layout.getWidth() - getWidth();
        }
        // need to factor "x" too
        anchorX = (location[0] - locationParent[0]) + anchor.getWidth() / 2
                - x;

        // When there is less than one bubble height above the anchor, the bubble goes below it.
        if (y < getHeight()) {
            belowAnchor = true;
            y += anchor.getHeight();
        } else {
            belowAnchor = false;
            y -= getHeight();
        }
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // The cast holds only while the parent is a FrameLayout, as showOver ensures when it adds
        // the view.
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) getLayoutParams();
        lps.leftMargin = x;
        lps.topMargin = y;
        setLayoutParams(lps);
    }

    public void showOver(final FrameLayout layout, final View anchor) {
        if (getParent() == null) {
            layout.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        // INVISIBLE, unlike GONE, still measures the view, so positionAt sees a real width and
        // height.
        setVisibility(View.INVISIBLE);
        ViewUtils.onLayoutOnce(layout, new ViewUtils.LayoutCallback() {
            @Override
            public void onLayout() {
                positionAt(layout, anchor);
                // Wait for the next layout before animating in
                ViewUtils.onLayoutOnce(BubbleLayout.this, new ViewUtils.LayoutCallback() {
                    @Override
                    public void onLayout() {
                        animateIn();
                    }
                });
            }
        });
    }

    /**
     * The flag makes repeat calls do nothing, so the delegate hears of each bubble once.
     */
    public void dismiss(boolean animated) {
        if (!dismissed) {
            dismissed = true;
            if (delegate != null) {
                delegate.onDismissed(BubbleLayout.this, animated);
            }
        }
    }

    public void setDelegate(Callback delegate) {
        this.delegate = delegate;
    }

}
