/*
 * Drives the settings screen through Robolectric the way a user would: each test writes flags
 * through HelperClass, builds a SettingsActivity, taps preference rows or dialog buttons, and then
 * checks the intents, services, toasts, stored flags and component states that follow. The click
 * and clickDialog helpers are static so that other test classes can reuse them, and both idle the
 * main looper afterwards so that work posted by a tap has run before anything is asserted. Where a
 * flow leaves the app, the test answers for the other screen with receiveResult or
 * onRequestPermissionsResult. Flags and billing are always set up before the activity is built,
 * because the assertions expect the new activity to see them.
 */
package com.zalveto.spinachlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.zalveto.baselockscreen.BasePinConfirmLayout;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.activities.BackgroundSettingsActivity;
import com.zalveto.spinachlockscreen.activities.LockPasswordActivityTest;
import com.zalveto.spinachlockscreen.activities.SetGoalsActivity;
import com.zalveto.spinachlockscreen.activities.SetPinActivity;
import com.zalveto.spinachlockscreen.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application of the current test, used for strings, the package manager and shadows;
     * Robolectric gives each test a fresh one, so init assigns it again.
     */
    private Application app;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        // Must run before any HelperClass read or write, and every test here goes through
        // HelperClass files.
        HelperClass.initClass(app);
        // Lets the activity's billing bind connect during setup; tests that need a purchase
        // register their own billing object on top of this one.
        PlayStore.serveBilling();
    }

    /**
     * Runs the activity through create, start, resume and visible; tests call it again after
     * changing flags so that the new instance starts from them.
     */
    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** A tap on the row with this key. */
    public static void click(SettingsActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // The root adapter lists every row, category headers included, so index i is also the list
        // position that onItemClick expects; a key that matches no row falls through to the
        // AssertionError.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object row = screen.getRootAdapter().getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                // Goes through the screen's own item click, as a tap on the list would, so that
                // the activity's preference listeners run rather than being bypassed.
                screen.onItemClick(activity.getListView(), null, i, i);
                // Runs whatever the click posted to the main looper, such as showing a dialog,
                // before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Presses a button such as BUTTON_POSITIVE or BUTTON_NEUTRAL on the most recently shown
     * AlertDialog; the cast and call fail if no dialog has been shown since the last
     * ShadowAlertDialog reset.
     */
    public static void clickDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CheckBoxPreference checkbox(SettingsActivity activity, int key) {
        // Looks the checkbox up by the string resource that holds its key.
        return (CheckBoxPreference) activity.findPreference(app.getString(key));
    }

    private int homeState() {
        // Gives COMPONENT_ENABLED_STATE_DEFAULT until something sets the component, then ENABLED
        // or DISABLED.
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, "com.zalveto.spinachlockscreen.HomeLauncher"));
    }

    @Test
    public void launcherOpensSettingsWithRowsAndPinDrawer() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.zalveto.spinachlockscreen");
        // The launch intent comes from the manifest's launcher entry, so this checks that the app
        // opens on SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        assertNotNull(activity.findPreference("buttonAdFree"));
        assertNotNull(activity.findPreference(activity.getString(R.string.FileValueStartService)));
        assertNotNull(activity.findPreference("customizationBackground"));
        assertNotNull(activity.findPreference("buttonAbout"));
        // The left drawer holds the PIN confirm layout that turning the lock off can require.
        assertTrue(activity.findViewById(R.id.left_drawer) instanceof BasePinConfirmLayout);
        // With nothing stored for the delay, the row's summary shows the default wording.
        assertEquals("Immediately after the screen turns off",
                activity.findPreference(app.getString(R.string.FileValueAutomaticallyDelayLock)).getSummary().toString());
    }

    @Test
    public void turningTheLockOnAsksOverlayThenPermissionsThenGoalsThenStartsTheService() {
        // Set up front so that the last assertion can expect HomeLauncher ENABLED once the lock
        // turns on.
        HelperClass.writeBooleanToFile(R.string.FileValueEnableLauncher, true);
        // Without the overlay permission the tap first shows a dialog, and its positive button
        // sends the user to the system overlay settings.
        ShadowSettings.setCanDrawOverlays(false);
        SettingsActivity activity = settings();
        click(activity, app.getString(R.string.FileValueStartService));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The box stays unticked while a permission is still missing.
        assertFalse(checkbox(activity, R.string.FileValueStartService).isChecked());

        ShadowSettings.setCanDrawOverlays(true);
        // The overlay screen answers CANCELED, yet the flow goes on to the permission request
        // because the shadow now reports the permission as granted.
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)));
        shadowOf(app).grantPermissions(asked);
        // A zeroed int array means every permission was granted, since PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(0, asked, new int[asked.length]);
        // Entries without a component are skipped; if none names a class, the loop ends in a
        // NullPointerException.
        Intent goals;
        do { // past the permission requests
            goals = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (goals.getComponent() == null);
        assertEquals(SetGoalsActivity.class.getName(), goals.getComponent().getClassName());

        Goals added = new Goals();
        added.add("walk the dog");
        // Writes one active goal in the string form Goals produces, as the goals editor would on
        // save, before that editor answers OK.
        HelperClass.writeStringToFile(R.string.FileValueActiveGoals, added.toString());
        shadowOf(activity).receiveResult(goals, Activity.RESULT_OK, new Intent());
        // Once the goals are in, one more dialog must be confirmed before the service starts.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent service;
        do { // past the billing bind
            service = shadowOf(app).getNextStartedService();
        } while (service.getComponent() == null);
        assertEquals(LockService.class.getName(), service.getComponent().getClassName());
        // The service is started with fromSettings set to true.
        assertTrue(service.getBooleanExtra("fromSettings", false));
        assertEquals(app.getString(R.string.activated), ShadowToast.getTextOfLatestToast());
        assertTrue(checkbox(activity, R.string.FileValueStartService).isChecked());
        assertTrue(HelperClass.readBooleanFromFile(R.string.FileValueStartService));
        // ENABLED because the launcher flag was on when the lock turned on.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState());
    }

    @Test
    public void leavingTheGoalsEditorWithNoGoalLeavesTheLockOff() {
        ShadowSettings.setCanDrawOverlays(true);
        // With the overlay and both permissions granted in advance, the first tap goes straight to
        // the goals editor with no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        SettingsActivity activity = settings();
        click(activity, app.getString(R.string.FileValueStartService));
        Intent goals;
        do { // past the permission requests
            goals = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (goals.getComponent() == null);
        // CANCELED with no goal stored leaves the lock off: the box and the stored flag stay
        // false, and no confirm dialog appears.
        shadowOf(activity).receiveResult(goals, Activity.RESULT_CANCELED, new Intent());
        assertFalse(checkbox(activity, R.string.FileValueStartService).isChecked());
        assertFalse(HelperClass.readBooleanFromFile(R.string.FileValueStartService));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void turningTheLockOffStopsTheServiceUnlessThePinDrawerIsPassed() {
        // With the lock on and no PIN fallback, a tap turns it off at once.
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, true);
        SettingsActivity activity = settings();
        click(activity, app.getString(R.string.FileValueStartService));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(HelperClass.readBooleanFromFile(R.string.FileValueStartService));
        // Turning the lock off here also disables HomeLauncher.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeState());

        HelperClass.writeBooleanToFile(R.string.FileValueStartService, true);
        // With fallback on and a PIN stored, the same tap must first be confirmed with that PIN.
        HelperClass.writeBooleanToFile(R.string.FileValueFallBack, true);
        HelperClass.writeStringToFile(R.string.FileValuePIN, "2468");
        activity = settings();
        click(activity, app.getString(R.string.FileValueStartService));
        assertTrue(checkbox(activity, R.string.FileValueStartService).isChecked());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View pin = activity.findViewById(R.id.left_drawer);
        // The PIN drawer is forced open and cannot be swiped shut, while the box stays ticked and
        // no service has been stopped yet.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(pin));
        // Null because the stop from the first half was already taken from the queue by the
        // earlier assertion.
        assertNull(shadowOf(app).getNextStoppedService());

        // Typing the stored PIN completes the turn-off that the tap began.
        LockPasswordActivityTest.typePin(pin, "2468");
        assertFalse(checkbox(activity, R.string.FileValueStartService).isChecked());
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void fallbackWithoutPinOpensSetPinAndIsUntickedWhenNoneIsSet() {
        SettingsActivity activity = settings();
        click(activity, app.getString(R.string.FileValueFallBack));
        // Ticking the fallback with no PIN stored opens SetPinActivity for a result, and the box
        // shows as ticked in the meantime.
        Intent setPin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SetPinActivity.class.getName(), setPin.getComponent().getClassName());
        assertTrue(checkbox(activity, R.string.FileValueFallBack).isChecked());

        // A CANCELED result means no PIN was set, so both the box and the stored flag are cleared.
        shadowOf(activity).receiveResult(setPin, Activity.RESULT_CANCELED, null);
        assertFalse(checkbox(activity, R.string.FileValueFallBack).isChecked());
        assertFalse(HelperClass.readBooleanFromFile(R.string.FileValueFallBack));
    }

    @Test
    public void homeEntryFollowsTheLauncherCheckbox() {
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, true);
        SettingsActivity activity = settings();
        // DEFAULT rather than DISABLED, since nothing has set the component yet.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, homeState());
        click(activity, app.getString(R.string.FileValueEnableLauncher));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, homeState());
        // Ticking also opens the system home settings screen.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, app.getString(R.string.FileValueEnableLauncher));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, homeState());
    }

    @Test
    public void unpaidKeepsAdsAndTheBuyRowAndBuyingIsRefused() {
        SettingsActivity activity = settings();
        LinearLayout ad = (LinearLayout) activity.findViewById(R.id.LinearLayout_ad_view);
        assertTrue(ad.getChildAt(0) instanceof AdView);
        assertNotNull(activity.findPreference("buttonAdFree"));
        // The toolbar option stays disabled until a purchase is made.
        assertFalse(checkbox(activity, R.string.FileValueShowToolbar).isEnabled());

        click(activity, "buttonAdFree");
        // The buy attempt ends with the network error toast and stores nothing.
        assertEquals(app.getString(R.string.errorNetwork), ShadowToast.getTextOfLatestToast());
        click(activity, "customizationBackground");
        // While unpaid, the background row starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(HelperClass.readBooleanFromFile(R.string.FileValueAdFree));
    }

    @Test
    public void aPurchaseRemovesTheBuyRowAndEnablesTheToolbarAndBackground() {
        // The purchase is registered before the activity is built, so it is already present when
        // the activity checks for purchases during setup.
        PlayStore.serveBilling().addPurchase("general_support");
        SettingsActivity activity = settings();
        assertNull(activity.findPreference("buttonAdFree"));
        // The purchase is also stored as the AdFree flag.
        assertTrue(HelperClass.readBooleanFromFile(R.string.FileValueAdFree));
        assertTrue(checkbox(activity, R.string.FileValueShowToolbar).isEnabled());
        click(activity, "customizationBackground");
        assertEquals(BackgroundSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeResultIsParsedForThePurchase() throws Exception {
        SettingsActivity activity = settings();
        // onActivityResult is protected, so it is reached by reflection; getDeclaredMethod finds
        // it only because SettingsActivity declares its own override.
        java.lang.reflect.Method onResult = SettingsActivity.class.getDeclaredMethod(
                "onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        // A non-zero RESPONSE_CODE counts as a failed purchase even with RESULT_OK: the network
        // error toast appears and no flag is stored.
        Intent failed = new Intent().putExtra("RESPONSE_CODE", 6);
        onResult.invoke(activity, 1001, Activity.RESULT_OK, failed);
        assertEquals(app.getString(R.string.errorNetwork), ShadowToast.getTextOfLatestToast());
        assertFalse(HelperClass.readBooleanFromFile(R.string.FileValueAdFree));

        // Code 0 with purchase data naming general_support completes the purchase: the
        // adFreeBought toast appears, AdFree is stored, and the buy row is removed from the
        // running activity.
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"general_support\"}");
        onResult.invoke(activity, 1001, Activity.RESULT_OK, bought);
        assertEquals(app.getString(R.string.adFreeBought), ShadowToast.getTextOfLatestToast());
        assertTrue(HelperClass.readBooleanFromFile(R.string.FileValueAdFree));
        assertNull(activity.findPreference("buttonAdFree"));
    }

    private void installedDaysAgo(int days) {
        // 24L makes the whole product long, because int arithmetic would overflow from 25 days up
        // (25 days is 2,160,000,000 ms); mode 0 is MODE_PRIVATE, and commit writes at once so the
        // next activity reads the new date.
        app.getSharedPreferences("RateMyApp", 0).edit()
                .putLong("rta_install_date", System.currentTimeMillis() - days * 24L * 3600 * 1000).commit();
    }

    @Test
    public void ratePromptAfterFourteenDaysUntilRatedOrRefused() {
        // 13 days is under the 14-day threshold, so no prompt appears.
        installedDaysAgo(13);
        settings();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        installedDaysAgo(14);
        settings();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rta_dialog_title), shadowOf(prompt).getTitle().toString());
        // Neutral is the later choice; the reset clears the remembered dialog so that the next
        // null check sees only what the new activity shows.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        ShadowAlertDialog.reset();
        settings();
        assertNull("later starts the 14 days again", ShadowAlertDialog.getLatestAlertDialog());

        // A fresh install date past 14 days brings the prompt back after a later.
        installedDaysAgo(20);
        SettingsActivity activity = settings();
        // Positive rates the app: it opens the app's store page, and the prompt does not come back
        // afterwards.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.zalveto.spinachlockscreen",
                shadowOf(activity).getNextStartedActivity().getDataString());
        ShadowAlertDialog.reset();
        settings();
        assertNull("rated: never again", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aboutShowsAPopupThatATouchCloses() {
        SettingsActivity activity = settings();
        click(activity, "buttonAbout");
        PopupWindow about = shadowOf(app).getLatestPopupWindow();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.AboutDesc),
                ((TextView) about.getContentView().findViewById(R.id.AboutDesc)).getText().toString());
        // obtain takes downTime, eventTime, action, x, y and metaState; a single down at (10, 10)
        // on the content view is enough to close the popup.
        about.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(about.isShowing());
    }
}
