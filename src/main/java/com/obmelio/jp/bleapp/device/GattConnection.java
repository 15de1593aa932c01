/*
 * Drives a real Bluetooth LE device through Android's BluetoothGatt. connect() opens the link with
 * connectGatt and starts the inherited IO thread, which runs the queued write, read and
 * notification commands one at a time by calling gatt directly. gattCallback receives the stack's
 * events and reposts them to the registered callback on the inherited handler, wrapping raw
 * characteristics as BoundCharacteristic. After read, write and descriptor events it calls
 * signalIo() so the next command can run. A successful connection starts service discovery,
 * reported as the list of recognised characteristics, and disconnect() clears the queue, stops the
 * thread, closes gatt and reports a disconnected state a second later.
 */
package com.obmelio.jp.bleapp.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.obmelio.jp.bleapp.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GattConnection extends GattTransport {
    /**
     * Null before connect() and after disconnect(); every command checks it before touching the
     * link.
     */
    private BluetoothGatt gatt;
    private final Context context;
    private final BluetoothDevice device;
    /**
     * Optional override; when it is null, getName() falls back to the device's own name.
     */
    private String name;

    public GattConnection(Context context, BluetoothDevice device, String name) {
        this.name = name;
        this.context = context;
        this.device = device;
    }

    /**
     * Runs on the Bluetooth stack's thread. An event is posted to handler only if a callback is
     * set at that moment, and the callback is checked again when the post runs.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Unlike reads and writes, a notification does not call signalIo(), so it never
            // releases a command waiting on the IO thread.
            if (callback != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    // Unrecognised UUIDs are still wrapped and delivered here, whereas
                    // onServicesDiscovered drops characteristics that map to nul.
                    GattCharacteristicUuid uuid = GattCharacteristicUuid.findByUuid(characteristic.getUuid().toString());
                    final Characteristic.BoundCharacteristic boundCharacteristic = new Characteristic.BoundCharacteristic(uuid, characteristic);
                    if (callback != null) callback.onCharacteristicChanged(boundCharacteristic);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (callback != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    GattCharacteristicUuid uuid = GattCharacteristicUuid.findByUuid(characteristic.getUuid().toString());
                    final Characteristic.BoundCharacteristic boundCharacteristic = new Characteristic.BoundCharacteristic(uuid, characteristic);
                    if (callback != null) callback.onCharacteristicRead(boundCharacteristic, status);
                }
            });
            // Called on the stack's thread right after posting, whether or not a callback is set,
            // so the IO thread moves on even with no listener.
            signalIo();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (callback != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    GattCharacteristicUuid uuid = GattCharacteristicUuid.findByUuid(characteristic.getUuid().toString());
                    final Characteristic.BoundCharacteristic boundCharacteristic = new Characteristic.BoundCharacteristic(uuid, characteristic);
                    if (callback != null) callback.onCharacteristicWrite(boundCharacteristic, status);
                }
            });
            signalIo();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            if (callback != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed attempt in CONNECTING or CONNECTED calls disconnect(), which clears
                    // the queue, closes gatt and schedules a disconnected report. A successful
                    // connect starts service discovery, answered later in onServicesDiscovered.
                    switch (newState) {
                        case BluetoothGatt.STATE_DISCONNECTED:
                            LogHelper.LogHolder.stateLog.info("onConnectionStateChange [ newState = STATE_DISCONNECTED(" + newState + ") status = " + status + " ]");
                            break;
                        case BluetoothGatt.STATE_CONNECTING:
                            LogHelper.LogHolder.stateLog.info("onConnectionStateChange [ newState = STATE_CONNECTING(" + newState + ") status = " + status + " ]");
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                disconnect();
                            }
                            break;
                        case BluetoothGatt.STATE_CONNECTED:
                            LogHelper.LogHolder.stateLog.info("onConnectionStateChange [ newState = STATE_CONNECTED(" + newState + ") status = " + status + " ]");
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // gatt here is the callback's parameter, not the field, so
                                // discovery uses the object the stack passed in.
                                gatt.discoverServices();
                            } else {
                                disconnect();
                            }
                            break;
                        case BluetoothGatt.STATE_DISCONNECTING:
                            LogHelper.LogHolder.stateLog.info("onConnectionStateChange [ newState = STATE_DISCONNECTING(" + newState + ") status = " + status + " ]");
                            break;
                        default:
                            LogHelper.LogHolder.stateLog.info("onConnectionStateChange [ newState = unknown(" + newState + ") status = " + status + " ]");
                            break;
                    }

                    // The listener hears the state after the switch, so in failure cases
                    // disconnect() has already run. On DISCONNECTED the callback is then dropped
                    // and later events are not posted.
                    if (callback != null)
                        callback.onConnectionStateChanged(status, newState);
                    if (newState == BluetoothGatt.STATE_DISCONNECTED)
                        callback = null;
                }
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (callback != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onDescriptorRead(descriptor, status);
                }
            });
            signalIo();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (callback != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onDescriptorWrite(descriptor, status);
                }
            });
            signalIo();
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (callback != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only characteristics with a recognised UUID are collected. Unknown ones are
                    // logged as warnings with their service and skipped, so the list can be empty.
                    final List<Characteristic> characteristics = new ArrayList<>();

                    // Uses the final gatt parameter and walks each service and its characteristics
                    // in the order the stack returns them.
                    for (BluetoothGattService service : gatt.getServices()) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            GattCharacteristicUuid uuid = GattCharacteristicUuid.findByUuid(characteristic.getUuid().toString());

                            if (uuid == GattCharacteristicUuid.nul) {
                                LogHelper.LogHolder.stateLog.warn("characteristic = unknown");
                                LogHelper.LogHolder.stateLog.warn("  service        = " + service.getUuid().toString());
                                LogHelper.LogHolder.stateLog.warn("  characteristic = " + characteristic.getUuid().toString());
                            }
                            else {
                                LogHelper.LogHolder.stateLog.info("characteristic = " + uuid);
                                LogHelper.LogHolder.stateLog.info("  service        = " + service.getUuid().toString());
                                LogHelper.LogHolder.stateLog.info("  characteristic = " + characteristic.getUuid().toString());

                                characteristics.add(new Characteristic.BoundCharacteristic(uuid, characteristic));
                            }
                        }
                    }

                    if (callback != null) callback.onServicesDiscovered(characteristics, status);
                }
            });
        }
    };

    @Override
    public void writeCharacteristic(GattCharacteristicUuid charId, Characteristic characteristic, byte[] data) {
        // charId is only reported back by getUuid(); writeValue enqueues the same command with a
        // null id.
        enqueue(new GattWriteCommand(charId, characteristic, data));
    }

    @Override
    public void readCharacteristic(Characteristic characteristic) {
        enqueue(new GattReadCommand(null, characteristic));
    }

    @Override
    public void setNotification(Characteristic characteristic, boolean enable) {
        enqueue(new GattNotifyCommand(characteristic, enable));
    }

    @Override
    public void writeValue(Characteristic characteristic, byte[] data) {
        enqueue(new GattWriteCommand(null, characteristic, data));
    }

    @Override
    public String getName() {
        // Constructed with name "Sensor", this returns "Sensor"; constructed with null, it returns
        // device.getName().
        if(name != null) return name;
        return device.getName();
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public boolean connect() {
        // Commands left from an earlier session are discarded before a new link is opened.
        commandQueue.clear();

        // autoConnect is false, so the stack tries a direct connection. A null result means no
        // link object was created, and the IO thread is not started.
        gatt = device.connectGatt(context, false, gattCallback);

        if (gatt != null) {
            startIoThread();
            return true;
        }

        return false;
    }

    @Override
    public void disconnect() {
        // The queue is cleared and the IO thread stopped before close(), so no command is sent to
        // a closed link.
        commandQueue.clear();
        stopIoThread();

        if (gatt != null) {
            gatt.close();
            gatt = null;
            // signalIo() wakes an IO wait that would otherwise never end, since a closed gatt
            // reports no further responses.
            signalIo();
        }

        // The disconnected state is reported 1000 ms later with GATT_SUCCESS; unlike the stack's
        // DISCONNECTED event, this path leaves callback set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onConnectionStateChanged(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
            }
        }, 1000);
    }

    private class GattWriteCommand implements GattCommand {
        private final GattCharacteristicUuid charId;
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] data;

        public GattWriteCommand(GattCharacteristicUuid charId, Characteristic characteristic, byte[] data) {
            this.charId = charId;
            // The underlying BluetoothGattCharacteristic is taken at enqueue time, and the data is
            // copied so later changes to the caller's array do not affect the write.
            this.characteristic = characteristic.getGattCharacteristic();
            this.data = new byte[data.length];
            for(int cnt = 0;cnt < data.length;cnt++) {
                this.data[cnt] = data[cnt];
            }
        }

        @Override
        public GattCharacteristicUuid getUuid() {
            return charId;
        }

        @Override
        public boolean execute() {
            // Runs on the IO thread, which then waits for onCharacteristicWrite.
            if (gatt != null) {
                LogHelper.LogHolder.stateLog.info("execute write");
                // The value is set immediately before writeCharacteristic, so the stack sends this
                // command's bytes; the method's boolean becomes the command result.
                characteristic.setValue(data);
                return gatt.writeCharacteristic(characteristic);
            }

            // With no link, no onCharacteristicWrite can come, so signalIo() is posted through
            // handler to release the IO thread and false is returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    signalIo();
                }
            });

            return false;
        }
    }

    private class GattReadCommand implements GattCommand {
        private final GattCharacteristicUuid charId;
        private final BluetoothGattCharacteristic characteristic;

        public GattReadCommand(GattCharacteristicUuid charId, Characteristic characteristic) {
            this.charId = charId;
            // Only the raw characteristic is kept; the value read arrives in onCharacteristicRead
            // and is wrapped there.
            this.characteristic = characteristic.getGattCharacteristic();
        }

        @Override
        public GattCharacteristicUuid getUuid() {
            return charId;
        }

        @Override
        public boolean execute() {
            // The IO thread waits for onCharacteristicRead whatever readCharacteristic returns.
            if (gatt != null) {
                LogHelper.LogHolder.stateLog.info("execute read");
                return gatt.readCharacteristic(characteristic);
            }

            // Same release path as a write when the link is gone: signalIo() is posted and the
            // command reports false.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    signalIo();
                }
            });

            return false;
        }
    }

    /**
     * Standard Client Characteristic Configuration descriptor. Writing it tells the peripheral to
     * start or stop sending notifications, whereas setCharacteristicNotification only enables
     * delivery on the phone.
     */
    private final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private class GattNotifyCommand implements GattCommand {
        private final BluetoothGattCharacteristic characteristic;
        private final boolean enable;

        public GattNotifyCommand(Characteristic characteristic, boolean enable) {
            this.characteristic = characteristic.getGattCharacteristic();
            this.enable = enable;
        }

        @Override
        public GattCharacteristicUuid getUuid() {
            // Notification commands carry no characteristic id.
            return null;
        }

        @Override
        public boolean execute() {
            if (gatt != null) {
                LogHelper.LogHolder.stateLog.info("execute notify");
                // execute() returns the result of setCharacteristicNotification and does not check
                // the descriptor write's result. The write's completion in onDescriptorWrite is
                // what calls signalIo().
                boolean status = gatt.setCharacteristicNotification(characteristic, enable);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
                if(descriptor != null) {
                    // enable true writes ENABLE_NOTIFICATION_VALUE; false writes
                    // DISABLE_NOTIFICATION_VALUE.
                    descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    return status;
                }
            }

            // Reached when the link is gone or the characteristic has no configuration descriptor.
            // In the second case local notification was already switched, but no descriptor write
            // is sent, so signalIo() is posted here instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    signalIo();
                }
            });

            return false;
        }
    }
}
