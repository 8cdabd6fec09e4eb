/*
 * Long-running foreground service behind the lock screen. onCreate fetches the keyguard lock,
 * registers the subclass's receiver and posts a minimum-priority notification. When the lock_alert
 * resource is set, it also listens for call-state and alarm broadcasts so the lock activity can
 * reopen after a call or alarm. Static fields hold the keyguard objects, the notification builder
 * and the call state so static methods can reach them. Each start command may open the lock
 * activity, then polls every second until the keyguard leaves restricted input mode and disables
 * it. onDestroy either restarts the service or re-enables the keyguard.
 */
package com.zalveto.baselockscreen;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.zalveto.helperlib.HelperClass;

abstract public class BaseService extends Service {

  /**
   * Set in onCreate so static helpers such as changeNotificationTitle can reach the running
   * service.
   */
  public static Service mContext;

  public static KeyguardManager myKeyGuard = null;
  public static DevicePolicyManager mgr = null;
  private static NotificationCompat.Builder builder;
  public static KeyguardManager.KeyguardLock myLock = null;
  public static ComponentName cn = null;

  /**
   * True while a call rings or is off the hook; false once the call goes idle or an alarm
   * finishes.
   */
  public static boolean callState = false;

  private TelephonyManager telephonyManager;
  private PhoneStateListener mPhoneStateListener;
  private AlarmBroadcastReceiver _broadcastReceiverAlarmsMode;

  /**
   * When true, the lock activity opens as soon as the call goes idle or an alarm finishes; the
   * delayed starter clears it.
   */
  public static boolean toStartOnCall = false;

  abstract public void startLockActivity();

  abstract public void startService();

  /**
   * Removes any pending retry before posting, so at most one polling chain runs.
   */
  public static void toggleKeyguard() {
    keyguardHandler.removeCallbacks(keyguardRunnable);
    keyguardHandler.postDelayed(keyguardRunnable, 0);
  }

  public static Handler keyguardHandler = new Handler();
  public static Runnable keyguardRunnable = new Runnable() {
    public void run() {
      // Disabling waits while the device is in restricted input mode and is rechecked every 1000
      // ms.
      if (!myKeyGuard.inKeyguardRestrictedInputMode()) {
        disableKeyGuard();
      } else {
        keyguardHandler.postDelayed(keyguardRunnable, 1000);
      }
    }
  };

