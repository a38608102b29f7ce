/*
 * Serves as the root view of the banner overlay and watches the Back key being pressed down. For a
 * user with id 100 or above, and no kiosk container on the device, it locks that user, opens the
 * parent user's home and ends the banner service. The key event is always passed on to normal
 * dispatch afterwards.
 */
package com.samsung.android.mdm;

import android.content.Context;
import android.os.PersonaManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class DodView extends LinearLayout {

    private final Context mContext;
    private final PersonaManager mPersona;

    public DodView(Context context) {
        super(context);
        mContext = context;
        mPersona = (PersonaManager) mContext.getSystemService("persona");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            int userId = android.os.Process.myUserHandle().getIdentifier();
            // back inside a container user locks it and returns to the parent's home
            if (mPersona != null && !mPersona.isKioskContainerExistOnDevice() && userId >= 100) {
                mPersona.lockPersona(userId);
                mPersona.launchPersonaHome(mPersona.getParentId(userId));
                DodBanner.getService().stopService(true);
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
