package com.obmelio.jp.bleapp.demo;

/**
 * Base of the characteristic handlers: parse stores the payload into the device's state and
 * returns false when it cannot be parsed.
 */
public abstract class NotificationHandler {
    /**
     * The device this handler writes into; it is fixed for the handler's life.
     */
    final PlayerDevice device;

    NotificationHandler(PlayerDevice device) {
        this.device = device;
    }

    public abstract boolean parse(byte[] value);
}
