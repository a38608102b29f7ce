/*
 * Runs a background service that, on creation, puts a full-screen portrait overlay over
 * everything. The overlay shows a message, a last-access date and buttons, and while it is up the
 * service blocks status bar expansion and switches the multi-window setting off. Removing the
 * overlay restores both. The agree button saves the current time through the security policy and
 * ends the service. The emergency button removes the overlay and opens the emergency dialer, then
 * a handler thread polls every 100 ms until the phone app leaves the top and rebuilds the overlay
 * on the main thread. A call-state listener removes the overlay while ringing and re-adds it at
 * idle, with mBannerStatus recording which case applies.
 */
package com.samsung.android.mdm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.app.StatusBarManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.secutil.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.multiwindow.MultiWindowFacade;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DodBanner extends Service {

    // State of the banner window:
    // 1. VISIBLE : banner is shown displaying the text
    // 2. HIDDEN_INCOMING_CALL: banner removed while an incoming call rings
    // 3. HIDDEN_EMERGENCY_CALL: banner removed while the emergency dialer is used
    // 4. INVISIBLE: banner not shown yet
    enum Status {
        HIDDEN_INCOMING_CALL,
        HIDDEN_EMERGENCY_CALL,
        VISIBLE,
        INVISIBLE,
    }

    private static final String TAG = "DodBanner";

    private Button iAgree = null;
    private Button emergencyCall = null;
    private StatusBarManager mStatusBarManager = null;
    private HandlerThread mHandlerThread;
    private BannerHandler mHandler;
    private TextView lastAccessDate = null;
    /**
     * Holds the multi-window setting read just before it is switched off. Only a value of 1 makes
     * reenableMultiWindow turn it back on. Being static, it keeps its last value if a later read
     * fails.
     */
    private static int mIsMultiWindowEnabled;
    /**
     * Set in onCreate so DodView's back-key handling can reach the running service through
     * getService.
     */
    private static DodBanner mSelf = null;
    /**
     * Root view added to and removed from the window manager; reset replaces it with a new
     * instance each time it runs.
     */
    private DodView mDodBanner;
    private WindowManager mWindowManager;
    private SimpleDateFormat sdf;
    private TextView bannerText = null;
    private TelephonyManager mTelMgr;

    // Tracks why the banner is hidden so it can be shown again
    // once the call is over
    private Status mBannerStatus = Status.INVISIBLE;

    /**
     * Counts outstanding disableStatusBar calls under synchronized(this). Expansion is blocked on
     * the step from 0 to 1 and released only when the count returns to 0.
     */
    private int mStatusBarDisableCount;

    private EnterpriseDeviceManager mEDM;
    private SecurityPolicy mSecPolicy;
    private TelephonyManager mTelephonyManager;
    private MultiWindowFacade multiWindowFacade;

    /**
     * Runs on mHandlerThread's looper. Message code 1 is the only one acted on and triggers a
     * top-activity check; anything else, including null, is ignored.
     */
    private final class BannerHandler extends Handler {
        public BannerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message m) {
            if (m != null) {
                switch (m.what) {
                    case 1:
                        checkTopActivity();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // hide the banner while an incoming call rings and
    // show it again once the phone is idle
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing only hides a banner that is up; the service and this listener stay alive so
            // the banner can come back.
            if (state == TelephonyManager.CALL_STATE_RINGING && mBannerStatus == Status.VISIBLE) {
                mBannerStatus = Status.HIDDEN_INCOMING_CALL;
                // Passing false removes the overlay and lifts both restrictions, but keeps the
                // listener registered so the idle state can bring the banner back.
                stopService(false);
            } else if (state == TelephonyManager.CALL_STATE_IDLE
                    && mBannerStatus == Status.HIDDEN_INCOMING_CALL) {
                    // Only a banner hidden by ringing comes back here; one hidden for the
                    // emergency dialer is restored by polling instead.
                    softResetIfNeeded();
            }
        }
    };

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns the instance stored in onCreate, or null if none has been created in this process.
     */
    public static DodBanner getService() {
        return mSelf;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSelf = this;
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        multiWindowFacade = (MultiWindowFacade) getSystemService("multiwindow_facade");
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mEDM = (EnterpriseDeviceManager) getSystemService("enterprise_policy");

        if (mEDM != null) {
            mSecPolicy = mEDM.getSecurityPolicy();
        }

        mStatusBarManager = (StatusBarManager)getSystemService(Context.STATUS_BAR_SERVICE);

        // The background looper lets the emergency button and checkTopActivity schedule repeated
        // 100 ms checks without blocking the main thread.
        mHandlerThread = new HandlerThread("DodBanner");
        mHandlerThread.start();
        mHandler = new BannerHandler(mHandlerThread.getLooper());
        Log.d(TAG,"User id" + UserHandle.myUserId());

        // The policy's visible flag is set true only after reset has added the overlay. Any
        // exception in these steps sets it to false instead.
        try {
            // Here we display the user facing banner
            reset();
            mSecPolicy.setDodBannerVisibleStatus(true);

            // keep the user from expanding the status bar
            disableStatusBar();

            // once banner is enabled, disable multi window mode
            disableMultiWindow();
        } catch (Exception e) {
            mSecPolicy.setDodBannerVisibleStatus(false);
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper discards any pending polling message, so no further top-activity
        // checks run.
        mHandlerThread.quit();
        super.onDestroy();
    }


    /**
     * Re-adds the same view instance, keeping its button listeners, and takes back the
     * restrictions that stopService(false) released. The status bar count goes from 0 back to 1.
     */
    private void softResetIfNeeded() {
        mWindowManager.addView(mDodBanner, getLayoutParams());
        disableStatusBar();
        disableMultiWindow();
        mBannerStatus = Status.VISIBLE;
    }

    /**
     * Inflates the layout into a new DodView, adds it as a window, marks it VISIBLE, then wires
     * the buttons and fills in the text. Called at creation and after the emergency dialer leaves
     * the foreground.
     */
    private void reset() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View banner = inflater.inflate(R.layout.dod_banner, null);
        mDodBanner = new DodView(this);
        mDodBanner.addView(banner, getLayoutParams());
        bannerText = (TextView) mDodBanner.findViewById(R.id.banner_message);
        bannerText.setMovementMethod(ScrollingMovementMethod.getInstance());
        lastAccessDate = (TextView) mDodBanner.findViewById(R.id.lastAccessDate);
        // kk gives hours 1 to 24, so a time just after midnight is shown with hour 24 rather than
        // 00.
        sdf = new SimpleDateFormat("dd MMM yyyy kk:mm:ss z", Locale.US);
        mWindowManager.addView(mDodBanner,getLayoutParams());
        mBannerStatus = Status.VISIBLE;

        iAgree = (Button) mDodBanner.findViewById(R.id.agreeButton);
        iAgree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is cleared and the access time saved in sdf's pattern before
                // stopService(true) unregisters the call listener and stops the service.
                mSecPolicy.setDodBannerVisibleStatus(false);
                mSecPolicy.setDeviceLastAccessDate(sdf.format(new Date()));
                stopService(true);
            }
        });

        emergencyCall = (Button) mDodBanner.findViewById(R.id.emergencyCall);
        // The button is wired only on voice-capable devices running as the system user; otherwise
        // it is removed from the layout.
        if (mTelMgr.isVoiceCapable() && UserHandle.myUserId() == UserHandle.USER_SYSTEM) {
            emergencyCall.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the window is removed here. The status bar count and multi-window state
                    // are left unchanged, so both restrictions stay in force while the dialer is
                    // in use.
                    mWindowManager.removeView(mDodBanner);
                    mBannerStatus = Status.HIDDEN_EMERGENCY_CALL;

                    try {
                        Intent emergencyDialIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                        emergencyDialIntent.setClassName("com.android.phone",
                                "com.android.phone.EmergencyDialer");
                        emergencyDialIntent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(emergencyDialIntent);
                    } catch (ActivityNotFoundException errorMsg) {
                        Log.e(TAG, "onClick ActivityNotFoundException");
                    }

                    // Starts polling: message 1 runs checkTopActivity on the handler thread 100 ms
                    // from now.
                    Message msg = getHandler().obtainMessage(1);
                    getHandler().sendMessageDelayed(msg, 100);
                }
            });
        } else {
            emergencyCall.setVisibility(View.GONE);
        }
        try {
            // The stored date is parsed and re-formatted with the same pattern, and a null value
            // shows just "Last Access : ". A stored value that does not match the pattern throws
            // ParseException, which also skips setting the banner text below.
            lastAccessDate.setText("Last Access : "
                    + (mSecPolicy.getDeviceLastAccessDate()!=null?sdf.format(sdf.parse(mSecPolicy.getDeviceLastAccessDate())):""));
            String bannerString = mSecPolicy.getRebootBannerText();

            Log.d(TAG, "Text string" + bannerString);
            if (bannerString != null) {
                bannerText.setText(bannerString);
            } else {
                // Falls back to the bundled string when the policy holds no custom text.
                bannerText.setText(getResources().getString(R.string.dod_message));
            }
        } catch (java.text.ParseException e) {
            Log.secD(TAG, "Exception is parsing date...");
        }
    }

    /**
     * The ringing listener passes false so the banner can return. The agree button and DodView's
     * back handling pass true to end the service.
     */
    public void stopService(boolean killService) {
        mWindowManager.removeView(mDodBanner);

        reenableStatusBar();

        // once banner is removed, enable multi window mode if possible
        reenableMultiWindow();

        // an incoming call only hides the banner; otherwise
        // stop listening and end the service
        if (killService) {
            // The listener is unregistered before stopping so a later idle state cannot re-add the
            // overlay.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            stopSelf();
        }
    }

    private void checkTopActivity() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for one task, the one in front, and reads the package of its top activity.
        List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        RunningTaskInfo currentActivityTask = taskInfo.get(0);
        String pkgName = currentActivityTask.topActivity.getPackageName();

        // As soon as anything other than the phone app is on top, the overlay is rebuilt from
        // scratch through reset.
        if (!pkgName.equals("com.android.phone")) {
            // The banner is rebuilt on the main thread, where the call listener reads its state.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    reset();
                }
            });
        } else {
            Log.d(TAG, "Pkg Name = " + pkgName);
            // While the dialer is still in front, the check is rescheduled. For example, three
            // seconds in the dialer means about 30 repeated checks.
            Message msg = getHandler().obtainMessage(1);
            getHandler().sendMessageDelayed(msg, 100);
        }
    }

    private void disableStatusBar() {
        synchronized (this) {
            // Post-increment means only the first of nested calls disables expansion: 0 becomes 1
            // and disables it, while 1 becomes 2 and does nothing.
            if (mStatusBarDisableCount++ == 0) {
                mStatusBarManager.disable(StatusBarManager.DISABLE_EXPAND);
            }
        }
    }

    private void reenableStatusBar() {
        synchronized (this) {
            // Guards against dropping below zero when restoring is called more often than
            // disabling.
            if (mStatusBarDisableCount > 0) {
                if (--mStatusBarDisableCount == 0) {
                    mStatusBarManager.disable(StatusBarManager.DISABLE_NONE);
                }
            }
        }
    }

    private void disableMultiWindow() {
        synchronized (this) {
            try {
                // Reads the setting for the current user. If the read throws, the value from an
                // earlier read is kept.
                mIsMultiWindowEnabled = Settings.System.getIntForUser(getApplicationContext()
                        .getContentResolver(), "multi_window_enabled", ActivityManager
                        .getCurrentUser());
            } catch (Exception e) {
                Log.e(TAG, "disableMultiWindow() : Multi Window Setting not found", e);
            }
            try {
                if (multiWindowFacade != null) {
                    // The setting is switched off whatever its previous value; that value is only
                    // remembered in mIsMultiWindowEnabled.
                    multiWindowFacade.updateMultiWindowSetting(TAG, false);
                } else {
                    Log.i(TAG, "disableMultiWindow() : multiWindowFacade is not available.");
                }
            } catch (Exception e) {
                Log.e(TAG, "disableMultiWindow() : fail to disable multiwindow.", e);
            }
        }
    }

    private void reenableMultiWindow() {
        synchronized (this) {
            // if multi window mode was enabled, we should re-enable multi-window mode
            if (mIsMultiWindowEnabled == 1) {
                try {
                    if (multiWindowFacade != null) {
                        multiWindowFacade.updateMultiWindowSetting(TAG, true);
                    } else {
                        Log.i(TAG, "reenableMultiWindow() : multiWindowFacade is not available.");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "reenableMultiWindow() : fail to enable multiwindow.", e);
                }
            }
        }
    }

    private android.view.WindowManager.LayoutParams getLayoutParams() {
        // full screen window covering the status bar, locked to portrait
        android.view.WindowManager.LayoutParams winParams = new android.view.WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE, 0,
                0);
        winParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Hardware acceleration is forced only on devices reporting high-end graphics.
        if (ActivityManager.isHighEndGfx()) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            winParams.privateFlags |= android.view.WindowManager.LayoutParams.PRIVATE_FLAG_FORCE_HARDWARE_ACCELERATED;
        }
        winParams.setTitle("Dod_Banner");

        return winParams;
    }
}
