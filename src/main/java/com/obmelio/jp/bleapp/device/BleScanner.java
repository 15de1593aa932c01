/*
 * Keeps a single scanner that finds BLE devices advertising a fixed 128-bit service UUID, along
 * with the devices saved in DeviceStore and one selected device. init must run first: it takes the
 * context, adapter and timer, seeds the demo entry and the saved devices, and registers for
 * adapter state broadcasts. The scan callback for the API level (legacy or Lollipop) passes each
 * result to onDeviceFound. That method posts to handler and, holding the scannedDevices lock,
 * either adds a PlayerDevice and tells listeners for a new matching address, or updates the RSSI
 * of a known one. An adapter-off broadcast stops scanning, puts the selection to sleep and resets
 * the found list; adapter-on wakes the selection when an activity is resumed.
 */
package com.obmelio.jp.bleapp.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.LogHelper.Logger;
import com.obmelio.jp.bleapp.device.DeviceStore.SavedDevice;
import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.util.ListenerList;
import com.obmelio.jp.bleapp.util.TaskTimers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleScanner {
    /**
     * Created on the first getInstance call and never cleared here.
     */
    private static BleScanner instance;
    private final ScanListenerList listeners = new ScanListenerList();
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True while a scan started here is taken to be running; startScan skips when it is set, and
     * stopScan calls the platform stop only when it is set.
     */
    private boolean scanning = false;
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    private ScanCallback scanCallback = null;
    /**
     * Assigned in init; slot 0 holds the repeating stale-RSSI check.
     */
    private TaskTimers taskScheduler;
    /**
     * Bound to the looper of the thread that builds the singleton; it runs found results, adapter
     * changes and delayed scan starts, and the delayed starts are tagged with this as their token.
     */
    private final Handler handler = new Handler();
    // AD type and 128-bit service UUID bytes that identify a supported device in a scan record
    private final int uuidAdType = 0x6;
    private final int[] uuidSignature = new int[]{ 231, 179, 55, 132, 21, 30, 65, 157, 46, 74, 159, 71, 96, 30, 151, 11 };
    /**
     * Broadcasts whose new state equals the previous one are dropped; real changes are handled
     * later on handler, not inside onReceive.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                final int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                int previousState = extras.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
                if (state != previousState) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAdapterStateChanged(state);
                        }
                    });
                }
            }
        }
    };
    /**
     * Keeps registerReceiver and unregisterReceiver paired, so neither runs twice in a row.
     */
    private boolean receiverRegistered = false;
    /**
     * Saved devices keyed by the address string exactly as stored; filled from DeviceStore in init
     * and in rememberDevice.
     */
    private final Map<String, SavedDevice> devicesByAddress = new HashMap<>();
    /**
     * Devices seen in scans plus the demo entry, keyed by address; the map is also the monitor
     * that the scan, timer and selection code lock on.
     */
    private final Map<String, BleDevice> scannedDevices = new HashMap<>();
    /**
     * Package-visible; null when nothing is selected.
     */
    BleDevice selectedDevice;

    /**
     * Only the callback for the running API level is built; the other stays null.
     */
    private BleScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initLollipopScanner();
        } else {
            initLegacyScanner();
        }
    }

    // returns 0 if the AD structure at offset holds the service UUID, the size of the structure if not,
    // or -1 if the structure is malformed
    private int matchServiceUuid(byte[] details, int offset) {
        // The length byte is signed, so values above 127 read as negative; like 0 or 1 they mark
        // the structure as malformed, as does a structure that would run past the end of details.
        int segmentLength = details[offset];
        if (segmentLength < 2 || offset + 1 + segmentLength > details.length) {
            return -1;
        }
        if ((details[offset + 1] & 0xFF) == uuidAdType) {
            // Only as many bytes as the structure holds, up to 16, are compared. For example, a
            // structure of length 3 at offset 0 with type 6 compares two bytes and returns 0 on a
            // match or 4 on a mismatch.
            int compareLength = Math.min(segmentLength - 1, uuidSignature.length);
            for (int i = 0; i < compareLength; i++) {
                if ((details[offset + 2 + i] & 0xFF) != uuidSignature[i]) {
                    return 1 + segmentLength;
                }
            }
            // UUID matches
            return 0;
        }
        return 1 + segmentLength;
    }

    /**
     * The constructor needs no context, so init must follow before scanning or selecting.
     */
    public static BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    /**
     * Any state other than STATE_ON, including the turning states, counts as disabled; the wake-up
     * branch needs the context given to init to be a BleApplication.
     */
    private void onAdapterStateChanged(int state) {
        if (state != BluetoothAdapter.STATE_ON) {
            listeners.onBluetoothStateChanged(instance, false);
            Logger.log("Bluetooth: DISABLE");
            // The radio ends any scan, so the flag is cleared for the next startScan.
            stopScan();
            suspendSelected();
            resetDevices();
        } else {
            listeners.onBluetoothStateChanged(instance, true);
            if( ((BleApplication)context).hasResumedActivities() ) {
                Logger.log("Bluetooth: ACTIVE");
                connectSelected();
            }
        }
    }

    /**
     * Posting to handler keeps map changes and listener calls on that one thread. Only a new
     * address is checked against the service UUID; an address already present just gets its RSSI
     * updated, whatever its record holds.
     */
    private void onDeviceFound(final BluetoothDevice device, final int rssi, final byte[] value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (scannedDevices) {
                    BleDevice discoveredDevice = scannedDevices.get(device.getAddress());
                    if (discoveredDevice == null) {
                        if (containsServiceUuid(value)) {
                            Logger.log("onLeScan mac="+device.getAddress()+" name="+device.getName());

                            PlayerDevice newDevice = new PlayerDevice(context, device, device.getName());
                            newDevice.setRssi(rssi);
                            scannedDevices.put(device.getAddress(), newDevice);
                            listeners.onDeviceFound(BleScanner.this, newDevice);
                        }
                    } else {
                        discoveredDevice.setRssi(rssi);
                    }
                }
            }
        });
    }

    /**
     * Walks the AD structures in order. For example, take a 21-byte record made of 2, 0x01, 0x06,
     * then 17, 0x06 and 16 UUID bytes. The first structure returns 3, so processed becomes 3; the
     * second fits exactly and matches, giving true.
     */
    private boolean containsServiceUuid(byte[] value) {
        if (value == null || value.length <= 0) {
            return false;
        }
        int processed = 0;
        int segmentLength = 0;
        do {
            segmentLength = matchServiceUuid(value, processed);
            if (segmentLength == 0) {
                return true;
            }
            // Only -1 arrives here, since 0 has already returned and every valid size is at least
            // 3.
            if (segmentLength <= 0) {
                return false;
            }
            processed = segmentLength + processed;
        } while (processed < value.length);
        return false;
    }

    /**
     * init, resetDevices and reset call this at start or right after a clear, so the found map
     * holds the demo entry each time it is rebuilt.
     */
    private void addDemoDevice() {
        // デモ機を追加する
        PlayerDevice demoDevice = new PlayerDevice("DEMO", "00:00:00:00:00:00");
        scannedDevices.put(demoDevice.getAddress(), demoDevice);
    }

    /**
     * Clears only the found devices, leaving the selection and the saved devices as they are.
     */
    private void resetDevices() {
        scannedDevices.clear();
        addDemoDevice();
    }

    /**
     * Timer slot 0 is shared with cancelScheduledTasks; activity timestamps are refreshed first so
     * devices are not aged out on the first tick. Each second, devices silent for 10 s lose their
     * RSSI reading.
     */
    private void scheduleStaleCheck() {
        if (!taskScheduler.isRunning(0)) {
            synchronized (scannedDevices) {
                for (BleDevice device : scannedDevices.values()) {
                    device.refreshActivity();
                }
            }
            // Both the first delay and the period are 1000 ms.
            taskScheduler.scheduleRepeating(0, 1000, 1000, new Runnable() {
                @Override
                public void run() {
                    synchronized (scannedDevices) {
                        for (BleDevice device : scannedDevices.values()) {
                            if (!device.isActiveWithin(10000L)) {
                                device.resetRssi();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Cancels the stale check; stopScan calls this on every stop.
     */
    private void cancelScheduledTasks() {
        taskScheduler.cancelAll();
    }

    private void initLegacyScanner() {
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] value) {
                onDeviceFound(device, rssi, value);
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initLollipopScanner() {
        // onBatchScanResults only calls super, so batched results never reach onDeviceFound.
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // No scan runs, so a later startScan may start one.
                scanning = false;
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // A missing scan record is passed as null, which containsServiceUuid rejects for a
                // new address.
                if (null != result) {
                    onDeviceFound(result.getDevice(), result.getRssi(), (result.getScanRecord() != null ? result.getScanRecord().getBytes() : null));
                }
            }
        };
    }

    private void registerStateReceiver() {
        if (!receiverRegistered) {
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            receiverRegistered = true;
        }
    }

    private void unregisterStateReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * The previous selection is released first, even when the same address is chosen again. A
     * saved address gets a fresh PlayerDevice built from the adapter; any other address reuses the
     * scanned instance, and an unknown one leaves the selection null.
     */
    public BleDevice selectDevice(String address) {
        synchronized (scannedDevices) {
            if (selectedDevice != null) {
                selectedDevice.release();
            }
            if (address != null) {
                SavedDevice device = devicesByAddress.get(address);
                if (device != null) {
                    BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
                    remoteDevice.getName();
                    selectedDevice = new PlayerDevice(context, remoteDevice, device.getName());
                } else {
                    selectedDevice = scannedDevices.get(address);
                }
            } else {
                selectedDevice = null;
            }
            return selectedDevice;
        }
    }

    /**
     * Expects DeviceStore to be loaded already, since its device list is read here. With exactly
     * one saved device, that device is selected; with none or several, nothing is.
     */
    public void init(Context context) {
        this.context = context;
        bluetoothAdapter = ((BluetoothManager) (this.context.getSystemService(Context.BLUETOOTH_SERVICE))).getAdapter();
        scanning = false;
        taskScheduler = new TaskTimers(BleApplication.getMainHandler(), 1);
        addDemoDevice();
        for (SavedDevice device : DeviceStore.getInstance().getDevices()) {
            devicesByAddress.put(device.getAddress(), device);
        }
        if (DeviceStore.getInstance().getDevices().size() == 1) {
            SavedDevice device = DeviceStore.getInstance().getDevices().get(0);
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
            selectedDevice = new PlayerDevice(this.context, remoteDevice, device.getName());
        } else {
            selectedDevice = null;
        }
        registerStateReceiver();
    }

    /**
     * Demo devices are never stored; after the add, every stored device is put into the map again.
     */
    public void rememberDevice(BleDevice device) {
        if (!device.isDemo()) {
            DeviceStore.getInstance().addDevice(device.getAddress(), device.getName());
            for (SavedDevice savedDevice : DeviceStore.getInstance().getDevices()) {
                devicesByAddress.put(savedDevice.getAddress(), savedDevice);
            }
        }
    }

    public final void addListener(ScanListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect later lookups.
     */
    public Map<String, SavedDevice> getKnownDevices() {
        return devicesByAddress;
    }

    public final void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }

    /**
     * The selection is matched without regard to case, but the known-devices map is keyed by the
     * exact string; the address is dropped from both stored lists.
     */
    public void forgetDevice(String address) {
        if (selectedDevice != null) {
            if (selectedDevice.getAddress().equalsIgnoreCase(address)) {
                selectedDevice.release();
                selectedDevice = null;
            }
        }
        DeviceStore.getInstance().removeDevice(address);
        DeviceStore.getInstance().removeActivatedDevice(address);
        devicesByAddress.remove(address);
    }

    /**
     * Returns the live map; the lock covers only the return, so a caller that iterates should hold
     * the map's lock as this class does.
     */
    public Map<String, BleDevice> getScannedDevices() {
        synchronized (scannedDevices) {
            return scannedDevices;
        }
    }

    public BleDevice getSelectedDevice() {
        return selectedDevice;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void connectSelected() {
        if (selectedDevice != null) {
            selectedDevice.wakeUp();
        }
    }

    public void notifyOffSelected() {
        if (selectedDevice != null) {
            selectedDevice.enterNotifyOff();
        }
    }

    public void suspendSelected() {
        if (selectedDevice != null) {
            selectedDevice.sleep();
        }
    }

    /**
     * Releases the selection but keeps the reference, so getSelectedDevice still returns it after
     * stop.
     */
    public void stop() {
        stopScan();
        if (selectedDevice != null) {
            selectedDevice.release();
        }
        unregisterStateReceiver();
    }

    /**
     * Holding the found-devices lock, clears the selection, the saved devices and the found
     * devices, then restarts a scan only if one was running. DeviceStore.clear empties its lists
     * in memory without rewriting the files.
     */
    public void reset() {
        synchronized (scannedDevices) {
            boolean wasScanning = scanning;
            if (wasScanning) {
                stopScan();
            }
            if (selectedDevice != null) {
                selectedDevice.release();
            }
            selectedDevice = null;
            DeviceStore.getInstance().clear();
            devicesByAddress.clear();
            scannedDevices.clear();
            addDemoDevice();
            if (wasScanning) {
                startScan();
            }
        }
    }

    /**
     * Starting is delayed by 100 ms and skipped if a scan is already running or Bluetooth is off;
     * stopScan drops a start still waiting. On Lollipop and later, scanning is set only when a
     * scanner object exists; on older devices it takes the result of startLeScan.
     */
    public void startScan() {
        // For example, startScan followed by stopScan within 100 ms starts nothing, because the
        // token lets stopScan remove the waiting start.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !scanning) {
                    Logger.log("***********");
                    Logger.log(" startScan");
                    Logger.log("***********");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                            scanning = true;
                        }
                    } else {
                        scanning = bluetoothAdapter.startLeScan(leScanCallback);
                    }
                    // The stale check starts whenever the adapter is on and no scan was flagged,
                    // even if no platform scan began.
                    scheduleStaleCheck();
                }
            }
        }, this, SystemClock.uptimeMillis() + 100);
    }

    /**
     * Also does its work when no scan is active: it still drops pending starts, cancels the stale
     * check and clears the RSSI of every found device.
     */
    public void stopScan() {
        handler.removeCallbacksAndMessages(this);
        if (bluetoothAdapter != null) {
            if( scanning ) {
                // Cleared before the platform call, so the flag is false even when no scanner
                // object is available to stop.
                scanning = false;
                Logger.log("***********");
                Logger.log(" stopScan");
                Logger.log("***********");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    }
                } else {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }
        }
        cancelScheduledTasks();
        synchronized (scannedDevices) {
            for (BleDevice device : scannedDevices.values()) {
                device.clearRssi();
            }
        }
    }

    public interface ScanListener {
        void onDeviceFound(BleScanner sender, BleDevice device);

        void onBluetoothStateChanged(BleScanner sender, boolean enabled);
    }

    /**
     * Forwards each event to every registered listener, in the order getListeners returns them.
     */
    private class ScanListenerList extends ListenerList<ScanListener> implements ScanListener {
        @Override
        public void onDeviceFound(BleScanner scanner, BleDevice device) {
            for (ScanListener listener : getListeners()) {
                listener.onDeviceFound(scanner, device);
            }
        }

        @Override
        public void onBluetoothStateChanged(BleScanner scanner, boolean enabled) {
            for (ScanListener listener : getListeners()) {
                listener.onBluetoothStateChanged(scanner, enabled);
            }
        }
    }
}
