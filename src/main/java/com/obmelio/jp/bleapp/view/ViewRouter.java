/*
 * Process-wide singleton that passes show, hide and message requests on to the one RouterListener
 * set last; with no listener every call is dropped, and show records currentView only when a
 * listener receives it, so isCurrent compares by reference against the last view actually handed
 * to a listener.
 */
package com.obmelio.jp.bleapp.view;

import android.view.View;

public class ViewRouter {
    public interface RouterListener {
        void onShow(View view, String title);
        void onHide();
        void onMessage(String message);
    }

    private static ViewRouter instance = new ViewRouter();
    private View currentView;
    private RouterListener listener;

    public static ViewRouter getInstance() {
        return instance;
    }

    public void setListener(RouterListener listener) {
        this.listener = listener;
    }

    private ViewRouter() {
    }

    public void show(View view, String title) {
        if (listener != null) {
            currentView = view;
            listener.onShow(view, title);
        }
    }

    public void hide() {
        if (listener != null) {
            listener.onHide();
        }
    }

    public void showMessage(String text) {
        if (listener != null) {
            listener.onMessage(text);
        }
    }

    public final boolean isCurrent(View view) {
        return (currentView == view);
    }
}
