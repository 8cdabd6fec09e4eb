/*
 * Robolectric tests for the lock screen activity, driving it the way a user would: tapping word
 * tiles, typing PINs, pressing Back, sending battery and clock broadcasts, and using the toolbar.
 * Each test first writes settings through HelperClass, then builds the activity with lock() and
 * checks views, stored flags and whether the activity finishes. Time-based behaviour, such as PIN
 * lockouts, is moved forward with idle(), which runs the main looper's due tasks. The static
 * helpers are public or package-visible so other test classes in this package can reuse them.
 */
package com.zalveto.spinachlockscreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.widget.ToggleButton;
import com.zalveto.baselockscreen.LockToolbarView;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.Goals;
import com.zalveto.spinachlockscreen.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockPasswordActivityTest {

    /**
     * Runs before every test. The lock-enabled flag is set and a single active goal is stored, so
     * the unlock words are "run", "a" and "marathon" unless a test overwrites them.
     */
    @Before
    public void storeGoal() {
        HelperClass.initClass(RuntimeEnvironment.getApplication());
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, true);
        storeGoals("run a marathon");
    }

    /**
     * The goals are serialized with Goals.toString and written under the active-goals key, which
     * is the format Goals(String) reads back. With no arguments an empty list is written.
     */
    public static void storeGoals(String... active) {
        Goals goals = new Goals();
        for (String goal : active)
            goals.add(goal);
        HelperClass.writeStringToFile(R.string.FileValueActiveGoals, goals.toString());
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that span,
     * including delayed posts such as countdowns.
     */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and receivers are
     * live when this returns.
     */
    public static LockPasswordActivity lock() {
        return Robolectric.buildActivity(LockPasswordActivity.class).setup().get();
    }

    /**
     * Expects a two-level layout: the view with this id holds rows, and each row holds only
     * TextView tiles. Tiles are returned row by row, left to right. Any other child type makes a
     * cast fail.
     */
    static List<TextView> tiles(LockPasswordActivity activity, int id) {
        List<TextView> tiles = new ArrayList<>();
        ViewGroup rows = (ViewGroup) activity.mView.findViewById(id);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++)
                tiles.add((TextView) row.getChildAt(i));
        }
        return tiles;
    }

    /**
     * Clicks the first enabled key tile whose text equals the word exactly; disabled tiles are
     * skipped. It then idles one second so posted work runs before the next tap. Throws
     * AssertionError when no enabled tile matches.
     */
    static void tap(LockPasswordActivity activity, String word) {
        for (TextView tile : tiles(activity, R.id.LinearLayoutMainKeys)) {
            if (tile.isEnabled() && tile.getText().toString().equals(word)) {
                tile.performClick();
                idle(1);
                return;
            }
        }
        throw new AssertionError("no tile " + word);
    }

    /**
     * Each character is mapped to a key id by its offset from '0': for '7', 7 gives R.id.ic_7. A
     * non-digit character falls outside the array and throws. Enter is clicked only when it is
     * visible, so the same helper works when enter is hidden.
     */
    public static void typePin(View pinLayout, String digits) {
        int[] keys = {R.id.ic_0, R.id.ic_1, R.id.ic_2, R.id.ic_3, R.id.ic_4, R.id.ic_5, R.id.ic_6, R.id.ic_7, R.id.ic_8, R.id.ic_9};
        for (char digit : digits.toCharArray())
            pinLayout.findViewById(keys[digit - '0']).performClick();
        View enter = pinLayout.findViewById(R.id.enter);
        if (enter.getVisibility() == View.VISIBLE)
            enter.performClick();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Shows the full successful path: while locked the view is attached and the lock-state flag is
     * true; after the three words in order, the activity finishes, the view detaches and the flag
     * is cleared.
     */
    @Test
    public void tilesInOrderUnlock() {
        LockPasswordActivity activity = lock();
        assertTrue(activity.mView.isAttachedToWindow());
        assertTrue(HelperClass.readBooleanFromFile(R.string.FileValueLockState));
        tap(activity, "run");
        tap(activity, "a");
        tap(activity, "marathon");
        assertTrue(activity.isFinishing());
        assertFalse(activity.mView.isAttachedToWindow());
        assertFalse(HelperClass.readBooleanFromFile(R.string.FileValueLockState));
    }

    @Test
    public void wrongOrderKeepsLockAndChosenWordsGoBack() {
        LockPasswordActivity activity = lock();
        // Chosen so far: "marathon", "a". Index 1 of the chosen tiles is "a", so one word stays
        // chosen.
        tap(activity, "marathon");
        tap(activity, "a");
        // Tapping a chosen word puts it back among the keys.
        tiles(activity, R.id.LinearLayoutMainPassword).get(1).performClick();
        assertEquals(1, activity.passwordViewList.size());
        // The chosen order becomes "marathon a run", which does not match the goal, so the lock
        // stays up.
        tap(activity, "a");
        tap(activity, "run");
        assertFalse(activity.isFinishing());
        assertTrue(activity.mView.isAttachedToWindow());

        // Back removes the last chosen word.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back pressed on the lock view drops the last of the three chosen words, leaving two.
        // onKeyDown returning true shows the activity consumes Back instead of closing.
        activity.onKey(activity.mView, KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, activity.passwordViewList.size());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    /**
     * With no active goals stored, the tiles "Spinach" and "Lock" form the password.
     */
    @Test
    public void withoutGoalsTheAppNameIsThePassword() {
        HelperClass.deleteStringFromFile(R.string.FileValueActiveGoals);
        LockPasswordActivity activity = lock();
        tap(activity, "Spinach");
        tap(activity, "Lock");
        assertTrue(activity.isFinishing());
    }

    /**
     * With the PIN fallback and must-confirm flags set, correct words alone do not unlock. Instead
     * the PIN drawer is held open, and only the stored PIN finishes the activity.
     */
    @Test
    public void mustConfirmHoldsThePinDrawerOpen() {
        HelperClass.writeBooleanToFile(R.string.FileValueFallBack, true);
        HelperClass.writeBooleanToFile(R.string.FileValueMustConfirm, true);
        HelperClass.writeStringToFile(R.string.FileValuePIN, "1234");
        LockPasswordActivity activity = lock();
        tap(activity, "run");
        tap(activity, "a");
        tap(activity, "marathon");
        assertFalse(activity.isFinishing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, activity.mDrawerLayout.getDrawerLockMode(activity.pin_view));

        typePin(activity.pin_view, "1234");
        assertTrue(activity.isFinishing());
    }

    /**
     * Clock and date are filled in at start. The info line joins the battery text and, when
     * enabled, the owner info with its newline shown as a space.
     */
    @Test
    public void clockDateBatteryAndOwnerInfo() {
        HelperClass.writeBooleanToFile(R.string.FileValueShowOwnerInfo, true);
        HelperClass.writeStringToFile(R.string.FileValueOwnerInfo, "Call Ann\n555");
        LockPasswordActivity activity = lock();
        assertFalse(text(activity.mView, R.id.textViewClock).isEmpty());
        assertFalse(text(activity.mView, R.id.textViewDate).isEmpty());

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        activity.sendBroadcast(battery);
        idle(1);
        // Level 80 while charging gives "Charging, 80%", followed by " - " and the owner info.
        assertEquals("Charging, 80% - Call Ann 555", text(activity.mView, R.id.textViewInfo));

        HelperClass.writeBooleanToFile(R.string.FileValueShowOwnerInfo, false);
        // putExtra on the same Intent replaces both earlier extras. With owner info now off, level
        // 10 while discharging gives the low-battery text alone.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        activity.sendBroadcast(battery);
        idle(1);
        assertEquals("Low Battery, 10%", text(activity.mView, R.id.textViewInfo));

        // A time-tick broadcast must leave the clock text filled.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(1);
        assertFalse(text(activity.mView, R.id.textViewClock).isEmpty());
    }

    /**
     * One wrong PIN shows the wrong-password message. Five more, six in all, followed by two idle
     * seconds, show a "Try again in" countdown. During that lockout even the right PIN does not
     * unlock; after 31 more idle seconds it does.
     */
    @Test
    public void pinDrawerUnlocksAndLocksOutAfterFiveWrongEntries() {
        HelperClass.writeBooleanToFile(R.string.FileValueFallBack, true);
        HelperClass.writeStringToFile(R.string.FileValuePIN, "1234");
        LockPasswordActivity activity = lock();
        View pin = activity.pin_view;

        typePin(pin, "9999");
        assertEquals("Wrong password", text(pin, R.id.textViewInfo));
        for (int i = 0; i < 5; i++)
            typePin(pin, "9999");
        idle(2);
        assertTrue(text(pin, R.id.textViewInfo).startsWith("Try again in"));
        typePin(pin, "1234");
        assertFalse("input is locked for 30 s", activity.isFinishing());

        idle(31);
        typePin(pin, "1234");
        assertTrue(activity.isFinishing());
    }

    /**
     * With the confirm-button flag set, the enter key is GONE, so typePin never clicks it. Each
     * digit is then checked as typed: "123" does not unlock, and the fourth digit does.
     */
    @Test
    public void quickUnlockChecksEveryDigitWithoutEnter() {
        HelperClass.writeBooleanToFile(R.string.FileValueFallBack, true);
        HelperClass.writeBooleanToFile(R.string.FileValueConfirmButton, true);
        HelperClass.writeStringToFile(R.string.FileValuePIN, "1234");
        LockPasswordActivity activity = lock();
        assertEquals(View.GONE, activity.pin_view.findViewById(R.id.enter).getVisibility());
        typePin(activity.pin_view, "123");
        assertFalse(activity.isFinishing());
        typePin(activity.pin_view, "4");
        assertTrue(activity.isFinishing());
    }

    /**
     * toggle_setting opens the toolbar. With the ad-free flag set, each sounds click flips the
     * ringer: normal, then vibrate, then normal again.
     */
    @Test
    public void toolbarSwitchesRingerWhenAdFree() {
        HelperClass.writeBooleanToFile(R.string.FileValueShowToolbar, true);
        HelperClass.writeBooleanToFile(R.string.FileValueAdFree, true);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        LockPasswordActivity activity = lock();
        activity.mView.findViewById(R.id.toggle_setting).performClick();
        activity.mView.findViewById(R.id.sounds).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        activity.mView.findViewById(R.id.sounds).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /**
     * Without the ad-free flag, the sounds click leaves the ringer at normal and shows the custom
     * toast view with the no-ad-free text.
     */
    @Test
    public void toolbarOnlyTellsOfAdFreeWhenNotBought() {
        HelperClass.writeBooleanToFile(R.string.FileValueShowToolbar, true);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        LockPasswordActivity activity = lock();
        activity.mView.findViewById(R.id.toggle_setting).performClick();
        activity.mView.findViewById(R.id.sounds).performClick();
        idle(1);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(View.VISIBLE, activity.mView.findViewById(R.id.customToast).getVisibility());
        assertEquals(activity.getString(R.string.toolbarNoAdFreePopup), text(activity.mView, R.id.textToastTextView));
    }

    @Test
    public void toolbarFlashlightAndCameraAfterTheLockCloses() throws Exception {
        HelperClass.writeBooleanToFile(R.string.FileValueShowToolbar, true);
        HelperClass.writeBooleanToFile(R.string.FileValueAdFree, true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Flash support and camera permission are faked, and one activity is registered for the
        // image-capture action, so the toolbar finds a camera to launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);

        LockPasswordActivity activity = lock();
        activity.mView.findViewById(R.id.toggle_setting).performClick();
        ToggleButton light = (ToggleButton) activity.mView.findViewById(R.id.flashlight);
        light.performClick();
        // Reads LockToolbarView's static "cam" field by reflection; get(null) works because the
        // field is static. Torch mode is expected while the light is on, and null after it is
        // turned off.
        java.lang.reflect.Field cam = LockToolbarView.class.getDeclaredField("cam");
        cam.setAccessible(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ((Camera) cam.get(null)).getParameters().getFlashMode());
        light.performClick();
        assertEquals(null, cam.get(null));

        // Clicking camera while the lock is showing starts nothing. Only finishing the lock makes
        // the registered camera activity the next one started.
        activity.mView.findViewById(R.id.camera).performClick();
        idle(1);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        activity.finish();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.camera.Camera", started.getComponent().getClassName());

        // The same toolbar shown and closed again opens the camera only after a new click.
        View toolbar = activity.mView.findViewById(R.id.camera);
        // Climbs from the camera button through its parents to the enclosing LockToolbarView.
        while (!(toolbar instanceof LockToolbarView))
            toolbar = (View) toolbar.getParent();
        ((ViewGroup) toolbar.getParent()).removeView(toolbar);
        android.app.Activity other = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Setting the toolbar as content and then replacing it attaches and detaches it once. No
        // start must follow, so the camera click handled above does not fire again without a new
        // click.
        other.setContentView(toolbar);
        other.setContentView(new View(other));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    /**
     * When Camera.open throws, the flashlight toggle must end up unchecked instead of staying on.
     */
    @Test
    @Config(shadows = BusyCamera.class)
    public void flashlightGoesBackOffWhenTheCameraIsBusy() {
        HelperClass.writeBooleanToFile(R.string.FileValueShowToolbar, true);
        HelperClass.writeBooleanToFile(R.string.FileValueAdFree, true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LockPasswordActivity activity = lock();
        activity.mView.findViewById(R.id.toggle_setting).performClick();
        ToggleButton light = (ToggleButton) activity.mView.findViewById(R.id.flashlight);
        light.performClick();
        assertFalse(light.isChecked());
    }
}
