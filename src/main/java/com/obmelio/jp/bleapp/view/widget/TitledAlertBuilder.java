/*
 * Builds AlertDialogs whose title is a centred 20dip TextView with 8dip padding. After show, the
 * message text and the positive and negative buttons are set to 14dip and the message is centred.
 * Both setTitle overrides route to the custom-title setters, so callers of the base API get the
 * same look.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

/**
 * An alert builder with a centered custom title.
 */
public class TitledAlertBuilder extends AlertDialog.Builder {

    public TitledAlertBuilder(Context context) {
        super(context);
    }

    public TitledAlertBuilder setTitleResource(int resourceId) {
        // Converts 8dip to pixels and truncates the result; a density of 2.0 gives 16.
        int dp8 = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        TextView title = new TextView(getContext());
        title.setPadding(dp8, dp8, dp8, dp8);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setText(resourceId);
        title.setGravity(Gravity.CENTER);
        super.setCustomTitle(title);
        return this;
    }

    public TitledAlertBuilder setTitleText(CharSequence text) {
        int dp8 = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        TextView title = new TextView(getContext());
        title.setPadding(dp8, dp8, dp8, dp8);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setText(text);
        title.setGravity(Gravity.CENTER);
        super.setCustomTitle(title);
        return this;
    }

    @Override
    public AlertDialog show() {
        // These views exist only once the dialog is shown, so restyling has to follow
        // super.show().
        AlertDialog alert = super.show();
        TextView message = (TextView) alert.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            message.setGravity(Gravity.CENTER);
        }
        // getButton returns null for a button that was never set, hence the null checks.
        Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positive != null) {
            positive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        if (negative != null) {
            negative.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        return alert;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // Returns this builder, so chained calls keep using the custom title.
        return setTitleText(title);
    }

    @Override
    public AlertDialog.Builder setTitle(int resourceId) {
        return setTitleResource(resourceId);
    }

}
