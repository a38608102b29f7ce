/*
 * Drives the banner service through its life cycle and reads the results from Robolectric shadows
 * and settings. On create, the service adds one window titled Dod_Banner, marks the policy
 * visible, disables status bar expansion and sets multi_window_enabled to 0. Agreeing stores the
 * time, removes the window, restores both settings and stops the service. Ringing hides the
 * banner, and the following idle brings back the same view. The emergency button hides the banner
 * and starts the emergency dialer; a poll on the service's handler shows the banner again once
 * another package is on top. setUp registers fresh services and enables multi-window before each
 * test.
 */
package com.samsung.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.StatusBarManager;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersonaManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatusBarManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DodBannerTest {

    private static final String ADMIN_TEXT = "Authorized use only.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Same pattern as the stored date. kk is the hour as 1 to 24, so midnight prints as 24.
     * Locale.US keeps month names parseable whatever the default locale.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy kk:mm:ss z", Locale.US);
    private SecurityPolicy policy;

    @Before
    public void setUp() {
        policy = DodBannerStart.registerServices(ADMIN_TEXT, new PersonaManager(false));
        // Starts enabled so the tests can watch the service turn it to 0 and back to 1.
        Settings.System.putInt(resolver, "multi_window_enabled", 1);
    }

    private ServiceController<DodBanner> start() {
        return Robolectric.buildService(DodBanner.class).create();
    }

    private View banner() {
        List<View> windows = DodBannerStart.windows();
        // Fails unless exactly one window is up, which also catches a banner added twice.
        assertEquals(1, windows.size());
        return windows.get(0);
    }

    private String text(int id) {
        return ((TextView) banner().findViewById(id)).getText().toString();
    }

    private int statusBarFlags() {
        // Reads the flags last passed to StatusBarManager.disable, as the shadow recorded them.
        ShadowStatusBarManager statusBar = Shadow.extract(app.getSystemService(Context.STATUS_BAR_SERVICE));
        return statusBar.getDisableFlags();
    }

    private int multiWindow() {
        // -1 only if the setting was never written, which setUp rules out.
        return Settings.System.getInt(resolver, "multi_window_enabled", -1);
    }

    private void setCallState(int state) {
        // The shadow passes the new state to registered call state listeners, which is how these
        // tests drive the service's ringing and idle handling.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(state);
    }

    private void setTopPackage(String pkg) {
        // A one-task list whose top activity belongs to pkg, so the service's poll sees pkg as the
        // top package.
        RunningTaskInfo task = new RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @Test
    public void startCoversScreenWithBannerAndLocksStatusBarAndMultiWindow() {
        // Date(0) formatted with the same pattern, so it parses and is expected after the prefix
        // unchanged.
        String stored = sdf.format(new Date(0));
        policy.setDeviceLastAccessDate(stored);
        start();

        assertEquals("Dod_Banner",
                ((WindowManager.LayoutParams) banner().getLayoutParams()).getTitle().toString());
        assertTrue(banner() instanceof DodView);
        assertEquals(ADMIN_TEXT, text(R.id.banner_message));
        assertEquals("Last Access : " + stored, text(R.id.lastAccessDate));
        assertTrue(policy.isDodBannerVisible());
        // Only DISABLE_EXPAND, so the shade is blocked and nothing else is disabled.
        assertEquals(StatusBarManager.DISABLE_EXPAND, statusBarFlags());
        assertEquals(0, multiWindow());
    }

    @Test
    public void startWithoutAdminTextOrStoredDateShowsDefaultMessageAndEmptyDate() {
        // A fresh policy with no text and no stored date replaces the one from setUp under the
        // same names.
        policy = DodBannerStart.registerServices(null, new PersonaManager(false));
        start();

        assertEquals(app.getString(R.string.dod_message), text(R.id.banner_message));
        // A missing date still shows the prefix, with nothing after it.
        assertEquals("Last Access : ", text(R.id.lastAccessDate));
    }

    @Test
    public void storedDateThatDoesNotParseLeavesDateAndMessageAsInflated() {
        // Does not match the pattern. The date field stays empty, and the administrator text is
        // not put in, yet the banner is still marked visible.
        policy.setDeviceLastAccessDate("yesterday");
        start();

        assertEquals("", text(R.id.lastAccessDate));
        assertEquals(app.getString(R.string.dod_message), text(R.id.banner_message));
        assertTrue(policy.isDodBannerVisible());
    }

    @Test
    public void agreeStoresDateRemovesBannerRestoresAndStops() throws Exception {
        ServiceController<DodBanner> service = start();
        banner().findViewById(R.id.agreeButton).performClick();

        assertFalse(policy.isDodBannerVisible());
        // Parsing with the same pattern checks the stored format, and the one-minute window checks
        // that the stored value is the time of agreeing.
        long agreed = sdf.parse(policy.getDeviceLastAccessDate()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - agreed) < 60_000);
        assertTrue(DodBannerStart.windows().isEmpty());
        assertEquals(StatusBarManager.DISABLE_NONE, statusBarFlags());
        // Back to 1 because setUp enabled it before the service turned it off.
        assertEquals(1, multiWindow());
        // True once the service called stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // no longer listening: a call that ends does not bring the banner back
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(DodBannerStart.windows().isEmpty());

        // A second start shows the date that agreeing stored.
        start();
        assertEquals("Last Access : " + policy.getDeviceLastAccessDate(), text(R.id.lastAccessDate));
    }

    @Test
    public void agreeLeavesMultiWindowOffWhenItWasOff() {
        // Overrides setUp: multi-window is off before the start, so agreeing must restore 0, not
        // 1.
        Settings.System.putInt(resolver, "multi_window_enabled", 0);
        start();
        banner().findViewById(R.id.agreeButton).performClick();

        assertEquals(0, multiWindow());
    }

    @Test
    public void emergencyCallStartsDialerAndShowsBannerAgainOnceDialerLeavesTop() {
        DodBanner service = start().get();
        banner().findViewById(R.id.emergencyCall).performClick();

        assertTrue(DodBannerStart.windows().isEmpty());
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.phone.EmergencyDialer.DIAL", dial.getAction());
        assertEquals(new ComponentName("com.android.phone", "com.android.phone.EmergencyDialer"),
                dial.getComponent());
        // Exactly these two flags: the dialer gets a task of its own and stays out of recents.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
                dial.getFlags());

        setTopPackage("com.android.phone");
        // Advances the handler's looper clock by 100 ms so that delayed polls due in that time
        // run. With the dialer on top, the banner stays hidden.
        shadowOf(service.getHandler().getLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(DodBannerStart.windows().isEmpty());

        // a call that rings while the dialer is up leaves the hidden banner to the dialer's poll
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(DodBannerStart.windows().isEmpty());

        setTopPackage("com.android.launcher");
        shadowOf(service.getHandler().getLooper()).idleFor(Duration.ofMillis(100));
        // Runs work posted to the main looper before the window is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The banner that comes back keeps the administrator text and disables status bar
        // expansion again.
        assertEquals(ADMIN_TEXT, text(R.id.banner_message));
        assertEquals(StatusBarManager.DISABLE_EXPAND, statusBarFlags());
    }

    @Test
    public void emergencyCallIsHiddenWhenDeviceIsNotVoiceCapable() {
        // With no voice capability, the button is expected to be GONE, taking no space, rather
        // than just invisible.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setVoiceCapable(false);
        start();

        assertEquals(View.GONE, banner().findViewById(R.id.emergencyCall).getVisibility());
    }

    @Test
    public void ringingHidesBannerAndIdleShowsSameBannerAgain() {
        ServiceController<DodBanner> service = start();
        View shown = banner();

        setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing removes the window and lifts both locks, but the service keeps running so it can
        // catch the end of the call.
        assertTrue(DodBannerStart.windows().isEmpty());
        assertEquals(StatusBarManager.DISABLE_NONE, statusBarFlags());
        assertEquals(1, multiWindow());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        setCallState(TelephonyManager.CALL_STATE_IDLE);
        // assertSame: idle adds back the very view that ringing removed, not a newly inflated one.
        assertSame(shown, banner());
        assertEquals(StatusBarManager.DISABLE_EXPAND, statusBarFlags());
        assertEquals(0, multiWindow());
    }

    @Test
    public void idleWithoutRingingChangesNothing() {
        start();
        // IDLE with no RINGING before it neither adds a second window nor changes the status bar
        // flags.
        setCallState(TelephonyManager.CALL_STATE_IDLE);

        banner();
        assertEquals(StatusBarManager.DISABLE_EXPAND, statusBarFlags());
    }
}
