/*
 * Static helpers for joining display strings, locking an activity to portrait and running a
 * callback once after layout.
 */
package com.obmelio.jp.bleapp.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public abstract class ViewUtils {
    /**
     * Trims both parts and treats null as empty: (" A ", "B") gives "A / B", (null, "B") gives
     * "B", and two blanks give "".
     */
    public static String joinWithSlash(String left, String right) {
        String leftText = (left != null ? left.trim() : "");
        String rightText = (right != null ? right.trim() : "");

        if (leftText.length() > 0 && rightText.length() > 0) {
            return String.format("%s / %s", leftText, rightText);
        } else if (leftText.length() > 0) {
            return leftText;
        }
        return (rightText.length() > 0 ? rightText : "");
    }

    /**
     * Each non-blank part is trimmed and followed by one space, so the result keeps a trailing
     * space: ("a", null, " b") gives "a b ", and three blanks give "".
     */
    public static String joinWithSpaces(String text0, String text1, String text2) {
        String text0Str = (text0 != null ? text0.trim() : "");
        String text1Str = (text1 != null ? text1.trim() : "");
        String text2Str = (text2 != null ? text2.trim() : "");
        String ret = "";

        if (text0Str.length() > 0) {
            ret += text0Str;
            ret += " ";
        }

        if (text1Str.length() > 0) {
            ret += text1Str;
            ret += " ";
        }

        if (text2Str.length() > 0) {
            ret += text2Str;
            ret += " ";
        }

        return ret;
    }

    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public interface LayoutCallback {
        void onLayout();
    }

    /**
     * Registers nothing if view or callback is null; the listener removes itself after its first
     * call, so later layouts do not run the callback.
     */
    public static void onLayoutOnce(final View view, final LayoutCallback callback) {
        if (view != null && callback != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    callback.onLayout();
                    // removeOnGlobalLayoutListener exists from API 16; older releases only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }
}
