/*
 * Restarts the subclass's service once the package has been replaced, after running a subclass
 * hook, but only when the stored start-service flag is true.
 */
package com.zalveto.baselockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalveto.helperlib.HelperClass;

abstract public class BaseOnUpgradeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent i) {
    if (i.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
      doExtraStuff(context);
      startServiceFromPackage(context);
    }
  }

  public void startServiceFromPackage(Context context) {
    HelperClass.initClass(context);
    boolean toStart = isServiceOn();
    if (toStart) {
      Intent ii = new Intent(context, getServiceClass());
      // The extra is true when the stored lock-state flag is false, and the service then skips
      // opening the lock activity.
      ii.putExtra("fromSettings", !HelperClass.readBooleanFromFile(R.string.FileValueLockState));
      context.startService(ii);
    }
  }
  abstract public Class<?> getServiceClass();
  public boolean isServiceOn() {
    return HelperClass.readBooleanFromFile(R.string.FileValueStartService);
  }
  public void doExtraStuff(Context context) {

  }
}
