package com.obmelio.jp.bleapp.device;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A characteristic of the player's service, by its UUID, and the value it carries. A
 * MessageCommand holds its own value (the demo protocol); a BoundCharacteristic reads and writes
 * the value of the platform's characteristic it stands for.
 */
public abstract class Characteristic {
    private final GattCharacteristicUuid uuid;

    protected Characteristic(GattCharacteristicUuid uuid) {
        this.uuid = uuid;
    }

    public GattCharacteristicUuid getUuid() {
        return uuid;
    }

    public abstract byte[] getValue();

    public abstract void setValue(byte[] value);

    /**
     * Null unless the characteristic is bound to a platform characteristic; MessageCommand does
     * not override this.
     */
    public BluetoothGattCharacteristic getGattCharacteristic() {
        return null;
    }

    public static class MessageCommand extends Characteristic {
        /**
         * Starts empty, so it is never null until setValue(null) is called.
         */
        private byte[] value = new byte[0];

        public MessageCommand(GattCharacteristicUuid uuid) {
            super(uuid);
        }

        @Override
        public byte[] getValue() {
            return value;
        }

        @Override
        public void setValue(byte[] value) {
            // Keeps the caller's array itself, so later changes to that array show through
            // getValue.
            this.value = value;
        }
    }

    public static class BoundCharacteristic extends Characteristic {
        private final BluetoothGattCharacteristic characteristic;

        public BoundCharacteristic(GattCharacteristicUuid uuid, BluetoothGattCharacteristic characteristic) {
            super(uuid);
            this.characteristic = characteristic;
        }

        @Override
        public byte[] getValue() {
            // Reads and writes go straight to the platform object; nothing is cached here.
            return characteristic.getValue();
        }

        @Override
        public void setValue(byte[] value) {
            characteristic.setValue(value);
        }

        @Override
        public BluetoothGattCharacteristic getGattCharacteristic() {
            return characteristic;
        }
    }
}
