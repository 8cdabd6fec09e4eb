/*
 * Gives the base lock-screen receiver this app's service and password activity classes, and brings
 * an existing lock activity task forward instead of launching a new one.
 */
package com.zalveto.spinachlockscreen.receiver;

import android.app.ActivityManager;
import android.content.Context;

import com.zalveto.baselockscreen.BaseLockScreenReceiver;
import com.zalveto.spinachlockscreen.LockService;
import com.zalveto.spinachlockscreen.activities.LockPasswordActivity;

public class LockScreenReceiver extends BaseLockScreenReceiver{

    @Override
    public Class<?> getServiceClass() {
        return LockService.class;
    }

    @Override
    public Class<?> getLockActivityClass() {
        return LockPasswordActivity.class;
    }

    @Override
    public void startLockActivity(Context context) {
        // A taskId of -1 means no lock activity task is recorded, so nothing happens.
        if(LockPasswordActivity.taskId != -1) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(LockPasswordActivity.taskId, 0);
        }
    }
}
