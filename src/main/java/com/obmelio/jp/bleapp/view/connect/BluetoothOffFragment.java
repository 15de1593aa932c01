/*
 * Shows the prompt to turn Bluetooth on; its other lifecycle hooks add nothing.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmelio.jp.onkyodapcontroller.R;

public class BluetoothOffFragment extends ConnectBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the htmlLang resource is "ja" the Japanese text is a format string given "Android"
        // as its argument; any other language uses the plain string. attachToRoot is false because
        // the fragment manager adds the view to container.
        View view = inflater.inflate(R.layout.fragment_connect_bluetooth_off, container, false);
        ((TextView)view.findViewById(R.id.message_label)).setText(
                "ja".equals(getResources().getString(R.string.htmlLang))
                        ? String.format(getResources().getString(R.string.connect_bluetooth_turnon_ja), "Android")
                        : getResources().getString(R.string.connect_bluetooth_turnon)
        );
        return view;
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
    }

    @Override
    protected void onAppReady() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