  Handler delayStarterHandler = new Handler();
  Runnable delayStarterRunnable = new Runnable() {
    @Override
    public void run() {
      startLockActivity();
      toStartOnCall = false;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    mContext = this;

    myKeyGuard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    myLock = myKeyGuard.newKeyguardLock(KEYGUARD_SERVICE);

    // Stopping is requested when the subclass says not to run; onDestroy then re-enables the
    // keyguard.
    if (!toStartService()) {
      this.stopSelf();
    }

    setReceiver();

    // API 16 and up get an expandable notification with a Lock action, 14 and 15 get a custom
    // view, and older versions get no notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      foregroundServiceModern();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      foregroundServiceICS();
    }

    super.onCreate();

    cn = new ComponentName(this, AdminReceiver.class);
    mgr = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

    if (getResources().getBoolean(R.bool.lock_alert)) {
      mPhoneStateListener = new StateListener();
      telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);


      _broadcastReceiverAlarmsMode = new AlarmBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // When an alarm finishes, a pending lock reopens at once; when an alarm starts, the lock
          // is scheduled after three seconds unless low-security mode is stored.
          if (this.isDoneAlarm(intent.getAction())) {
            callState = false;
            if (toStartOnCall) {
              delayStarterHandler.postDelayed(delayStarterRunnable, 0);
              toStartOnCall = false;
            }
          } else if (this.isStartAlarm(intent.getAction())) {
            if (!HelperClass.readBooleanFromFile(R.string.FileValueLowSecurity)) {
              delayStarterHandler.postDelayed(delayStarterRunnable, 3000);
              toStartOnCall = false;
            }
          }
        }
      };
      _broadcastReceiverAlarmsMode.register(this);

    }

    // Lowers the priority of the calling thread, which for onCreate is the main thread.
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
  }

  /**
   * Does nothing until a notification has been built; posting again under the same id replaces the
   * one shown.
   */
  public static void changeNotificationTitle(String newTitle) {
    if (mContext != null && builder != null) {
      builder.setContentTitle(newTitle);
      mContext.startForeground(R.string.app_name, builder.build());
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void foregroundServiceModern() {
    builder = new NotificationCompat.Builder(this);
    DevicePolicyManager mgr = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
    ComponentName cn = new ComponentName(this, AdminReceiver.class);
    // The Lock action appears only while the app is an active device admin.
    if (mgr != null && mgr.isAdminActive(cn)) {
      builder.addAction(android.R.drawable.ic_secure, "Lock", buildLockIntent());
    }
    builder.setSmallIcon(getSmallIcon());
    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), getLargeIcon()));
    builder.setContentTitle(getAppName());
    builder.setContentIntent(buildLaunchIntent());
    builder.setPriority(Notification.PRIORITY_MIN);
    builder.setOngoing(true);
    builder.setTicker(getTicker());
    builder.setContentText(getContentText());
    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getContentText()));
    startForeground(R.string.app_name, builder.build());
  }

  abstract protected PendingIntent buildLaunchIntent();

  abstract protected int getSmallIcon();

  abstract protected int getLargeIcon();

  /**
   * FLAG_UPDATE_CURRENT with request code 0 makes both notification styles share one
   * PendingIntent, which is updated on each build.
   */
  private PendingIntent buildLockIntent() {
    return PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), PendingLockIntent.class), PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void foregroundServiceICS() {
    builder = new NotificationCompat.Builder(this);
    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.key_caching_notification);
    remoteViews.setOnClickPendingIntent(R.id.lock_cache_icon, buildLockIntent());
    builder.setContent(remoteViews);
    builder.setSmallIcon(getSmallIcon());
    builder.setContentTitle(getAppName());
    builder.setContentText(getContentText());
    builder.setContentIntent(buildLaunchIntent());
    builder.setPriority(Notification.PRIORITY_MIN);
    startForeground(R.string.app_name, builder.build());
  }

  abstract protected String getAppName();

  private static void disableKeyGuard() {
    myLock.disableKeyguard();
  }

  protected String getTicker() {
    return getAppName() + " Started";
  }

  protected String getContentText() {
    return getString(R.string.touchToOpen);
  }

  abstract protected void setReceiver();

  public BroadcastReceiver mReceiver;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (toStartService()) {
      //restart broadcast receiver, if it's null
      if (mReceiver == null) {
        setReceiver();
      }
      //recreate keyguard manager and lock, if they're null
      if (myKeyGuard == null) {
        myKeyGuard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        myLock = myKeyGuard.newKeyguardLock(KEYGUARD_SERVICE);
      }
      //startlockactivity if not started from prefs
      if (!intent.getBooleanExtra("fromSettings", false)) {
        startLockActivity();
      }
    }
    // Runs even when the service shouldn't start, so the keyguard is still polled and disabled.
    toggleKeyguard();

    return START_REDELIVER_INTENT;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
  }

  abstract protected boolean toStartService();


  @Override
  public void onDestroy() {
    if (mReceiver != null) {
      unregisterReceiver(mReceiver);
    }
    if (_broadcastReceiverAlarmsMode != null) {
      _broadcastReceiverAlarmsMode.unregister(this);
    }

    stopForeground(true);
    // Call listening stops in any case: a restarted service listens anew in its onCreate.
    if (telephonyManager != null) {
      telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    // While the service should run, it is restarted. Otherwise the system keyguard is re-enabled.
    if (toStartService()) {
      startService();
    } else {
      // The pending poll is removed first so it cannot disable the keyguard again after it has
      // been re-enabled.
      if (keyguardHandler != null && keyguardRunnable != null)
        keyguardHandler.removeCallbacks(keyguardRunnable);
      myLock.reenableKeyguard();
      myKeyGuard = null;
      myLock = null;
    }
    super.onDestroy();
  }

  class StateListener extends PhoneStateListener {

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      super.onCallStateChanged(state, incomingNumber);
      // Idle reopens a pending lock at once; off-hook reopens it after three seconds unless
      // low-security mode is stored; ringing only marks the call.
      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
          callState = false;
          if (toStartOnCall) {
            delayStarterHandler.postDelayed(delayStarterRunnable, 0);
            toStartOnCall = false;
          }
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
          callState = true;
          if (toStartOnCall) {
            if (!HelperClass.readBooleanFromFile(R.string.FileValueLowSecurity)) {
              delayStarterHandler.postDelayed(delayStarterRunnable, 3000);
              toStartOnCall = false;
            }
          }
          break;
        case TelephonyManager.CALL_STATE_RINGING:
          callState = true;
          break;
      }
    }
  }
}
