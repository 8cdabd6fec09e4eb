/*
 * Fills in BaseService's app-specific parts for this lock screen. The notification opens
 * SettingsActivity, and screen-on, screen-off and boot broadcasts go to a LockScreenReceiver. A
 * stored boolean decides whether the service should start, and the lock screen is shown by
 * starting LockPasswordActivity.
 */
package com.zalveto.spinachlockscreen;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalveto.baselockscreen.BaseService;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.activities.LockPasswordActivity;
import com.zalveto.spinachlockscreen.activities.SettingsActivity;
import com.zalveto.spinachlockscreen.receiver.LockScreenReceiver;

public class LockService extends BaseService {

    @Override
    protected PendingIntent buildLaunchIntent(){
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent with request code 0 and
        // replaces its extras.
        return PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), SettingsActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void setReceiver(){
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        // The receiver is kept in the inherited mReceiver field.
        mReceiver = new LockScreenReceiver();
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void startService() {
        startService(new Intent(LockService.this, LockService.class));
    }

    @Override
    protected boolean toStartService() {
        // HelperClass is initialised with this service before the stored flag is read.
        HelperClass.initClass(this);
        return HelperClass.readBooleanFromFile(R.string.FileValueStartService);
    }

    @Override
    protected int getSmallIcon(){
        return R.drawable.ic_stat_notify_logo;
    }

    @Override
    protected int getLargeIcon(){
        return R.drawable.ic_menu_logo;
    }

    @Override
    protected String getAppName(){
        return getString(R.string.app_name);
    }

    @Override
    public void startLockActivity() {
        Intent i = new Intent(this, LockPasswordActivity.class);
        // A service has no task of its own, so the activity must be started in a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
