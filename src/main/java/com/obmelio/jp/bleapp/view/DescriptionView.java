/*
 * Two explanation screens for location access, each inflating its own layout and turning a tap on
 * button_frame into a call on the hosting StartupActivity: requestPermission for the permission
 * screen, openLocationSettings for the location-source screen. The activity is held only through a
 * weak reference, and each tap checks that it is still there before calling.
 */
package com.obmelio.jp.bleapp.view;

import android.app.Activity;
import android.view.View;

import com.obmelio.jp.onkyodapcontroller.R;

import java.lang.ref.WeakReference;

public abstract class DescriptionView extends ViewHolder {
    /**
     * Weak, so this view does not keep the activity reachable; get returns null once the activity
     * has been collected.
     */
    protected WeakReference<Activity> activityRef;

    public DescriptionView(Activity activity) {
        super(activity);
        activityRef = new WeakReference<>(activity);
    }

    protected Activity getActivity() {
        return (activityRef != null ? activityRef.get() : null);
    }

    public static class LocationPermissionDescription extends DescriptionView {
        public LocationPermissionDescription(Activity activity) {
            super(activity);
        }

        @Override
        public View createView() {
            View view = inflateView(R.layout.layout_description_locale_permission);
            view.findViewById(R.id.button_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast needs the host to be a StartupActivity.
                    if (getActivity() != null) {
                        ((StartupActivity)getActivity()).requestPermission();
                    }
                }
            });
            return view;
        }
    }

    public static class LocationSourceDescription extends DescriptionView {
        public LocationSourceDescription(Activity activity) {
            super(activity);
        }

        @Override
        public View createView() {
            View view = inflateView(R.layout.layout_description_locale_source);
            view.findViewById(R.id.button_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ((StartupActivity)getActivity()).openLocationSettings();
                    }
                }
            });
            return view;
        }
    }
}
