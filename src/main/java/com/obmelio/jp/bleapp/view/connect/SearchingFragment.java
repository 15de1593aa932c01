/*
 * Connection-screen fragment that only inflates the searching layout; its ready and pause
 * callbacks add nothing beyond the base class.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.jp.onkyodapcontroller.R;

public class SearchingFragment extends ConnectBaseFragment {

    @Override
    public void onAppReady() {
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached to the container here; the fragment manager adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_connect_searching, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
