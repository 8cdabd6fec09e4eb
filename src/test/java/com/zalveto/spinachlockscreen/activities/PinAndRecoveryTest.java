/*
 * Robolectric tests for the PIN screens and the recovery flow around the lock: setting and
 * confirming a PIN, owner info reaching the lock's info line, a one-time recovery PIN, and the
 * home-launcher offer shown when the user leaves the lock. They reuse LockPasswordActivityTest's
 * helpers to build the lock, type PINs and read text, and SettingsActivityTest's helpers to change
 * a setting. Dialog buttons are pressed on the latest AlertDialog through the Robolectric shadow.
 * Each test starts with the lock enabled and one goal stored, and checks stored values with
 * HelperClass after each step.
 */
package com.zalveto.spinachlockscreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.zalveto.baselockscreen.AlertActivity;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.PlayStore;
import com.zalveto.spinachlockscreen.R;
import com.zalveto.spinachlockscreen.SettingsActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinAndRecoveryTest {

    /**
     * Same setup as LockPasswordActivityTest: storage bound to the test application, lock enabled,
     * and the goal "run a marathon" stored.
     */
    @Before
    public void lockOn() {
        HelperClass.initClass(RuntimeEnvironment.getApplication());
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, true);
        LockPasswordActivityTest.storeGoals("run a marathon");
    }

    /**
     * Clicks the given button, such as DialogInterface.BUTTON_NEGATIVE, on the most recent
     * AlertDialog, then idles one second so its handler's posted work runs.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        LockPasswordActivityTest.idle(1);
    }

    private static String dialogTitle() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Walks through the PIN steps. A 3-digit PIN is refused as too short. A 5-digit PIN moves on
     * to confirmation. A mismatch goes back to "Enter New PIN". A matching pair is stored, shows a
     * success toast, sets RESULT_OK and finishes.
     */
    @Test
    public void setPinAsksANewPinTwiceOfAtLeastFourDigits() {
        SetPinActivity activity = Robolectric.buildActivity(SetPinActivity.class).setup().get();
        View pin = activity.findViewById(R.id.base_pin);
        assertTrue(((ViewGroup) activity.findViewById(R.id.LinearLayoutAdView)).getChildAt(0) instanceof AdView);
        // In the PIN layout, the step title is shown in the view with the textViewClock id.
        assertEquals("Enter New PIN", LockPasswordActivityTest.text(pin, R.id.textViewClock));

        LockPasswordActivityTest.typePin(pin, "123");
        assertEquals("PIN too short", dialogTitle());
        LockPasswordActivityTest.typePin(pin, "13579");
        assertEquals("Confirm New PIN", LockPasswordActivityTest.text(pin, R.id.textViewClock));
        LockPasswordActivityTest.typePin(pin, "13570");
        assertEquals("PIN does not match", dialogTitle());
        assertEquals("Enter New PIN", LockPasswordActivityTest.text(pin, R.id.textViewClock));
        LockPasswordActivityTest.typePin(pin, "13579");
        LockPasswordActivityTest.typePin(pin, "13579");
        assertEquals("13579", HelperClass.readStringFromFile(R.string.FileValuePIN));
        assertEquals("Success\nPIN changed successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // A stored PIN must be entered first.
        activity = Robolectric.buildActivity(SetPinActivity.class).setup().get();
        pin = activity.findViewById(R.id.base_pin);
        assertEquals("Enter PIN", LockPasswordActivityTest.text(pin, R.id.textViewClock));
        LockPasswordActivityTest.typePin(pin, "1111");
        assertEquals("Wrong password", dialogTitle());
        LockPasswordActivityTest.typePin(pin, "13579");
        assertEquals("Enter New PIN", LockPasswordActivityTest.text(pin, R.id.textViewClock));
    }

    /**
     * Values set through the owner-info preferences are read by the lock. A battery broadcast with
     * level 50 and no status gives "50% - " followed by the owner info, its newline shown as a
     * space.
     */
    @Test
    public void ownerInfoWrittenInItsScreenShowsOnTheLock() {
        OwnerInfoActivity owner = Robolectric.buildActivity(OwnerInfoActivity.class).setup().get();
        ((EditTextPreference) owner.findPreference(owner.getString(R.string.FileValueOwnerInfo))).setText("Ann\n555 123");
        ((CheckBoxPreference) owner.findPreference(owner.getString(R.string.FileValueShowOwnerInfo))).setChecked(true);

        LockPasswordActivity lock = LockPasswordActivityTest.lock();
        lock.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
        LockPasswordActivityTest.idle(1);
        assertEquals("50% - Ann 555 123", LockPasswordActivityTest.text(lock.mView, R.id.textViewInfo));
    }

    /**
     * Clicking the clock area creates a 6-character recovery PIN, stores it, shows it in the clock
     * text and holds the PIN drawer open. Typing it unlocks, sets the recovery flag, and makes the
     * next lock finish at once.
     */
    @Test
    public void recoveryPinUnlocksOnceAndTheLockStaysOffUntilTurnedOnAgain() {
        LockPasswordActivity lock = LockPasswordActivityTest.lock();
        lock.mView.findViewById(R.id.ClickableViewClock).performClick();
        String recoveryPin = HelperClass.readStringFromFile(R.string.FileValuePINRecovery);
        assertEquals(6, recoveryPin.length());
        assertTrue(LockPasswordActivityTest.text(lock.mView, R.id.textViewClock).contains(recoveryPin));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, lock.mDrawerLayout.getDrawerLockMode(lock.pin_view));

        LockPasswordActivityTest.typePin(lock.pin_view, recoveryPin);
        assertTrue(lock.isFinishing());
        assertTrue(HelperClass.isFileContainsValue(R.string.FileValueRecovery));
        assertTrue("the lock is off: no lock shows", LockPasswordActivityTest.lock().isFinishing());

        // The settings show the lock off; turning it on ends the recovery and stays so.
        PlayStore.serveBilling();
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String key = settings.getString(R.string.FileValueStartService);
        assertFalse(((CheckBoxPreference) settings.findPreference(key)).isChecked());
        SettingsActivityTest.click(settings, key);
        SettingsActivityTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());

        // The next lock is an ordinary one, and the old recovery PIN no longer unlocks.
        HelperClass.writeBooleanToFile(R.string.FileValueFallBack, true);
        lock = LockPasswordActivityTest.lock();
        lock.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        LockPasswordActivityTest.idle(1);
        assertFalse(LockPasswordActivityTest.text(lock.mView, R.id.textViewClock).contains(recoveryPin));
        LockPasswordActivityTest.typePin(lock.pin_view, recoveryPin);
        assertFalse(lock.isFinishing());
        lock.mView.findViewById(R.id.ClickableViewClock).performClick();
        assertTrue(HelperClass.isFileContainsValue(R.string.FileValuePINRecovery));
    }

    /**
     * After a recovery PIN is started, both a normal PIN unlock and a word unlock must clear the
     * recovery flag and the stored recovery PIN.
     */
    @Test
    public void normalUnlocksCancelTheRecovery() {
        HelperClass.writeBooleanToFile(R.string.FileValueFallBack, true);
        HelperClass.writeStringToFile(R.string.FileValuePIN, "4321");
        LockPasswordActivity lock = LockPasswordActivityTest.lock();
        lock.mView.findViewById(R.id.ClickableViewClock).performClick();
        LockPasswordActivityTest.typePin(lock.pin_view, "4321");
        assertTrue(lock.isFinishing());
        assertFalse(HelperClass.isFileContainsValue(R.string.FileValueRecovery));
        assertFalse(HelperClass.isFileContainsValue(R.string.FileValuePINRecovery));

        lock = LockPasswordActivityTest.lock();
        lock.mView.findViewById(R.id.ClickableViewClock).performClick();
        LockPasswordActivityTest.tap(lock, "run");
        LockPasswordActivityTest.tap(lock, "a");
        LockPasswordActivityTest.tap(lock, "marathon");
        assertTrue(lock.isFinishing());
        assertFalse(HelperClass.isFileContainsValue(R.string.FileValueRecovery));
        assertFalse(HelperClass.isFileContainsValue(R.string.FileValuePINRecovery));
    }

    /**
     * Reads the enabled state of the HomeLauncher component by class name, without loading the
     * class.
     */
    private static int homeState() {
        return RuntimeEnvironment.getApplication().getPackageManager().getComponentEnabledSetting(new ComponentName(
                RuntimeEnvironment.getApplication(), "com.zalveto.spinachlockscreen.HomeLauncher"));
    }

    /**
     * Leaving the lock starts AlertActivity. Its negative button turns on launcher mode: the flag
     * is stored and HomeLauncher is enabled. The component is disabled when the lock finishes and
     * enabled again when a new lock shows.
     */
    @Test
    public void homeKeepsTheLockAndLeavingOffersLauncherModeUntilDismissed() {
        ActivityController<LockPasswordActivity> lock = Robolectric.buildActivity(LockPasswordActivity.class).setup();
        lock.userLeaving();
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());

        AlertActivity offer = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(HelperClass.readBooleanFromFile(R.string.FileValueEnableLauncher));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState());
        assertTrue(offer.isFinishing());
        lock.get().finish();
        assertEquals("once unlocked, Home reaches the usual launcher", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeState());

        lock = Robolectric.buildActivity(LockPasswordActivity.class).setup();
        assertEquals("while locked, Home opens the lock", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState());
        lock.get().finish();

        // With launcher mode off, the offer's positive button stores the disable-alert flag, and
        // leaving the lock after that starts no activity.
        HelperClass.writeBooleanToFile(R.string.FileValueEnableLauncher, false);
        lock = Robolectric.buildActivity(LockPasswordActivity.class).setup();
        offer = Robolectric.buildActivity(AlertActivity.class).setup().get();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(HelperClass.readBooleanFromFile(R.string.FileValueDisableAlert));
        assertTrue(offer.isFinishing());
        // The started-activity queue is emptied, so the null check below only covers what
        // userLeaving starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        lock.userLeaving();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
