/*
 * Runs the password lock screen that shows over the system keyguard. It displays a clock, a date
 * and a battery line, checks the entered password, and can fall back to a PIN drawer. onCreate
 * first checks the start time carried in the launch intent and finishes early when the activity
 * came up too soon. Otherwise it sets up the drawer, the recovery handler, the time and battery
 * receivers and the first clock text. Most lifecycle and key events are forwarded to a
 * BaseLockScreen helper built in onCreate, and settings are read from HelperClass storage each
 * time they are needed.
 */
package com.zalveto.spinachlockscreen.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveto.baselockscreen.BaseLockScreen;
import com.zalveto.baselockscreen.BasePinConfirmLayout;
import com.zalveto.baselockscreen.PinInterface;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.LockService;
import com.zalveto.spinachlockscreen.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LockPasswordActivity extends BasePasswordActivity implements
        View.OnKeyListener {
    /**
     * Task id of the running lock screen, shared statically across instances. It is set once setup
     * passes the start-time check and reset to -1 in onDestroy.
     */
    public static int taskId = -1;
    BroadcastReceiver _broadcastReceiverTime;
    BroadcastReceiver _broadcastReceiverBattery;
    public DateFormat _sdfWatchTime;
    /**
     * Formats the date line as abbreviated weekday, two-digit day of month and full month name.
     */
    public SimpleDateFormat _month_date = new SimpleDateFormat("EEE dd MMMMMMMMM");
    /**
     * Battery text built by getBatteryState and put in front of the owner info in the info view.
     */
    private String BatteryState = "";
    BasePinConfirmLayout pin_view;
    BaseLockScreen mBaseLockScreenActivity;
    /**
     * Earliest time in milliseconds at which the screen may show, taken from the launching intent;
     * -1 turns the check in validateTime off.
     */
    public static long startTime = -1;
    private Date mDate;

    @Override
    protected boolean toAddAdView() {
        return false;
    }

    @Override
    protected void RunScaleAnimation() {
        runAnimation(mView.findViewById(R.id.RelativeLayoutClock), R.anim.scale);
    }

    @Override
    protected void RunNoScaleAnimation() {
        runAnimation(mView.findViewById(R.id.RelativeLayoutClock), R.anim.noscale);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The root view is inflated before super.onCreate, so mView is already set while the
        // superclass's onCreate runs.
        mView = getLayoutInflater().inflate(R.layout.activity_password_base, null);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Uses the device's time format, so the clock follows the user's 12- or 24-hour setting.
        _sdfWatchTime = android.text.format.DateFormat.getTimeFormat(this);

        RelativeLayout toolbarContainer = (RelativeLayout) mView.findViewById(R.id.RelativeLayoutMainOuter);
        // With the toolbar setting on, the helper also gets the outer container and the ad-free
        // flag.
        if (HelperClass.readBooleanFromFile(R.string.FileValueShowToolbar))
            mBaseLockScreenActivity = new BaseLockScreen(this, mView, null, toolbarContainer, HelperClass.readBooleanFromFile(R.string.FileValueAdFree));
        else
            mBaseLockScreenActivity = new BaseLockScreen(this, mView, null);

        mView.setOnKeyListener(this);

        // Read before validateTime, which compares the current time against it.
        startTime = getIntent().getLongExtra("startTime", -1);
        // When the check finishes the activity, all remaining setup is skipped and the receivers
        // stay null; unregisterAllReceivers checks for that.
        if (!validateTime()) {

            LockService.changeNotificationTitle(getPassword());

            if (HelperClass.readBooleanFromFile(R.string.FileValueFallBack)) {
                initDrawer();
            }
            if (!HelperClass.isFileContainsValue(R.string.FileValueRecovery)) {
                View view = mView.findViewById(R.id.ClickableViewClock);

                // The drawer and PIN view passed here are their values at this moment, which are
                // null when the fallback drawer was not set up above. initExtra builds the drawer
                // and hands the handler the new references.
                view.setOnClickListener(new BaseLockScreen.RecoveryHandler(_tvTime, view, mDrawerLayout, pin_view) {
                    @Override
                    public void initExtra() {
                        LockPasswordActivity.this.initDrawer();
                        mDrawer = LockPasswordActivity.this.mDrawerLayout;
                        mBasePinConfirmLayout = LockPasswordActivity.this.pin_view;
                        LockPasswordActivity.this._tvTime.setTextSize(40);
                    }
                });
            }

            taskId = getTaskId();
            initBroadcastReceiver();
            setTimeDate();

            // Setup still runs first; then the screen closes itself when the lock service setting
            // is off or no password is stored.
            if (!HelperClass.readBooleanFromFile(R.string.FileValueStartService) || getPassword().equals(""))
                finish();

        }


    }

    /**
     * Binds the drawer and pin view fields and gives the pin view a PinInterface. It stretches the
     * drawer to the full window width and clears any partial PIN whenever the drawer closes. It is
     * called from onCreate when the fallback setting is on, and again from the recovery handler.
     */
    public void initDrawer() {
        mDrawerLayout = (DrawerLayout) mView.findViewById(R.id.drawer_layout);
        pin_view = (BasePinConfirmLayout) mView.findViewById(R.id.left_drawer);
        // The confirm-button setting is passed through. setTimeAndDate does nothing, and
        // getPinValue returns the resource id of the stored PIN, not the PIN itself.
        PinInterface pinInterface = new PinInterface(HelperClass.readBooleanFromFile(R.string.FileValueConfirmButton), this) {
            @Override
            public void setTimeAndDate(TextView time, TextView date) {
            }

            @Override
            public int getPinValue() {
                return R.string.FileValuePIN;
            }
        };

        pin_view.setPinInterface(pinInterface);

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) pin_view
                .getLayoutParams();
        // windowWidth comes from the superclass, so the drawer spans the whole window.
        params.width = windowWidth;

        pin_view.setLayoutParams(params);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {

            }

            @Override
            public void onDrawerClosed(View view) {
                // Clears digits typed before the drawer was closed.
                pin_view.resetPin();
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });
    }

    // Closes the activity when it was started ahead of its scheduled time while the screen is on
    public boolean validateTime() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A startTime of -1 means none was passed, so the check never fires. Returning true tells
        // callers to skip their own work.
        if (startTime != -1 && Calendar.getInstance().getTimeInMillis() < startTime && pm.isScreenOn()) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Stores a fresh Date in mDate; setTimeDate relies on this call coming first so the clock and
     * date show the same instant.
     */
    public void setDate() {
        mDate = new Date();
        _tvDate.setText(_month_date.format(mDate));
    }

    public void setTimeDate() {
        setDate();
        _tvTime.setText(_sdfWatchTime.format(mDate));
    }

    /**
     * ************************* Broadcast Receiver Stuff ************************************
     */
    private void initBroadcastReceiver() {
        _broadcastReceiverTime = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {


                String action = intent.getAction();
                // While a recovery value is stored, the time view shows that stored text instead
                // of the clock, and only the date keeps updating each minute.
                if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {

                    if (!HelperClass.isFileContainsValue(R.string.FileValueRecovery)) {
                        setTimeDate();
                    } else {
                        _tvTime.setText(HelperClass.readStringFromFile(R.string.FileValueRecovery));
                        setDate();
                    }
                }
            }
        };

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver also gets the current
        // state right after registration and fills the info line without waiting for a change.
        _broadcastReceiverBattery = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {

                getBatteryState(intent);
                _tvInfo.setText(BatteryState + getOwnerInfo());
            }
        };

        registerAllReceivers();
    }

    private void unregisterAllReceivers() {
        if (_broadcastReceiverTime != null) {
            unregisterReceiver(_broadcastReceiverTime);
        }
        if (_broadcastReceiverBattery != null) {
            unregisterReceiver(_broadcastReceiverBattery);
        }
    }

    private void registerAllReceivers() {
        registerReceiver(_broadcastReceiverTime, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(_broadcastReceiverBattery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }


    /**
     * Picks a prefix from the charging status, adding the low-battery warning only when the
     * battery is neither charging nor full. Discharging at level 12 gives "Low Battery, 12%";
     * charging at 12 gives "Charging, 12%". Missing extras give level 0 and status -1, so "Low
     * Battery, 0%".
     */
    private void getBatteryState(Intent intent) {
        String updateString = "";

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            updateString = "Charging, ";
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            updateString = "Charged, ";
        } else if (level < 15) {
            updateString = "Low Battery, ";
        }

        updateString += String.valueOf(level) + "%";

        BatteryState = updateString;
    }

    final private String getOwnerInfo() {
        // The owner text is flattened to one line: a stored "line one\nline two" gives " - line
        // one line two". With the setting off the result is empty.
        return (HelperClass.readBooleanFromFile(R.string.FileValueShowOwnerInfo)) ? " - " + HelperClass.readStringFromFile(R.string.FileValueOwnerInfo).replaceAll("\n", " ") : "";
    }


    @Override
    protected void performCheckPassword() {
        // When both must-confirm and fallback are on, a correct password only pins the PIN drawer
        // open, so the PIN must be entered as well; otherwise the screen closes.
        if (checkPassword()) {
            if (HelperClass.readBooleanFromFile(R.string.FileValueMustConfirm) && HelperClass.readBooleanFromFile(R.string.FileValueFallBack))
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            else {
                // A normal unlock cancels a recovery.
                HelperClass.deleteStringFromFile(R.string.FileValueRecovery);
                HelperClass.deleteStringFromFile(R.string.FileValuePINRecovery);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // With the fallback on, Back pins the PIN drawer open before the key goes on to the
        // helper, whose return value is passed back.
        if (keyCode == KeyEvent.KEYCODE_BACK && HelperClass.readBooleanFromFile(R.string.FileValueFallBack)) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }
        return mBaseLockScreenActivity.onKeyDown(keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return mBaseLockScreenActivity.onKeyUp(keyCode);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mBaseLockScreenActivity.onWindowsFocusChange(hasFocus);
    }

    @Override
    protected void onUserLeaveHint() {
        mBaseLockScreenActivity.onUserLeaveHint();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        mBaseLockScreenActivity.onUserInteraction();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBaseLockScreenActivity.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An open drawer is unlocked before closing, so the locked-open mode does not hold it open
        // when the screen returns.
        if (mDrawerLayout != null && pin_view != null)
            if (mDrawerLayout.isDrawerOpen(pin_view)) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                mDrawerLayout.closeDrawers();
            }
        mBaseLockScreenActivity.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper's resume runs only when the start-time check did not finish the activity.
        if (!validateTime())
            mBaseLockScreenActivity.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Repeats the start-time check when the activity comes back from stopped.
        validateTime();
    }

    @Override
    public void onDestroy() {
        mBaseLockScreenActivity.onDestroy(LockService.class);
        unregisterAllReceivers();

        // Cleared so the static task id no longer refers to this activity's task.
        taskId = -1;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The helper is told first, then the activity itself finishes.
        mBaseLockScreenActivity.finish();
        super.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        mBaseLockScreenActivity.onStart();
    }


    ///for disable backkey when drawerlayout open
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // With digits entered, Back clicks the last entry in passwordViewList, and it only
            // unlocks an open drawer without closing it.
            if(passwordViewList.size() > 0) {

                passwordViewList.get(passwordViewList.size()-1).performClick();

                if (HelperClass.readBooleanFromFile(R.string.FileValueFallBack) && mDrawerLayout.isDrawerOpen(pin_view)) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
            else if (HelperClass.readBooleanFromFile(R.string.FileValueFallBack)) {
                // With no digits entered, Back toggles the drawer: an open one is unlocked and
                // closed, and a closed one is pinned open.
                if (mDrawerLayout.isDrawerOpen(pin_view)) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                }
            }
        }

        // Returns false so the event is not consumed here and normal key dispatch continues.
        return false;
    }
}
