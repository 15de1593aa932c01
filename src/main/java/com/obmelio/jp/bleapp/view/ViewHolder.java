/*
 * Base for objects that build a view from a layout and need to know when it joins or leaves a
 * window. Subclasses implement createView. inflateView keeps the view for getView and registers a
 * listener that forwards attach and detach events to onViewAttached and onViewDetached. getView
 * returns null until inflateView has run.
 */
package com.obmelio.jp.bleapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class ViewHolder {
    private Context context;
    private View view;

    public ViewHolder(Context context) {
        this.context = context;
    }

    public abstract View createView();
    protected void onViewAttached(View v) { }

    protected void onViewDetached(View v) { }

    /**
     * One listener per holder is reused, so each inflateView call registers this same listener on
     * its new view.
     */
    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            onViewAttached(v);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            onViewDetached(v);
        }
    };

    protected final View inflateView(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with no parent, so the root's XML layout params are not applied; the caller
        // supplies params when adding the view, as StartupActivity.showPage does.
        this.view = inflater.inflate(layoutId, null);
        this.view.addOnAttachStateChangeListener(attachListener);
        return this.view;
    }

    public final Context getContext() {
        return this.context;
    }

    public final View getView() {
        return this.view;
    }
}
