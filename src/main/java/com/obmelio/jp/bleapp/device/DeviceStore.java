/*
 * Holds two persisted lists of saved devices, the known ones and the activated ones, each
 * serialized whole to its own file through AppFileStore. load must run before the other methods,
 * which use the lists directly; it reads both files and puts an empty list in place of one that is
 * missing or unreadable. Each add or remove changes a list while holding the shared static lock.
 * It then rewrites that list's file on a new thread, which takes the same lock, so the write does
 * not overlap those edits or other file access. Entries are matched by address without regard to
 * case.
 */
package com.obmelio.jp.bleapp.device;

import com.obmelio.jp.bleapp.AppFileStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceStore {
    /**
     * Static, so file reads, file writes and the list edits in the add and remove methods all
     * queue on this one monitor.
     */
    private static final Object lock = new Object();
    private static DeviceStore instance = null;
    /**
     * Null until load; replaced whole by a successful read or by clear.
     */
    private List<SavedDevice> devices;
    private List<SavedDevice> activatedDevices;
    private final Persistable deviceStorage = new Persistable() {
        @Override
        public String getFileName() {
            return "serialize_last_devices.dat";
        }

        @Override
        public void readFrom(ObjectInputStream ins) {
            try {
                devices = (ArrayList<SavedDevice>) ins.readObject();
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public void writeTo(ObjectOutputStream outs) {
            try {
                outs.writeObject(devices);
            } catch (Exception e) {
                // ignore
            }
        }
    };
    private final Persistable activatedStorage = new Persistable() {
        @Override
        public String getFileName() {
            return "serialize_activated_devices.dat";
        }

        @Override
        public void readFrom(ObjectInputStream ins) {
            try {
                activatedDevices = (ArrayList<SavedDevice>) ins.readObject();
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public void writeTo(ObjectOutputStream outs) {
            try {
                outs.writeObject(activatedDevices);
            } catch (Exception e) {
                // ignore
            }
        }
    };

    /**
     * Created on first call without reading storage, so load must follow.
     */
    public static DeviceStore getInstance() {
        if (instance == null) {
            instance = new DeviceStore();
        }
        return instance;
    }

    /**
     * A file that cannot be opened leaves the field unchanged without any report.
     */
    private void readStorage(Persistable storage) {
        synchronized (lock) {
            AppFileStore store = AppFileStore.getInstance();
            FileInputStream inStream = null;
            try {
                inStream = store.openInputFile(storage.getFileName());
                ObjectInputStream ins = new ObjectInputStream(inStream);
                try {
                    storage.readFrom(ins);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                inStream.close();
            } catch (Exception e) {
                // ignore
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Returns at once. The file is written on a new thread once that thread gets the lock, and it
     * serializes the list as it stands then, not as it was at the call.
     */
    public void writeStorage(final Persistable storage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    AppFileStore store = AppFileStore.getInstance();
                    FileOutputStream outStream = null;
                    try {
                        outStream = store.openOutputFile(storage.getFileName());
                        ObjectOutputStream outs = new ObjectOutputStream(outStream);
                        storage.writeTo(outs);
                        outStream.close();
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        if (outStream != null) {
                            try {
                                outStream.close();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * An existing address is replaced in place. For example, with "AA:BB" stored,
     * addDevice("aa:bb", "New") puts an entry with the new address text and name at the same
     * index. The file is rewritten even when nothing changed.
     */
    public void addDevice(String addr, String name) {
        SavedDevice newDevice = new SavedDevice(addr, name);
        synchronized (lock) {
            boolean alreadyHasDevice = false;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).matchesAddress(addr)) {
                    alreadyHasDevice = true;
                    devices.set(i, newDevice);
                    break;
                }
            }
            if (!alreadyHasDevice) {
                devices.add(newDevice);
            }
        }
        writeStorage(deviceStorage);
    }

    /**
     * Compares without regard to case and needs load to have run first.
     */
    public boolean isActivated(String addr) {
        synchronized (lock) {
            for (int i = 0; i < activatedDevices.size(); i++) {
                if (activatedDevices.get(i).matchesAddress(addr)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Both reads run on the calling thread, known devices first.
     */
    public void load() {
        readStorage(deviceStorage);
        if (devices == null) {
            devices = new ArrayList<SavedDevice>();
        }
        readStorage(activatedStorage);
        if (activatedDevices == null) {
            activatedDevices = new ArrayList<SavedDevice>();
        }
    }

    /**
     * Only the first matching entry is removed, and the file is rewritten only when one was.
     */
    public void removeDevice(String addr) {
        boolean hasBeenRemoved = false;
        synchronized (lock) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).matchesAddress(addr)) {
                    devices.remove(i);
                    hasBeenRemoved = true;
                    break;
                }
            }
        }
        if (hasBeenRemoved) {
            writeStorage(deviceStorage);
        }
    }

    /**
     * Follows the same replace-or-append rule as addDevice, applied to the activated list and its
     * file.
     */
    public void addActivatedDevice(String addr, String name) {
        SavedDevice newDevice = new SavedDevice(addr, name);
        synchronized (lock) {
            boolean alreadyHasDevice = false;
            for (int i = 0; i < activatedDevices.size(); i++) {
                if (activatedDevices.get(i).matchesAddress(addr)) {
                    alreadyHasDevice = true;
                    activatedDevices.set(i, newDevice);
                    break;
                }
            }
            if (!alreadyHasDevice) {
                activatedDevices.add(newDevice);
            }
        }
        writeStorage(activatedStorage);
    }

    /**
     * Replaces both lists in memory only; the stored files keep their entries until each list is
     * next written.
     */
    public void clear() {
        this.devices = new ArrayList<SavedDevice>();
        this.activatedDevices = new ArrayList<SavedDevice>();
    }

    public void removeActivatedDevice(String addr) {
        boolean hasBeenRemoved = false;
        synchronized (lock) {
            for (int i = 0; i < activatedDevices.size(); i++) {
                if (activatedDevices.get(i).matchesAddress(addr)) {
                    activatedDevices.remove(i);
                    hasBeenRemoved = true;
                    break;
                }
            }
        }
        if (hasBeenRemoved) {
            writeStorage(activatedStorage);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<SavedDevice> getDevices() {
        return devices;
    }

    /**
     * Each implementation pairs one file name with reading and writing one field of this store.
     */
    interface Persistable {
        String getFileName();

        void writeTo(ObjectOutputStream outs);

        void readFrom(ObjectInputStream ins);
    }

    /**
     * Written inside the stored lists by default serialization, so its fields are what each file
     * holds per device.
     */
    public static class SavedDevice implements Serializable {
        private final String address;
        private final String name;

        SavedDevice(String address, String name) {
            this.address = address;
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        /**
         * Ignores case; a null argument gives false.
         */
        public boolean matchesAddress(String address) {
            return getAddress().equalsIgnoreCase(address);
        }

        public String getName() {
            return name;
        }
    }

}
