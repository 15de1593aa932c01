package com.obmelio.jp.bleapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.obmelio.jp.bleapp.demo.DemoDevice;
import com.obmelio.jp.bleapp.device.Characteristic;
import com.obmelio.jp.bleapp.device.GattCharacteristicUuid;
import com.obmelio.jp.bleapp.device.GattTransport;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A real player, played on Robolectric's Bluetooth shadows (a test helper).
 *
 * <p>It advertises the app's service UUID and its name in scan results. When the app opens a GATT
 * connection to it, it connects and serves every characteristic GattCharacteristicUuid names,
 * under their services, each with a 0x2902 descriptor ({@link #without} leaves some out, e.g. the
 * activation pair of old firmware); it answers reads with the values set ({@link #set}; at first
 * what the demo player serves; none: status 257), records writes ({@link #writes}) and the
 * notifications the app enables ({@link #notifying}), and sends notifications ({@link #notify}).
 *
 * <p>It runs on the main looper, so it moves while {@link AppHost#run}/{@link AppHost#runUntil}
 * let time run. It drives only the platform BluetoothGattCallback; the app does the rest. The
 * app's GATT IO thread waits for each command's completion callback, which the shadow would call
 * before that thread waits; so the player holds it and answers once the thread waits, unless
 * {@link #atOnce} has it answer inside the command, as the platform may.
 *
 * <pre>
 * RealPlayer player = new RealPlayer("Player-1", "00:11:22:33:44:55");
 * player.advertise(-60);                          // listed under found players; tap its row
 * AppHost.runUntil(player::activationRequested, 10000);
 * player.activation(1);                           // allowed on the player
 * player.wrote(GattCharacteristicUuid.PLAYBACK_OPERATION, 0x01);
 * player.notify(GattCharacteristicUuid.PLAYBACK_TRACK_TITLE, "Song".getBytes());
 * </pre>
 * ConnectScreen.connect(player) does the steps from the launcher to the playback screen.
 */
public final class RealPlayer {
    /** The service UUID a player advertises. */
    public static final UUID SERVICE = UUID.fromString("0b971e60-479f-4a2e-9d41-1e158437b3e7");
    /**
     * The standard Client Characteristic Configuration descriptor, which the app writes to enable
     * notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    public final BluetoothDevice device;
    private final Map<GattCharacteristicUuid, byte[]> values = new EnumMap<>(GattCharacteristicUuid.class);
    private final Set<GattCharacteristicUuid> missing = EnumSet.noneOf(GattCharacteristicUuid.class);
    /**
     * The app's IO thread appends here, so every access holds its lock.
     */
    private final List<SimpleEntry<GattCharacteristicUuid, byte[]>> writes = new ArrayList<>();
    /**
     * The IO thread changes this in onDescriptorWrite, so every access holds its lock.
     */
    private final Set<GattCharacteristicUuid> notifying = EnumSet.noneOf(GattCharacteristicUuid.class);
    /**
     * Keyed by the gatt object itself, so each connection the app opens gets exactly one Link.
     */
    private final Map<BluetoothGatt, Link> links = new IdentityHashMap<>();
    private final LinkedList<Pending> pending = new LinkedList<>();
    private final List<ScanResult> advertised = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The latest connection that was open when found; connected, notify and drop act only on it.
     */
    private Link link;
    private boolean atOnce;

    /** A player with this name and address, serving the demo player's values. */
    public RealPlayer(String name, String address) {
        this.name = name;
        this.address = address;
        this.device = AppHost.adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        demoValues();
        // The tick runs from construction on and posts itself again for as long as the main looper
        // runs.
        handler.post(this::tick);
    }

    /** Leaves these characteristics out of the service it serves (e.g. old firmware). */
    public RealPlayer without(GattCharacteristicUuid... uuids) {
        missing.addAll(Arrays.asList(uuids));
        return this;
    }

    /** Answers each command inside it, before the app's IO thread waits for the answer. */
    public RealPlayer atOnce() {
        atOnce = true;
        return this;
    }

    /** The value served for reads of uuid from now on (null: reads fail). */
    public void set(GattCharacteristicUuid uuid, byte[] value) {
        values.put(uuid, value);
    }

    /** A scan result (this signal strength) whose record holds flags, its name and the service UUID. */
    public void advertise(int rssi) {
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        // 3 bytes of flags, 2 plus the name, and 18 for the UUID structure. "Player-1" gives 3 +
        // 10 + 18 = 31 bytes.
        byte[] record = new byte[3 + 2 + label.length + 18];
        // A structure's length byte counts its type byte, hence label.length + 1.
        System.arraycopy(new byte[]{2, 0x01, 0x06, (byte) (label.length + 1), 0x09}, 0, record, 0, 5);
        System.arraycopy(label, 0, record, 5, label.length);
        int at = 5 + label.length;
        // The type byte plus the UUID's 16 bytes.
        record[at] = 17;
        record[at + 1] = 0x06;
        for (int i = 0; i < 8; i++) {
            // 128-bit UUIDs go least significant byte first.
            record[at + 2 + i] = (byte) (SERVICE.getLeastSignificantBits() >> (8 * i));
            // The most significant half fills bytes 10 to 17, after the least significant half.
            record[at + 10 + i] = (byte) (SERVICE.getMostSignificantBits() >> (8 * i));
        }
        advertise(rssi, record);
    }

    /** A scan result with this raw record: kept for later scans, given to running ones (once Bluetooth is on). */
    public void advertise(int rssi, byte[] record) {
        advertised.add(new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime()));
        announce();
    }

    private void announce() {
        BluetoothLeScanner scanner = AppHost.adapter().getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off, so results stay in advertised and each tick
        // tries again.
        while (scanner != null && !advertised.isEmpty()) {
            ScanResult result = advertised.remove(0);
            // Added to the shadow for scans started later, then handed to the scans running now.
            shadowOf(scanner).addScanResult(result);
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Whether the app holds an open, connected GATT connection to the player. */
    public boolean connected() {
        return link != null && !shadowOf(link.gatt).isClosed() && shadowOf(link.gatt).isConnected();
    }

    /** The values the app wrote to uuid, oldest first (all connections). */
    public List<byte[]> writes(GattCharacteristicUuid uuid) {
        List<byte[]> out = new ArrayList<>();
        // The list is copied under the lock while the IO thread may still append.
        synchronized (writes) {
            for (SimpleEntry<GattCharacteristicUuid, byte[]> write : writes) {
                if (write.getKey() == uuid) {
                    out.add(write.getValue());
                }
            }
        }
        return out;
    }

    /** Whether the app ever wrote exactly these bytes to uuid. */
    public boolean wrote(GattCharacteristicUuid uuid, int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            expected[i] = (byte) bytes[i];
        }
        // The whole value must match: wrote(X, 1) does not match a write of {1, 0}.
        return writes(uuid).stream().anyMatch(value -> Arrays.equals(value, expected));
    }

    /** Whether the app asked for activation (wrote 0x01 to ACTIVATION_REQUEST). */
    public boolean activationRequested() {
        return wrote(GattCharacteristicUuid.ACTIVATION_REQUEST, 1);
    }

    /** Whether the app enabled notifications of uuid on the current connection. */
    public boolean notifying(GattCharacteristicUuid uuid) {
        synchronized (notifying) {
            return notifying.contains(uuid);
        }
    }

    /**
     * Sets uuid's value and, if connected and the app enabled its notifications, notifies the app;
     * returns whether it was sent. The app handles it while time runs.
     */
    public boolean notify(GattCharacteristicUuid uuid, byte[] value) {
        set(uuid, value);
        // Only the current connection's characteristics are used; a notification is never sent on
        // an older link.
        BluetoothGattCharacteristic characteristic = connected() ? link.characteristics.get(uuid) : null;
        if (characteristic == null || !notifying(uuid)) {
            return false;
        }
        // The characteristic and the callback each get their own copy, so neither shares the array
        // kept by set.
        characteristic.setValue(value.clone());
        link.app.onCharacteristicChanged(link.gatt, characteristic, value.clone());
        return true;
    }

    /** The player's answer to the activation request: 1 allows, 0 refuses. */
    public boolean activation(int result) {
        return notify(GattCharacteristicUuid.ACTIVATION_RESULT, new byte[]{(byte) result});
    }

    /** The link drops (player off or out of range); the app is told it is disconnected. */
    public void drop() {
        if (connected()) {
            shadowOf(link.gatt).notifyDisconnection(address);
        }
    }

    /** One GATT connection the app opened, with the service the player serves on it. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<GattCharacteristicUuid, BluetoothGattCharacteristic> characteristics =
                new EnumMap<>(GattCharacteristicUuid.class);

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            // The app's callback is taken before this Link replaces it (below), so every shadow
            // callback passes through the player first.
            this.app = shadowOf(gatt).getGattCallback();
            Map<String, BluetoothGattService> services = new HashMap<>();
            for (GattCharacteristicUuid uuid : GattCharacteristicUuid.values()) {
                // nul names no characteristic; missing ones are left out of the service.
                if (uuid == GattCharacteristicUuid.nul || missing.contains(uuid)) {
                    continue;
                }
                // Characteristics sharing a serviceUuid string go under one service.
                BluetoothGattService service = services.computeIfAbsent(text(uuid, "serviceUuid"), id ->
                        new BluetoothGattService(UUID.fromString(id), BluetoothGattService.SERVICE_TYPE_PRIMARY));
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        UUID.fromString(text(uuid, "characteristicUuid")),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                // The shadow calls back for a read only when the characteristic holds a value.
                characteristic.setValue(new byte[0]);
                service.addCharacteristic(characteristic);
                characteristics.put(uuid, characteristic);
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
            services.values().forEach(shadowOf(gatt)::addDiscoverableService);
            shadowOf(gatt).setGattCallback(this);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        // The shadow calls the three below on the app's IO thread, inside the command: held.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            GattCharacteristicUuid uuid = GattCharacteristicUuid.findByUuid(characteristic.getUuid().toString());
            hold(characteristic, () -> {
                byte[] value = values.get(uuid);
                // A value that was never set, or set to null, gives an empty value and
                // GATT_FAILURE.
                characteristic.setValue(value == null ? new byte[0] : value.clone());
                app.onCharacteristicRead(gatt, characteristic, characteristic.getValue(),
                        value == null ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            GattCharacteristicUuid uuid = GattCharacteristicUuid.findByUuid(characteristic.getUuid().toString());
            synchronized (writes) {
                // Recorded at once on the IO thread; only the completion is held.
                writes.add(new SimpleEntry<>(uuid, characteristic.getValue().clone()));
            }
            hold(characteristic, () -> app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            GattCharacteristicUuid uuid = GattCharacteristicUuid.findByUuid(
                    descriptor.getCharacteristic().getUuid().toString());
            synchronized (notifying) {
                // Any other value, e.g. disable, turns notifications off.
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(uuid);
                } else {
                    notifying.remove(uuid);
                }
            }
            hold(descriptor, () -> app.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        }

        private void hold(Object target, Runnable answer) {
            if (atOnce) {
                answer.run();
                return;
            }
            synchronized (pending) {
                // The calling thread is the app's IO thread; its state later shows when the answer
                // can be given.
                pending.add(new Pending(this, Thread.currentThread(), target, answer));
            }
        }
    }

    /** A completion callback held until the app's IO thread waits for it. */
    private static final class Pending {
        final Link link;
        final Thread io;
        final Object target;
        final Runnable answer;

        Pending(Link link, Thread io, Object target, Runnable answer) {
            this.link = link;
            this.io = io;
            this.target = target;
            this.answer = answer;
        }

        boolean ready() {
            // A terminated thread counts as ready, so its answer never blocks the queue behind it.
            return io.getState() == Thread.State.WAITING || io.getState() == Thread.State.TERMINATED;
        }
    }

    /**
     * Every 5 ms of looper time: hands on scan results kept while Bluetooth was off, connects the app's new GATT connections (notifications start
     * off) and answers the held commands whose IO thread waits, one per characteristic or
     * descriptor per tick, since the app reads a value only when its posted handler runs.
     */
    private void tick() {
        announce();
        // The shadow's gatt list is copied so it can be walked while Links are added.
        for (BluetoothGatt gatt : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
            // Each gatt is linked once. A closed one gets a Link but is never connected or made
            // current.
            if (!links.containsKey(gatt)) {
                links.put(gatt, new Link(gatt));
                if (!shadowOf(gatt).isClosed()) {
                    link = links.get(gatt);
                    synchronized (notifying) {
                        // Notifications start off on each new connection.
                        notifying.clear();
                    }
                    shadowOf(gatt).notifyConnection(address);
                }
            }
        }
        // The targets already answered this tick; a second command on the same one waits for the
        // next tick.
        Set<Object> answered = new HashSet<>();
        // After each answer, up to 2 ms is allowed for the IO thread to send its next command and
        // wait.
        long end = System.nanoTime() + 2_000_000L;
        while (true) {
            Pending next;
            synchronized (pending) {
                next = pending.peekFirst();
                // Only the head is taken, so answers keep their order; a head that is not ready
                // holds back the rest.
                if (next != null && next.ready() && !answered.contains(next.target)) {
                    pending.removeFirst();
                } else {
                    next = null;
                }
            }
            if (next != null) {
                answered.add(next.target);
                // Answers for a gatt closed since are dropped, but still leave the queue.
                if (!shadowOf(next.link.gatt).isClosed()) {
                    next.answer.run();
                }
                end = System.nanoTime() + 2_000_000L;
            } else if (answered.isEmpty() || System.nanoTime() > end) {
                break;
            } else {
                Thread.yield();
            }
        }
        // 5 ms of looper time until the next tick.
        handler.postDelayed(this::tick, 5);
    }

    private static String text(GattCharacteristicUuid uuid, String field) {
        try {
            // The enum's private field read by reflection; a missing field throws
            // IllegalStateException.
            Field f = GattCharacteristicUuid.class.getDeclaredField(field);
            f.setAccessible(true);
            return (String) f.get(uuid);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the demo player answers to a read of each characteristic (its reply comes to onCharacteristicRead). */
    private void demoValues() {
        DemoDevice demo = new DemoDevice();
        demo.connect((GattTransport.GattCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GattTransport.GattCallback.class}, (proxy, method, args) -> {
                    // Only successful replies (status 0) are kept; other characteristics get no
                    // value, so reads of them fail.
                    if (method.getName().equals("onCharacteristicRead") && (int) args[1] == 0) {
                        Characteristic reply = (Characteristic) args[0];
                        values.put(reply.getUuid(), reply.getValue().clone());
                    }
                    return null;
                }));
        for (GattCharacteristicUuid uuid : GattCharacteristicUuid.values()) {
            if (uuid != GattCharacteristicUuid.nul) {
                // One read per characteristic the demo knows; nul is skipped.
                demo.handleRead(new Characteristic.MessageCommand(uuid));
            }
        }
        demo.stop();
    }
}
