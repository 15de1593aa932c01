package com.obmelio.jp.bleapp.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of one kind. Listeners add and remove themselves while being called, so
 * getListeners() hands out a copy.
 */
public class ListenerList<T> {
    private final List<T> listeners = new ArrayList<>();

    public synchronized void add(T listener) {
        // Adding an equal listener again keeps a single entry, so it is called once per dispatch.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void remove(T listener) {
        listeners.remove(listener);
    }

    public synchronized List<T> getListeners() {
        return new ArrayList<>(listeners);
    }
}
