package com.zalveto.baselockscreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveto.helperlib.HelperClass;

import java.util.Locale;
import java.util.Random;

/**
 * Shows a lock activity's view in a window over every other app, so that neither Back nor Home
 * gets past it, until finish. The activity forwards its lifecycle and keys here.
 */
public class BaseLockScreen {

    /** The Home entry in the manifest: an alias of the lock activity, off until popupLauncher. */
    private static final String HOME_ALIAS = ".HomeLauncher";

    private final Activity mActivity;
    private final View mView;
    private final SlideToUnlockView mSlideToUnlockView;
    private LockToolbarView mLockToolbarView;
    private final WindowManager mWindowManager;
    private boolean mFinished = false;

    public BaseLockScreen(Activity activity, View view, SlideToUnlockView slideToUnlockView) {
        this(activity, view, slideToUnlockView, null, false);
    }

    /**
     * With a toolbarContainer, the lock screen toolbar is put at its top (or, with a slide view,
     * the slide view's toolbar shows); toolbarAllowed says whether its buttons work or only tell
     * that they need the ad-free version.
     */
    public BaseLockScreen(Activity activity, View view, SlideToUnlockView slideToUnlockView,
                          RelativeLayout toolbarContainer, boolean toolbarAllowed) {
        mActivity = activity;
        mView = view;
        mSlideToUnlockView = slideToUnlockView;
        HelperClass.initClass(activity);

        if (slideToUnlockView != null) {
            // The slide view brings its own toolbar.
            slideToUnlockView.setToolbarVisibility(toolbarContainer != null, toolbarAllowed);
        } else if (toolbarContainer != null) {
            mLockToolbarView = new LockToolbarView(activity, toolbarAllowed);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            toolbarContainer.addView(mLockToolbarView, params);
        }

        // Apps targeting below 26 may still use the system error layer on older devices.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
        mWindowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mView, params);
        // The view takes the keys, so Back reaches its key listener.
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();

        HelperClass.writeBooleanToFile(R.string.FileValueLockState, true);
    }

    public void onStart() {
        // While the lock shows, Home opens the lock again when the app is the Home app.
        if (HelperClass.readBooleanFromFile(R.string.FileValueEnableLauncher))
            setHomeEnabled(mActivity, true);
    }

    public void onResume() {
        if (mLockToolbarView != null)
            mLockToolbarView.onResume();
        if (mSlideToUnlockView != null)
            mSlideToUnlockView.onResume();
    }

    public void onPause() {
        if (mLockToolbarView != null)
            mLockToolbarView.onPause();
        if (mSlideToUnlockView != null)
            mSlideToUnlockView.onPause();
    }

    public void onStop() {
        // Nothing to do: the overlay stays while the activity is in the background.
    }

    /**
     * Destroyed without an unlock (the system reclaimed it), the service is asked to show the lock
     * again.
     */
    public void onDestroy(Class<?> serviceClass) {
        removeView();
        if (!mFinished)
            mActivity.startService(new Intent(mActivity, serviceClass));
    }

    /** Keeps the keys on the lock's view. */
    public void onUserInteraction() {
        if (!mFinished)
            mView.requestFocus();
    }

    /**
     * The user left the lock with Home: unless the app is the Home app, or the user said not to ask
     * again, AlertActivity offers to make it so.
     */
    public void onUserLeaveHint() {
        if (mFinished || isMyLauncherDefault(mActivity)
                || HelperClass.readBooleanFromFile(R.string.FileValueDisableAlert))
            return;
        Intent intent = new Intent(mActivity, AlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    /** Losing focus while locked closes the notification shade and the recent apps. */
    @SuppressWarnings("deprecation")
    public void onWindowsFocusChange(boolean hasFocus) {
        if (!hasFocus && !mFinished)
            mActivity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /** Back, Menu and Search do nothing on the lock screen. */
    public boolean onKeyDown(int keyCode) {
        return isLockedKey(keyCode);
    }

    public boolean onKeyUp(int keyCode) {
        return isLockedKey(keyCode);
    }

    private static boolean isLockedKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_SEARCH;
    }

    /** The unlock: the overlay goes away and Home reaches the usual launcher again. */
    public void finish() {
        mFinished = true;
        removeView();
        HelperClass.writeBooleanToFile(R.string.FileValueLockState, false);
        if (HelperClass.readBooleanFromFile(R.string.FileValueEnableLauncher))
            setHomeEnabled(mActivity, false);
    }

    private void removeView() {
        if (mView.getParent() != null)
            mWindowManager.removeViewImmediate(mView);
    }

    /*********************************************************************************************/
    /* LAUNCHER MODE */
    /*********************************************************************************************/
    public static void popupLauncher(Context context) {
        popupLauncher(context, false);
    }

    /**
     * Turns the Home entry on and opens the choice of the Home app; with finishActivity, the
     * calling activity closes.
     */
    public static void popupLauncher(Context context, boolean finishActivity) {
        setHomeEnabled(context, true);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Settings.ACTION_HOME_SETTINGS);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (finishActivity && context instanceof Activity)
            ((Activity) context).finish();
    }

    public static void disableLauncher(Context context) {
        setHomeEnabled(context, false);
    }

    public static boolean isMyLauncherDefault(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    private static void setHomeEnabled(Context context, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, context.getPackageName() + HOME_ALIAS),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /*********************************************************************************************/
    /* RECOVERY */
    /*********************************************************************************************/

    /**
     * For a forgotten password: a click on the clock makes a one-time recovery PIN, shows it in the
     * clock and opens the PIN drawer. Unlocking with it uses it up, keeps FileValueRecovery (the
     * settings show the lock off) and switches the lock off; a normal unlock deletes both, and
     * turning the lock on in the settings ends the recovery.
     */
    public static class RecoveryHandler implements View.OnClickListener {
        protected TextView mClock;
        protected View mClickable;
        protected DrawerLayout mDrawer;
        protected BasePinConfirmLayout mBasePinConfirmLayout;

        public RecoveryHandler(TextView clock, View clickable, DrawerLayout drawer, BasePinConfirmLayout pinLayout) {
            mClock = clock;
            mClickable = clickable;
            mDrawer = drawer;
            mBasePinConfirmLayout = pinLayout;
        }

        /** Prepares the drawer and the PIN layout before they are used; subclasses set the fields. */
        public void initExtra() {
        }

        @Override
        public void onClick(View view) {
            initExtra();
            String pin = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
            String recovery = "Recovery PIN " + pin;
            HelperClass.writeStringToFile(R.string.FileValuePINRecovery, pin);
            HelperClass.writeStringToFile(R.string.FileValueRecovery, recovery);
            mClock.setText(recovery);
            mBasePinConfirmLayout.setRecoveryString("Enter the recovery PIN: the lock will turn off");
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            mClickable.setOnClickListener(null);
        }
    }
}
