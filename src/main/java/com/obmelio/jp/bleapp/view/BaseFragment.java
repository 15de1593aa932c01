/*
 * Base for fragments that wait on the application's manager. Once the view exists and
 * BleApplication has a manager, onViewCreated calls onViewReady and each onResume calls
 * onAppReady. Otherwise both hooks are skipped silently, with no retry.
 */
package com.obmelio.jp.bleapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obmelio.jp.bleapp.BleApplication;

public abstract class BaseFragment extends Fragment {
    protected BleApplication app;

    protected abstract void onViewReady(View view, Bundle bundle);
    protected abstract void onAppReady();

    /**
     * Returns false while there is no view, such as before onViewCreated, and caches the
     * application from the view's context the first time a view is seen.
     */
    protected boolean isAppReady() {
        View view = getView();
        if (view != null) {
            if (this.app == null) {
                this.app = (BleApplication) view.getContext().getApplicationContext();
            }
            return this.app.getManager() != null;
        }
        else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (isAppReady()) {
            onAppReady();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAppReady()) {
            onViewReady(view, savedInstanceState);
        }
    }

}
