/*
 * Drives a GattTransport.GattCallback as though a device were attached. connect stores the
 * callback, then at once reports a successful connection and a discovered-services list holding
 * the activation request and result characteristics. A write to the request characteristic enters
 * through onWrite. handleActivationRequest then answers with a result characteristic valued 1,
 * delivered to the callback as a successful read, either at once or from a 2 s timer. That timer
 * lives in slot 0 of taskScheduler, and stop cancels it. Every reply and acknowledgement goes
 * through the stored callback, so connect must succeed before any of them run.
 */
package com.obmelio.jp.bleapp.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.obmelio.jp.bleapp.util.ByteUtils;
import com.obmelio.jp.bleapp.util.TaskTimers;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivationProtocol {
    /**
     * Null until connect receives a non-null callback; each later successful connect replaces it.
     */
    GattTransport.GattCallback callback;
    /**
     * One timer slot, index 0, used only for the delayed activation reply.
     */
    private TaskTimers taskScheduler = new TaskTimers(new Handler(), 1);

    public enum ProtocolType {
        DAP
    }

    private Characteristic createActivationResult() {
        Characteristic message = new Characteristic.MessageCommand(GattCharacteristicUuid.ACTIVATION_RESULT);
        message.setValue(ByteUtils.byteToBytes(1));
        return message;
    }

    /**
     * A first byte of 0x01 sends the result after 2 s, and only once while that timer is pending;
     * any other non-empty value replies immediately. An empty payload is ignored.
     */
    private void handleActivationRequest(Characteristic message) {
        byte[] incoming = message.getValue();
        if (incoming.length > 0) {
            if (incoming[0] == 0x01) {
                if (!taskScheduler.isRunning(0)) {
                    taskScheduler.scheduleOnce(0, 2000, new Runnable() {
                        @Override
                        public void run() {
                            sendResponse(createActivationResult(), BluetoothGatt.GATT_SUCCESS);
                        }
                    });
                }
            } else {
                sendResponse(createActivationResult(), BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    public void stop() {
        taskScheduler.cancelAll();
    }

    protected void sendResponse(Characteristic message, int status) {
        // Replies reach the callback as characteristic reads, not as notifications.
        callback.onCharacteristicRead(message, status);
    }

    /**
     * A null callback leaves any previous one in place, reports nothing and returns false.
     */
    public boolean connect(GattTransport.GattCallback callback) {
        if (callback != null) {
            this.callback = callback;
            this.callback.onConnectionStateChanged(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            this.callback.onServicesDiscovered(buildInitialMessages(), BluetoothGatt.GATT_SUCCESS);
            return true;
        }
        return false;
    }

    protected abstract boolean handleRead(Characteristic message);

    /**
     * Subclasses may override this to advertise more characteristics; the base list has the
     * request first, then the result.
     */
    protected List<Characteristic> buildInitialMessages() {
        List<Characteristic> messages = new ArrayList<>();
        messages.add(new Characteristic.MessageCommand(GattCharacteristicUuid.ACTIVATION_REQUEST));
        messages.add(new Characteristic.MessageCommand(GattCharacteristicUuid.ACTIVATION_RESULT));
        return messages;
    }

    protected void acknowledgeWrite(Characteristic message, int status) {
        callback.onCharacteristicWrite(message, status);
    }

    protected abstract boolean handleNotification(Characteristic message);

    /**
     * Notifications are acknowledged through onCharacteristicWrite, the same callback method that
     * acknowledgeWrite uses.
     */
    protected void acknowledgeNotification(Characteristic message, int status) {
        callback.onCharacteristicWrite(message, status);
    }

    /**
     * Returns true only for the activation-request characteristic, which is consumed here; any
     * other write returns false and is left for the caller to route.
     */
    protected boolean onWrite(Characteristic message) {
        if (message.getUuid() == GattCharacteristicUuid.ACTIVATION_REQUEST) {
            handleActivationRequest(message);
            return true;
        }
        return false;
    }
}
