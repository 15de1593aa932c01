/*
 * Sends the app's GATT-style operations to an ActivationProtocol instead of a radio link, and the
 * DAP type gets a DemoDevice. Each read, write or notification request becomes a queued command.
 * The inherited IO thread runs the command, which posts a delayed action to the main handler that
 * hands the characteristic to the protocol. The protocol answers through relayCallback, which
 * reposts each event to the registered callback on the main thread and, for read, write, change
 * and descriptor events, calls signalIo() so the next command can run. connect() clears the queue
 * and starts that thread, so commands enqueued before it are dropped.
 */
package com.obmelio.jp.bleapp.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.LogHelper;
import com.obmelio.jp.bleapp.demo.DemoDevice;

import java.util.List;

public class DapConnection extends GattTransport {
    /**
     * Only the DAP type assigns this. connect(), disconnect() and every command call through it.
     */
    private ActivationProtocol protocol;
    private String name;
    private String address;

    /**
     * Static, so every instance shares one delay; each command waits this long on the main handler
     * before the protocol sees it.
     */
    private static int commandDelayMs = 50;

    public DapConnection(ActivationProtocol.ProtocolType type, String name, String address) {
        this.name = name;
        this.address = address;

        switch (type) {
            case DAP:
                protocol = new DemoDevice();
                break;
            default:
                break;
        }

        LogHelper.LogHolder.stateLog.warn("no impl");
    }

    /**
     * Passed to protocol.connect(). Each event is reposted to mainHandler, and callback is checked
     * again inside the runnable because disconnect() can null it before the post runs.
     */
    private final GattCallback relayCallback = new GattCallback() {
        @Override
        public void onConnectionStateChanged(final int status, final int newState) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onConnectionStateChanged(status, newState);
                }
            });
        }

        @Override
        public void onDescriptorRead(final BluetoothGattDescriptor descriptor, final int status) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onDescriptorRead(descriptor, status);
                }
            });
            // signalIo() is called at once, outside the post, so the IO thread is released without
            // waiting for the main thread to deliver the event.
            signalIo();
        }

        @Override
        public void onCharacteristicChanged(final Characteristic characteristic) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onCharacteristicChanged(characteristic);
                }
            });
            signalIo();
        }

        @Override
        public void onCharacteristicRead(final Characteristic characteristic, final int status) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onCharacteristicRead(characteristic, status);
                }
            });
            signalIo();
        }

        // Neither this event nor a connection-state change calls signalIo(), so neither can
        // release a command waiting on the IO thread.
        @Override
        public void onServicesDiscovered(final List<Characteristic> characteristics, final int status) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onServicesDiscovered(characteristics, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGattDescriptor descriptor, final int status) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onDescriptorWrite(descriptor, status);
                }
            });
            signalIo();
        }

        @Override
        public void onCharacteristicWrite(final Characteristic characteristic, final int status) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onCharacteristicWrite(characteristic, status);
                }
            });
            signalIo();
        }
    };

    @Override
    public void writeCharacteristic(GattCharacteristicUuid charId, Characteristic characteristic, byte[] data) {
        // charId is kept only so getUuid() can report it; writeValue below enqueues the same
        // command with a null id.
        enqueue(new DapWriteCommand(charId, characteristic, data));
    }

    @Override
    public void readCharacteristic(Characteristic characteristic) {
        enqueue(new DapReadCommand(null, characteristic));
    }

    @Override
    public void setNotification(Characteristic characteristic, boolean enable) {
        enqueue(new DapNotifyCommand(characteristic, enable));
    }

    @Override
    public void writeValue(Characteristic characteristic, byte[] data) {
        enqueue(new DapWriteCommand(null, characteristic, data));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public boolean connect() {
        // Clearing first means commands left from an earlier session, or enqueued before
        // connecting, never reach the new link.
        commandQueue.clear();

        // The IO thread starts only when the protocol accepts relayCallback; on false nothing is
        // started.
        if(protocol.connect(relayCallback)) {
            startIoThread();
            return true;
        }

        return false;
    }

    @Override
    public void disconnect() {
        protocol.stop();

        commandQueue.clear();
        stopIoThread();

        // The disconnected state is reported with GATT_SUCCESS, then callback is nulled on the
        // main thread, so relayed events posted after this find it null and are dropped.
        if (callback != null) mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onConnectionStateChanged(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
                    callback = null;
                }
            }
        });
    }

    /**
     * Every relayed event and every delayed command action runs on this handler, so commands reach
     * the protocol on the main thread.
     */
    private Handler mainHandler = BleApplication.getMainHandler();
    private class DapWriteCommand implements GattCommand {
        private final GattCharacteristicUuid charId;
        private final Characteristic characteristic;
        private final byte[] data;

        public DapWriteCommand(GattCharacteristicUuid charId, Characteristic characteristic, byte[] data) {
            this.charId = charId;
            this.characteristic = characteristic;
            // The bytes are copied now, so changing the caller's array after enqueueing does not
            // alter what is written; a null array throws here.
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
            // The 50 ms delay paces commands. The IO thread waits for signalIo() from the
            // protocol's write event.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogHelper.LogHolder.stateLog.info("execute write");
                    // The value is set on the characteristic right before onWrite, so it holds
                    // this command's bytes when the protocol reads it.
                    characteristic.setValue(data);
                    protocol.onWrite(characteristic);
                }
            }, commandDelayMs);
            // Always true, because the work happens later on the main handler; the outcome reaches
            // the app only through relayCallback.
            return true;
        }
    }

    private class DapReadCommand implements GattCommand {
        private final GattCharacteristicUuid charId;
        private final Characteristic characteristic;

        public DapReadCommand(GattCharacteristicUuid charId, Characteristic characteristic) {
            this.charId = charId;
            this.characteristic = characteristic;
        }

        @Override
        public GattCharacteristicUuid getUuid() {
            return charId;
        }

        @Override
        public boolean execute() {
            // As with writes, the IO thread stays blocked until the protocol's answer reaches
            // relayCallback and calls signalIo().
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogHelper.LogHolder.stateLog.info("execute read");
                    protocol.handleRead(characteristic);
                }
            }, commandDelayMs);
            return true;
        }
    }

    private class DapNotifyCommand implements GattCommand {
        private final Characteristic characteristic;
        private final byte[] value;

        public DapNotifyCommand(Characteristic characteristic, boolean enable) {
            this.characteristic = characteristic;

            // Encodes the flag as one byte: setNotification(c, true) stores {0x01} and false
            // stores {0x00}, which execute() sets as the characteristic value.
            value = new byte[1];
            value[0] = (enable) ? (byte)0x01 : (byte)0x00;
        }

        @Override
        public GattCharacteristicUuid getUuid() {
            // Notification commands carry no characteristic id.
            return null;
        }

        @Override
        public boolean execute() {
            // Waits like the other commands, so the protocol's handleNotification must raise an event
            // that calls signalIo().
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogHelper.LogHolder.stateLog.info("execute notify");
                    characteristic.setValue(value);
                    protocol.handleNotification(characteristic);
                }
            }, commandDelayMs);
            return true;
        }
    }
}
