/*
 * Base for activities that need the application's manager. onCreate calls onSetup only when
 * BleApplication already has a manager; otherwise it launches the startup activity and finishes.
 * On each resume, an activity that was set up gets onAppReady and then onPostReady. An activity
 * without a manager, or one that was never set up, sends the user to startup again. The lifecycle
 * overrides are final, so subclasses hook in only through the three callbacks.
 */
package com.obmelio.jp.bleapp.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obmelio.jp.bleapp.BleApplication;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set only in onCreate, and true only when onSetup ran.
     */
    private boolean initialized = false;

    protected abstract void onSetup(Bundle savedInstanceState);
    protected abstract void onAppReady();
    protected void onPostReady()
    {
    }

    private boolean isAppReady() {
        return ((BleApplication) getApplication()).getManager() != null;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAppReady()) {
            this.initialized = true;
            onSetup(savedInstanceState);
        }
        else {
            this.initialized = false;
            BleApplication.startStartupActivity(this);
            finish();
        }
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        if (isAppReady() && this.initialized) {
            onPostReady();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // initialized stays false when onCreate bailed out, so a finishing activity never runs
        // onAppReady.
        if (isAppReady() && this.initialized) {
            onAppReady();
        }
        else {
            BleApplication.startStartupActivity(this);
        }
    }
}
