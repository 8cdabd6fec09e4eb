/*
 * Abstract receiver for alarm-clock broadcasts from the stock and Samsung clock apps, which sorts
 * each action into alarm start or alarm end. Subclasses supply onReceive and call isStartAlarm or
 * isDoneAlarm on the incoming action to decide what to do. register must come before unregister,
 * and both take the context whose lifetime owns the registration.
 */
package com.zalveto.baselockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;

public abstract class AlarmBroadcastReceiver extends BroadcastReceiver{
	
	private static final String ALARM_ALERT_ACTION = "com.android.deskclock.ALARM_ALERT";
	private static final String ALARM_ALERT_ACTION_SAMSUNG = "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT";
	
	private static final String ALARM_SNOOZE_ACTION = "com.android.deskclock.ALARM_SNOOZE";
	private static final String ALARM_DISMISS_ACTION = "com.android.deskclock.ALARM_DISMISS";
	private static final String ALARM_DONE_ACTION = "com.android.deskclock.ALARM_DONE";
	private static final String ALARM_DONE_ACTION_SAMSUNG = "com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT";
	
	/**
	 * Both lists are filled once in the constructor and only read afterwards, so a null or
	 * unlisted action makes either check return false.
	 */
	private ArrayList<String> mStartAlarms = new ArrayList<String>();
	private ArrayList<String> mEndAlarms = new ArrayList<String>();
	
	public AlarmBroadcastReceiver() {
		mStartAlarms.add(ALARM_ALERT_ACTION);
		mStartAlarms.add(ALARM_ALERT_ACTION_SAMSUNG);
		
		mEndAlarms.add(ALARM_SNOOZE_ACTION);
		mEndAlarms.add(ALARM_DISMISS_ACTION);
		mEndAlarms.add(ALARM_DONE_ACTION);
		mEndAlarms.add(ALARM_DONE_ACTION_SAMSUNG);
	
	}
	
	public void register(Context aContext) {
		
		// The filter holds the same six actions as the two lists, so every broadcast that reaches
		// onReceive matches exactly one of isStartAlarm or isDoneAlarm.
		IntentFilter alarmFilter = new IntentFilter(ALARM_ALERT_ACTION);
		alarmFilter.addAction(ALARM_DISMISS_ACTION);
		alarmFilter.addAction(ALARM_SNOOZE_ACTION);
		alarmFilter.addAction(ALARM_DONE_ACTION);
		alarmFilter.addAction(ALARM_ALERT_ACTION_SAMSUNG);
		alarmFilter.addAction(ALARM_DONE_ACTION_SAMSUNG);
		
		aContext.registerReceiver(this, alarmFilter);
	}
	
	/**
	 * Android throws IllegalArgumentException if this receiver is not currently registered with
	 * that context.
	 */
	public void unregister(Context aContext) {
		aContext.unregisterReceiver(this);
	}
	
	public boolean isStartAlarm(String action){
		return mStartAlarms.contains(action);
	}
	
	public boolean isDoneAlarm(String action) {
		return mEndAlarms.contains(action);
	}
}
