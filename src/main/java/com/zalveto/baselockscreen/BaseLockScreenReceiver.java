package com.zalveto.baselockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalveto.helperlib.HelperClass;

/**
 * Screen off shows the lock activity, screen on brings it forward, boot starts the service when
 * the lock is on. Subclasses name the service and the lock activity.
 */
public abstract class BaseLockScreenReceiver extends BroadcastReceiver {

    public abstract Class<?> getServiceClass();

    public abstract Class<?> getLockActivityClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        HelperClass.initClass(context);
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            if (BaseService.callState) {
                // Held back: BaseService's call listener shows the lock when the call ends.
                BaseService.toStartOnCall = true;
            } else {
                Intent lock = lockIntent(context);
                // The lock activity closes itself when the screen comes back on before this time.
                lock.putExtra("startTime", System.currentTimeMillis() + getDelayMillis());
                context.startActivity(lock);
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            startLockActivity(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (HelperClass.readBooleanFromFile(R.string.FileValueStartService))
                context.startService(new Intent(context, getServiceClass()));
        }
    }

    public void startLockActivity(Context context) {
        context.startActivity(lockIntent(context));
    }

    private Intent lockIntent(Context context) {
        return new Intent(context, getLockActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The "automatically lock after" choice, stored in seconds; unset is at once. */
    private long getDelayMillis() {
        String seconds = HelperClass.readStringFromFile(R.string.FileValueAutomaticallyDelayLock);
        return seconds.isEmpty() ? 0 : Long.parseLong(seconds) * 1000;
    }
}
