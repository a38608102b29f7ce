// Stand-in for the device vendor's multi-window service, which no registry serves: it turns
// multi-window on or off through the setting multi_window_enabled.
package com.samsung.android.multiwindow;

import android.content.Context;
import android.provider.Settings;

public class MultiWindowFacade {

    private final Context mContext;

    public MultiWindowFacade(Context context) {
        mContext = context;
    }

    public void updateMultiWindowSetting(String tag, boolean enable) {
        Settings.System.putInt(mContext.getContentResolver(), "multi_window_enabled", enable ? 1 : 0);
    }
}
