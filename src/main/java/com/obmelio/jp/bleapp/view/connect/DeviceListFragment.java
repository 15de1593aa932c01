/*
 * Shows Bluetooth LE devices as a list in three groups (remembered devices, newly scanned ones and
 * demo ones) and lets the user open, connect or forget them. reloadList builds the whole row list
 * from BleScanner's known and scanned maps. The scan listener added in onAppReady then inserts or
 * updates rows one at a time as devices appear. Each DeviceItem row registers itself on device
 * objects for connection-state and RSSI callbacks and redraws its bound views from them. Those
 * registrations are removed through detachListeners before rows are discarded and in onPause,
 * which also removes the scan listener.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.device.BleDevice;
import com.obmelio.jp.bleapp.device.BleDevice.ConnectionState;
import com.obmelio.jp.bleapp.device.BleDevice.RssiListener;
import com.obmelio.jp.bleapp.device.BleDevice.StateListener;
import com.obmelio.jp.bleapp.device.BleScanner;
import com.obmelio.jp.bleapp.device.DeviceStore.SavedDevice;
import com.obmelio.jp.bleapp.LogHelper.Logger;
import com.obmelio.jp.bleapp.view.ListItems.Item;
import com.obmelio.jp.bleapp.view.ListItems.ItemAdapter;
import com.obmelio.jp.bleapp.view.ListItems.TitleItem;
import com.obmelio.jp.bleapp.view.ListItems.ViewHolder;
import com.obmelio.jp.bleapp.view.widget.TitledAlertBuilder;
import com.obmelio.jp.onkyodapcontroller.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends ConnectBaseFragment {

    /**
     * Set in onViewReady; reloadList calls setAdapter on it whenever an activity is attached, so
     * it must be set before the first reload.
     */
    ListView deviceList;

    /**
     * True once a found-devices header is in items; reloadList always adds that header and sets
     * this, and onDeviceFound checks it before inserting a header of its own.
     */
    boolean headerAdded = false;

    /**
     * Forwards each scan hit to onDeviceFound; Bluetooth on/off changes are ignored.
     */
    private BleScanner.ScanListener listener = new BleScanner.ScanListener() {

        @Override
        public void onBluetoothStateChanged(BleScanner scanner, boolean enabled) {
        }

        @Override
        public void onDeviceFound(BleScanner scanner, BleDevice device) {
            DeviceListFragment.this.onDeviceFound(device);
        }

    };
    /**
     * Rows shown by the adapter, replaced wholesale by reloadList; onDeviceFound inserts into this
     * same list and then notifies the adapter.
     */
    List<Item> items;
    ItemAdapter adapter;

    /**
     * An address missing from the known-devices map gets a new FOUND row; a known address instead
     * hands the scanned object to its existing rows so those rows start tracking its RSSI.
     */
    private void onDeviceFound(BleDevice device) {
        if (!BleScanner.getInstance().getKnownDevices().containsKey(device.getAddress())) {
            Logger.log("update FoundDevice " + device.getName());
            if (!headerAdded) {
                // Index size minus two puts the new entry ahead of the last two entries; with five
                // items it lands at index 3, and the old entries at 3 and 4 move to 4 and 5.
                items.add(items.size() - 1 - 1,
                        new FoundDevicesHeader(getString(R.string.list_found_device)));
                headerAdded = true;
            }
            items.add(items.size() - 1 - 1, new DeviceItem(DeviceType.FOUND, device.getAddress(),
                    device.getName()));
        } else {
            // Every row whose address matches, compared without case, is offered the device;
            // attachFoundDevice ignores it if that row already holds one.
            for (Item item : items) {
                if (item instanceof DeviceItem) {
                    DeviceItem deviceItem = (DeviceItem)item;
                    if (deviceItem.matchesDevice(device)) {
                        deviceItem.attachFoundDevice(device);
                    }
                }
            }

        }
        adapter.notifyDataSetChanged();
    }

    private void showForgetDialog(final String macAddress, String name) {
        // No dialog is built while the fragment has no activity, since the builder and the string
        // lookups need one.
        if (getActivity() != null) {
            TitledAlertBuilder builder = new TitledAlertBuilder(getActivity());
            builder.setTitleText(name).setMessage(getString(R.string.list_forget_device))
                    .setNegativeButton(getResources().getString(R.string.list_forget_device_cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setPositiveButton(
                            getResources().getString(R.string.list_forget_device_yes),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list is rebuilt after forgetting, so the device moves
                                    // out of the my-devices group and can reappear under found
                                    // devices if it is still in the scanned map and no longer
                                    // known.
                                    BleScanner.getInstance().forgetDevice(macAddress);
                                    reloadList();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    }).show();
        }
    }

    /**
     * Rebuilds the list in a fixed order: my devices (only when any are known), found devices,
     * then demo devices (scanned ones for which isDemo holds).
     */
    private void reloadList() {
        headerAdded = false;
        BleScanner scanner = BleScanner.getInstance();

        // Old rows hold listeners on device objects; detachListeners drops them so discarded rows
        // stop receiving callbacks.
        if (items != null) {
            for (Item item : items) {
                item.detachListeners();
            }
        }

        items = new ArrayList<Item>();
        // The my-devices header is added only when at least one known device exists; the
        // found-devices and demo headers are always added, even with no rows under them.
        if (scanner.getKnownDevices().values().size() != 0) {
            items.add(new MyDevicesHeader(getString(R.string.list_my_device)));
            for (SavedDevice device : scanner.getKnownDevices().values()) {
                Logger.log("add MyDevice " + device.getName());
                items.add(new DeviceItem(DeviceType.LAST_CONNECTED, device.getAddress(), device.getName()));
            }
        }
        items.add(new FoundDevicesHeader(getString(R.string.list_found_device)));
        headerAdded = true;
        // Scanned devices are split by isDemo: those without it go under found devices,
        // those with it under the demo header, and known devices go in neither.
        for (BleDevice device : scanner.getScannedDevices().values()) {
            if (!scanner.getKnownDevices().containsKey(device.getAddress())
                    && !device.isDemo()) {
                Logger.log("add FoundDevice " + device.getName());
                items.add(new DeviceItem(DeviceType.FOUND, device.getAddress(), device.getName()));
            }
        }
        // The demo header reuses MyDevicesHeader, so it gets the plain header layout rather than
        // the found-devices one.
        items.add(new MyDevicesHeader(getString(R.string.list_demo_device)));
        for (BleDevice device : scanner.getScannedDevices().values()) {
            if (!scanner.getKnownDevices().containsKey(device.getAddress())
                    && device.isDemo()) {
                Logger.log("add DemoDevice " + device.getName());
                items.add(new DeviceItem(DeviceType.FOUND, device.getAddress(), device.getName()));
            }
        }
        // A fresh ItemAdapter is bound to the new items list only while an activity is attached.
        if (getActivity() != null) {
            adapter = new ItemAdapter(getActivity(), items);
            deviceList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAppReady() {
        // The same listener object is removed in onPause, so each registration here is paired with
        // that removal.
        BleScanner.getInstance().addListener(listener);
        reloadList();
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        deviceList = (ListView) view.findViewById(R.id.device_list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View deviceListView = inflater.inflate(R.layout.fragment_connect_device_list, container, false);
        TextView txtTurnOn = (TextView) deviceListView.findViewById(R.id.turnon_label);
        // The label joins two string resources with a single space between them.
        txtTurnOn.setText(getString(R.string.list_device_turnon) + " " + getString(R.string.list_device_turnon_2));
        return deviceListView;
    }

    @Override
    public void onPause() {
        // Stops scan callbacks and removes each row's device listeners so the paused fragment's
        // rows get no further updates; the rows themselves stay in items.
        BleScanner.getInstance().removeListener(listener);
        if (items != null) {
            for (Item item : items) {
                item.detachListeners();
            }
        }

        super.onPause();
    }

    /**
     * View references looked up once in initHolder and reused on each bind; diveView opens the
     * forget dialog on rows of known devices.
     */
    private static class DeviceViewHolder extends ViewHolder {

        TextView nameView;
        TextView addressView;
        ImageView stateView;
        ImageView rssiView;
        ImageView diveView;
    }

    /**
     * LAST_CONNECTED marks rows built from known devices, which show the forget icon; FOUND marks
     * scanned rows, including demo ones.
     */
    enum DeviceType {
        LAST_CONNECTED, FOUND,
    }

    private class FoundDevicesHeader extends TitleItem {

        FoundDevicesHeader(String title) {
            super(title);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_device_list_header_with_progress;
        }
    }

    private class MyDevicesHeader extends TitleItem {

        MyDevicesHeader(String title) {
            super(title);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.layout_device_list_header;
        }

    }

    /**
     * One list row per device address. It listens to state changes only when it is the selected
     * device, and to RSSI changes only while a scanned device with its address is known.
     */
    private class DeviceItem extends Item implements StateListener, RssiListener {

        private final DeviceType type;

        private final String address;

        private final String name;

        /**
         * Set only when the selected device had this address at construction and final afterwards,
         * so a later change of selection shows up only after a reload.
         */
        private final BleDevice activeDevice;

        /**
         * The scanned object for this address, taken from the scanned map at construction or later
         * through attachFoundDevice; while null, the RSSI icon is hidden.
         */
        private BleDevice foundDevice;

        @Override
        public void onStateChanged(BleDevice device, ConnectionState state) {
            // Callbacks can arrive while the row is not bound to a view, or for a layout without
            // the state image; then nothing is drawn.
            if ((getBoundHolder() == null) || (((DeviceViewHolder)getBoundHolder()).stateView == null)) {
                return;
            }

            // Only ACTIVE shows the state icon; every other state hides it, matching what
            // bindDevice draws.
            switch (state) {
                case ACTIVE:
                    ((DeviceViewHolder)getBoundHolder()).stateView.setVisibility(View.VISIBLE);
                    break;
                default:
                    ((DeviceViewHolder)getBoundHolder()).stateView.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        @Override
        public void onRssiChanged(BleDevice device, Integer rssi) {
            updateRssi((DeviceViewHolder)getBoundHolder(), rssi);
        }

        private void updateRssi(DeviceViewHolder holder, Integer rssi) {
            if (holder == null || holder.rssiView == null) {
                return;
            }
            // A null reading or 127 hides the icon instead of choosing a strength.
            if (rssi == null || rssi == 127) {
                holder.rssiView.setVisibility(View.INVISIBLE);
                return;
            }
            Drawable d;
            // Four bands from strongest: -17 and above, -54 and above, -91 and above, then the
            // rest; for example -60 fails the -54 test but passes -91 and picks strength 3.
            if (rssi >= -17) {
                d = getResources().getDrawable(R.drawable.cmn_ble_strength_1);
            } else if (rssi >= -54) {
                d = getResources().getDrawable(R.drawable.cmn_ble_strength_2);
            } else if (rssi >= -91) {
                d = getResources().getDrawable(R.drawable.cmn_ble_strength_3);
            } else {
                d = getResources().getDrawable(R.drawable.cmn_ble_strength_4);
            }
            holder.rssiView.setImageDrawable(d);
            holder.rssiView.setVisibility(View.VISIBLE);
        }

        public DeviceItem(DeviceType type, String macAddress, String name) {
            super();
            this.type = type;
            this.address = macAddress;
            this.name = name;
            foundDevice = BleScanner.getInstance().getScannedDevices().get(macAddress);
            BleDevice active = BleScanner.getInstance().getSelectedDevice();
            // Addresses are compared ignoring case, as in matchesDevice and the tap handler.
            if (active != null && active.getAddress().equalsIgnoreCase(address)) {
                this.activeDevice = active;
                this.activeDevice.addStateListener(this);
            } else {
                this.activeDevice = null;
            }
            if (foundDevice != null) {
                foundDevice.addRssiListener(this);
            }
        }

        public boolean matchesDevice(BleDevice device) {
            return address.equalsIgnoreCase(device.getAddress());
        }

        protected void bindDevice(DeviceViewHolder holder, View view) {
            holder.nameView.setText(name);
            holder.addressView.setText(address);

            if (activeDevice != null) {
                switch (activeDevice.getState()) {
                    case ACTIVE:
                        holder.stateView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.stateView.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                holder.stateView.setVisibility(View.INVISIBLE);
            }

            if (type == DeviceType.LAST_CONNECTED) {
                holder.diveView.setVisibility(View.VISIBLE);
                holder.diveView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showForgetDialog(address, name);
                    }
                });
            } else {
                holder.diveView.setVisibility(View.INVISIBLE);
            }

            // Draws the current RSSI once at bind time; later readings arrive through
            // onRssiChanged.
            updateRssi(holder, foundDevice == null ? null : foundDevice.getRssi());

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // ACTION_DOWN arms the press and highlights the row; returning true
                            // keeps the rest of the gesture coming to this listener.
                            pressed = true;
                            view.setSelected(true);
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (pressed) {
                                pressed = false;
                                // On release of an armed press, BleApplication.deactivate runs
                                // first. Then, if the selected device has this address and is
                                // active, playback opens; otherwise this address is selected and
                                // the connect screen is shown.
                                BleApplication.deactivate();

                                BleDevice device = BleScanner.getInstance().getSelectedDevice();
                                if (getActivity() != null) {
                                    if (device != null && device.getAddress().equalsIgnoreCase(address) && device.isActive()) {
                                        BleApplication.startPlaybackActivity(getActivity());
                                    } else {
                                        BleScanner.getInstance().selectDevice(address);
                                        ((ConnectionActivity) getActivity()).showConnect();
                                    }
                                }
                            }
                            view.setSelected(false);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Moves stay consumed only while a press is armed.
                            return pressed;
                        // Cancel or outside clears the press, so a later ACTION_UP only removes
                        // the highlight.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            pressed = false;
                            view.setSelected(false);
                            return true;
                        default:
                            return false;
                    }
                }
            });
            // Clears any press left from an earlier bind, since pressed lives on the item and not
            // on the view.
            pressed = false;
        }

        protected DeviceViewHolder initHolder(View view) {
            DeviceViewHolder holder = new DeviceViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.device_name);
            holder.addressView = (TextView) view.findViewById(R.id.mac_address);
            holder.stateView = (ImageView) view.findViewById(R.id.device_state);
            holder.diveView = (ImageView) view.findViewById(R.id.dive_image);
            holder.rssiView = (ImageView) view.findViewById(R.id.rssi_image);
            return holder;
        }

        @Override
        protected ViewHolder createHolder(View view) {
            return initHolder(view);
        }

        @Override
        protected void bindHolder(ViewHolder holder, View view) {
            bindDevice((DeviceViewHolder) holder, view);
        }

        private boolean pressed;

        @Override
        public int getLayoutId() {
            return R.layout.layout_device_list_cell;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        /**
         * Detaches this row's device listeners when the row is discarded or the fragment pauses.
         */
        @Override
        public void detachListeners() {
            // Called from reloadList and onPause; it undoes the listeners added in the constructor
            // and in attachFoundDevice.
            if (activeDevice != null) {
                activeDevice.removeStateListener(this);
            }
            if (foundDevice != null) {
                foundDevice.removeRssiListener(this);
            }
        }

        public void attachFoundDevice(BleDevice device) {
            // Only the first matching device is attached, so a repeat scan hit neither adds a
            // second RSSI listener nor replaces the device the row holds.
            if (foundDevice == null && matchesDevice(device)) {
                foundDevice = device;
                foundDevice.addRssiListener(this);
            }
        }
    }

}
