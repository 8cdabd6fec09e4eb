/*
 * Decides when to ask the user to rate the app and shows the prompt, keeping the install date, the
 * launch count and an opt-out flag in a private preferences file. onStart updates that file on
 * each launch and loads the three values into static fields. showRateDialogIfNeeded then judges
 * from those fields alone, so onStart must run first in the process. Choosing rate or never sets
 * the opt-out, while later or cancel clears the date and the count so the wait starts over.
 */
package com.zalveto.helperlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

public class RateMyApp
{
	public static final int INSTALL_DAYS = 14; // min number of days
																// needed before
																// asking user to
																// rate
	public static final int LAUNCH_TIMES = 14; // min number of launches

	/**
	 * When true, resetIfDebug clears the whole file at the end of every onStart. Install date,
	 * launch count and opt-out then restart on each launch.
	 */
	public static final boolean DEBUG = false; // set true to reset the counter
																

	private static final String PREF_NAME = "RateMyApp";
	private static final String KEY_INSTALL_DATE = "rta_install_date";
	private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
	private static final String KEY_OPT_OUT = "rta_opt_out";

	/**
	 * Until onStart runs these hold the class-load time, 0 launches and no opt-out. With those
	 * values shouldShowRateDialog returns false unless the process lives for INSTALL_DAYS.
	 */
	private static Date mInstallDate = new Date();
	private static int mLaunchTimes = 0;
	private static boolean mOptOut = false;

	public static void onStart(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// If it is the first launch, save the date in shared preference.
		if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L)
		{
			editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
		}

		// Increment launch times
		int launch_times = pref.getInt(KEY_LAUNCH_TIMES, 0);
		launch_times++;
		editor.putInt(KEY_LAUNCH_TIMES, launch_times);

		// The commit comes before the reads below, so the fields pick up the date and count just
		// written.
		editor.commit();

		mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
		mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
		mOptOut = pref.getBoolean(KEY_OPT_OUT, false);
		// This runs after the fields are loaded, so with DEBUG on the current launch still uses
		// the old values and only the next launch starts fresh.
		resetIfDebug(context);
	}
	
	public static void showRateDialogIfNeeded(final Context context, final Tracker tracker)
	{
		if (shouldShowRateDialog())
		{
			showRateDialog(context, tracker);
		}
	}

	private static boolean shouldShowRateDialog()
	{
		if (mOptOut)
		{
			return false;
		}
		else
		{
			// Either rule is enough. With LAUNCH_TIMES at 14, the 14th onStart makes the dialog
			// due even on the day of install.
			if (mLaunchTimes >= LAUNCH_TIMES)
			{
				return true;
			}
			// 14 * 24 * 60 * 60 = 1,209,600 fits in an int, and multiplying by 1000L makes the
			// product a long: 1,209,600,000 ms.
			long threshold = INSTALL_DAYS * 24 * 60 * 60 * 1000L; // msec
			if (new Date().getTime() - mInstallDate.getTime() >= threshold)
			{
				return true;
			}
			return false;
		}
	}

	public static void showRateDialog(final Context context, final Tracker tracker)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rta_dialog_title);
		builder.setMessage(R.string.rta_dialog_message);
		builder.setPositiveButton(R.string.rta_dialog_ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String appPackage = context.getPackageName();
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id="
										+ appPackage));
						context.startActivity(intent);
						// The opt-out is written to the file only, and mOptOut keeps its value
						// until the next onStart.
						setOptOut(context, true);
						sendTracker (context, tracker, R.string.analytics_rate_my_app_rate);
					}
				});
		builder.setNeutralButton(R.string.rta_dialog_cancel,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						sendTracker (context, tracker, R.string.analytics_rate_my_app_later);
						// With the date and count removed, the next onStart treats that launch as
						// the first, so the launch count starts again at 1 and the date is taken
						// anew. The opt-out flag stays as it was.
						clearSharedPreferences(context);
					}
				});
		builder.setNegativeButton(R.string.rta_dialog_no,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						sendTracker (context, tracker, R.string.analytics_rate_my_app_never);
						setOptOut(context, true);
					}
				});
		// Cancelling the dialog, for example with the back key, is handled the same as the later
		// button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				sendTracker (context, tracker, R.string.analytics_rate_my_app_later);
				clearSharedPreferences(context);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private static void sendTracker(Context context, Tracker tracker, int resId)
	{
		// With a null tracker the choice is still stored and only the analytics event is skipped.
		// The category and the action both take the category string, and the label names the
		// choice.
		if (tracker != null)
		{
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(context.getString(R.string.analytics_rate_my_app_category))
					.setAction(context.getString(R.string.analytics_rate_my_app_category))
					.setLabel(context.getString(resId))
					.build());
		}
	}
	
	private static void clearSharedPreferences(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(KEY_INSTALL_DATE);
		editor.remove(KEY_LAUNCH_TIMES);
		editor.commit();
	}
	
	private static void setOptOut(Context context, boolean optOut)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_OPT_OUT, optOut);
		editor.commit();
	}
	
	private static void resetIfDebug(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (DEBUG)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.clear();
			editor.commit();
		}
	}
	
}
