package com.zalveto.baselockscreen;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin with the force-lock policy (res/xml/device_admin.xml): while it is active, the
 * notification's Lock action and PendingLockIntent can lock the device.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
