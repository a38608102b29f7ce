/*
 * Checks what the banner view does with the back key, depending on the user the process runs as.
 * In container user 100, back locks that container, launches the home of its parent, user 0, stops
 * the service and removes the window. For the owner, the banner stays up and nothing is locked.
 */
package com.samsung.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PersonaManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DodViewTest {

    /**
     * Kept as a field so the tests can read back which container was locked and whose home was
     * launched.
     */
    private final PersonaManager persona = new PersonaManager(false);

    @Before
    public void setUp() {
        DodBannerStart.registerServices(null, persona);
    }

    private void pressBack() {
        View banner = DodBannerStart.windows().get(0);
        // Sends only ACTION_DOWN, and the tests expect the view to act on it without an ACTION_UP.
        banner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backInContainerLocksItLaunchesParentHomeAndStops() {
        // Android uids are userId * 100000 + appId, so this uid is user 100 with app id 10001.
        ShadowProcess.setUid(100 * 100000 + 10001);
        ServiceController<DodBanner> service = Robolectric.buildService(DodBanner.class).create();
        pressBack();

        assertTrue(persona.isLocked(100));
        assertEquals(0, persona.getHomeUserId());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(DodBannerStart.windows().isEmpty());
    }

    @Test
    public void backForOwnerLeavesBannerUp() {
        // The uid is left at its default, which this test treats as the owner's, so back must
        // change nothing.
        ServiceController<DodBanner> service = Robolectric.buildService(DodBanner.class).create();
        pressBack();

        assertFalse(persona.isLocked(0));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, DodBannerStart.windows().size());
    }
}
