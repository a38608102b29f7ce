/*
 * Sets up the vendor services that the banner service looks up by name, starts the service under
 * Robolectric and prints, for each banner window, the message, the last access line and whether
 * the emergency call button is visible. The other tests reuse registerServices and windows.
 * registerServices must run before the service is built so that those names resolve. windows reads
 * back whatever the window manager holds at the moment it is called.
 */
package com.samsung.android.mdm;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;
import android.os.PersonaManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.multiwindow.MultiWindowFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * The start: does the host's part under Robolectric and prints what the banner window shows.
 * Run it with: mvn -q test -Dtest=DodBannerStart
 */
@RunWith(RobolectricTestRunner.class)
public class DodBannerStart {

    /**
     * Registers the vendor's services under the names that the code asks for, on the application's
     * base context that the service is attached to.
     */
    static SecurityPolicy registerServices(String rebootBannerText, PersonaManager persona) {
        Application app = RuntimeEnvironment.getApplication();
        // Shadow.extract gives Robolectric's shadow of the base context. Registering a name again
        // replaces the earlier object, which lets a test swap in a policy with other text after
        // setUp.
        ShadowContextImpl host = Shadow.extract(app.getBaseContext());
        SecurityPolicy policy = new SecurityPolicy(rebootBannerText);
        host.setSystemService("enterprise_policy", new EnterpriseDeviceManager(policy));
        host.setSystemService("multiwindow_facade", new MultiWindowFacade(app));
        host.setSystemService("persona", persona);
        // Returned so callers can seed the stored date and read back the visible status and date
        // that the service writes.
        return policy;
    }

    /** The windows that are up now. */
    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // getViews lists the views added through this window manager and not yet removed, so an
        // empty list means no banner is up.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void start() {
        // Null text leaves the banner to its default message, and false means no kiosk container.
        registerServices(null, new PersonaManager(false));
        // Only create runs, so onCreate alone adds the banner window; no start command is sent.
        Robolectric.buildService(DodBanner.class).create();
        // Prints nothing when no window was added.
        for (View banner : windows()) {
            System.out.println(((TextView) banner.findViewById(R.id.banner_message)).getText());
            System.out.println(((TextView) banner.findViewById(R.id.lastAccessDate)).getText());
            System.out.println("Emergency call shown: "
                    + (banner.findViewById(R.id.emergencyCall).getVisibility() == View.VISIBLE));
        }
    }
}
