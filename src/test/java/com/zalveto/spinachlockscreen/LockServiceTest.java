/*
 * Drives LockService, LockScreenReceiver, OnUpgradeReceiver and the lock activity under
 * Robolectric, checking the foreground notification and its Lock action, restart on destroy, the
 * call listener, the auto-lock delay, calls and alarms holding the lock back, and restarts on boot
 * and upgrade. Each test starts with the lock turned on and the static call flags of BaseService
 * cleared, since those statics outlive a single test.
 */
package com.zalveto.spinachlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalveto.baselockscreen.AdminReceiver;
import com.zalveto.baselockscreen.BaseService;
import com.zalveto.baselockscreen.PendingLockIntent;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.activities.LockPasswordActivity;
import com.zalveto.spinachlockscreen.activities.SettingsActivity;
import com.zalveto.spinachlockscreen.receiver.LockScreenReceiver;
import com.zalveto.spinachlockscreen.receiver.OnUpgradeReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private Application app;

    @Before
    public void lockOn() {
        app = RuntimeEnvironment.getApplication();
        HelperClass.initClass(app);
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, true);
        // callState and toStartOnCall are static, so a value left by one test would hold back or
        // trigger the lock in the next.
        BaseService.callState = false;
        BaseService.toStartOnCall = false;
    }

    /**
     * fromSettings true starts the service without showing the lock; false also opens
     * LockPasswordActivity, as noLockActionWithoutAdminAndStartShowsTheLock checks.
     */
    private ServiceController<LockService> start(boolean fromSettings) {
        Intent intent = new Intent(app, LockService.class).putExtra("fromSettings", fromSettings);
        return Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1);
    }

    private Intent nextActivity() {
        // Takes started activities one at a time in order, so each call sees the next one, or null
        // when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void foregroundNotificationOpensSettingsAndLocksWithAdmin() {
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The Lock action is expected only with AdminReceiver as an active admin; the test without
        // an admin checks that there is none.
        shadowOf(dpm).setActiveAdmin(admin);
        LockService service = start(true).get();
        assertNull("fromSettings shows no lock", nextActivity());

        // The last notification passed to startForeground: its title is the app name, its text
        // touchToOpen, and a tap opens SettingsActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.touchToOpen), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Lock", notification.actions[0].title);
        Intent lockAction = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(PendingLockIntent.class.getName(), lockAction.getComponent().getClassName());

        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(keyguard.isDeviceLocked());
        // Building PendingLockIntent locks the device through the admin and finishes at once,
        // which the keyguard shadow then reports as locked.
        assertTrue(Robolectric.buildActivity(PendingLockIntent.class, lockAction).setup().get().isFinishing());
        assertTrue(keyguard.isDeviceLocked());

        // changeNotificationTitle reaches the running service without a reference to it and posts
        // a new foreground notification with the given title.
        LockService.changeNotificationTitle("run a marathon");
        assertEquals("run a marathon", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void noLockActionWithoutAdminAndStartShowsTheLock() {
        LockService service = start(false).get();
        // Without an admin the actions array may be null or empty; both count as zero.
        assertEquals(0, shadowOf(service).getLastForegroundNotification().actions == null ? 0
                : shadowOf(service).getLastForegroundNotification().actions.length);
        assertEquals(LockPasswordActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void destroyRestartsWhileOnAndGivesTheKeyguardBackWhenOff() {
        ServiceController<LockService> controller = start(true);
        shadowOf(app).clearStartedServices();
        controller.destroy();
        // Destroyed while FileValueStartService is on, the service starts itself again.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller = start(true);
        // The destroyed service no longer listens to calls: only the new one does.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's listener lookup is not public, so it is called by reflection; exactly one
        // call-state listener must be registered.
        Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf(phone), "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        int count = 0;
        for (Object listener : listeners)
            count++;
        assertEquals(1, count);
        // Two seconds of main-looper time let the service disable the keyguard lock that
        // BaseService.myLock holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(BaseService.myLock).isEnabled());
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, false);
        ShadowKeyguardManager.ShadowKeyguardLock lock = shadowOf(BaseService.myLock);
        shadowOf(app).clearStartedServices();
        // With the lock now off, destroy starts nothing and enables the keyguard lock again.
        controller.destroy();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(lock.isEnabled());
    }

    @Test
    public void screenOffStartsTheLockWithTheDelayAndScreenOnBringsItForward() {
        // The delay is stored as a string of seconds: 30 becomes 30000 ms added to the time of the
        // broadcast.
        HelperClass.writeStringToFile(R.string.FileValueAutomaticallyDelayLock, "30");
        long before = System.currentTimeMillis();
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        Intent lock = nextActivity();
        assertEquals(LockPasswordActivity.class.getName(), lock.getComponent().getClassName());
        long startTime = lock.getLongExtra("startTime", -1);
        // startTime lies between before plus 30000 and now plus 30000, since the receiver reads
        // the clock between those two readings.
        assertTrue(startTime >= before + 30000 && startTime <= System.currentTimeMillis() + 30000);

        // The screen comes back on before the delay ends: the lock closes itself.
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The power shadow reports the screen as on, the state the lock activity checks against
        // startTime.
        shadowOf(power).setIsInteractive(true);
        assertTrue(Robolectric.buildActivity(LockPasswordActivity.class, lock).setup().get().isFinishing());

        // Without a delay it stays.
        HelperClass.deleteStringFromFile(R.string.FileValueAutomaticallyDelayLock);
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        LockPasswordActivity shown = Robolectric.buildActivity(LockPasswordActivity.class, nextActivity()).setup().get();
        assertFalse(shown.isFinishing());
        // A lock that stays records its task id in the static LockPasswordActivity.taskId.
        assertEquals(shown.getTaskId(), LockPasswordActivity.taskId);
    }

    @Test
    public void aCallHoldsTheLockBackUntilItEnds() {
        start(true);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing sets BaseService.callState through the service's listener once the main looper
        // delivers the change.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off during the call starts no activity and only sets toStartOnCall.
        assertNull(nextActivity());
        assertTrue(BaseService.toStartOnCall);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Going idle shows the held lock and clears the flag.
        assertEquals(LockPasswordActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(BaseService.toStartOnCall);
    }

    @Test
    public void anAlarmShowsTheLockAfterThreeSecondsAndItsEndReleasesAHeldLock() {
        start(true);
        // The alarm broadcast shows the lock three seconds later: none after two seconds, one
        // after four.
        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(nextActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LockPasswordActivity.class.getName(), nextActivity().getComponent().getClassName());

        // callState is set by hand so that the screen-off is held back, as it would be during a
        // call.
        BaseService.callState = true;
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_DONE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The end of the alarm clears callState and shows the held lock.
        assertFalse(BaseService.callState);
        assertEquals(LockPasswordActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void bootAndUpgradeRestartTheServiceOnlyWhenOn() {
        // Boot starts the service because the setup step turned FileValueStartService on.
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // On upgrade, fromSettings is the opposite of the stored lock state: locked restarts the
        // service with the lock shown, unlocked without it.
        HelperClass.writeBooleanToFile(R.string.FileValueLockState, true);
        new OnUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("fromSettings", true));
        HelperClass.writeBooleanToFile(R.string.FileValueLockState, false);
        new OnUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("fromSettings", false));

        // With the lock off, neither an upgrade nor a boot starts the service.
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, false);
        new OnUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
