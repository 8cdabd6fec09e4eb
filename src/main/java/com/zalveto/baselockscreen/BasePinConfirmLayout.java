/*
 * PIN entry screen that compares each entered PIN with the stored PIN or a stored recovery PIN,
 * and finishes the activity on a match. Wrong entries show a red message, which a five-second
 * runnable reverts to the info text. When the attempts run out, a runnable repeating every second
 * locks input for thirty seconds, and updateBattery chooses the info line from the lock,
 * wrong-password and battery state.
 */
package com.zalveto.baselockscreen;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalveto.helperlib.HelperClass;

public class BasePinConfirmLayout extends BasePinLayout {

  private int pinAttempts = 5;
  private String batteryState = "";
  private boolean isWrongPassword = false;

  /**
   * Static, so every instance of this layout shares the lockout count.
   */
  private static int timePast = 0;
  private final static int timeSuspend = 30;

  public BasePinConfirmLayout(Context context) {
    super(context);
    initDate();
  }

  public BasePinConfirmLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initDate();
  }

  public BasePinConfirmLayout(Context context, AttributeSet attrs,
                              int defStyle) {
    super(context, attrs, defStyle);
    initDate();
  }

  private String setTvText() {
    // The recovery text comes first; otherwise the owner info, prefixed with the battery state
    // when one is set.
    return recoveryString != "" ? recoveryString : (batteryState == "" ? pinInterface.getOwnerInfo() : batteryState + " - " + pinInterface.getOwnerInfo());
  }

  public void initDate() {
    _tvDate.setVisibility(View.GONE);
    _tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
  }

  Handler TryAgainHandler = new Handler();
  Runnable TryAgainRunnable = new Runnable() {
    @Override
    public void run() {
      // Runs once a second: starting from 0, it counts 1 through 30, then the next run unlocks and
      // restores five attempts.
      if (timePast >= timeSuspend) {
        pinLocked = false;
        updateBattery();
        pinAttempts = 5;
        timePast = 0;
      } else {
        timePast++;
        pinLocked = true;
        updateBattery();
        TryAgainHandler.postDelayed(TryAgainRunnable, 1000);
      }
    }
  };

  @Override
  public void handlePassword() {
    String recoveryPIN = HelperClass.readStringFromFile(R.string.FileValuePINRecovery);
    // An empty stored recovery PIN never matches, not even an empty entry.
    boolean isRecovery = !recoveryPIN.isEmpty() && pinEntered.equals(recoveryPIN);

    if (pinEntered.equals(pinInterface.getPIN()) || isRecovery) {
      // Any unlock uses the recovery PIN up. A normal unlock clears the stored recovery value;
      // unlocking with the recovery PIN keeps it and switches the lock off.
      HelperClass.deleteStringFromFile(R.string.FileValuePINRecovery);
      if (!isRecovery)
        HelperClass.deleteStringFromFile(R.string.FileValueRecovery);
      else
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, false);
      // Pending message and lockout callbacks are dropped so they don't update the view after the
      // activity finishes.
      wrongPatternHandler.removeCallbacks(wrongPatternRunnable);
      TryAgainHandler.removeCallbacks(TryAgainRunnable);
      pinInterface.finishActivity();
    } else if (!quickUnlock) {
      // Each failure decrements the count from 5 down to 0; the sixth failure, with the count at
      // 0, starts the lockout.
      if (pinAttempts > 0) {
        pinAttempts--;
        resetPin();
        _tvInfo.setTextColor(Color.RED);
        _tvInfo.setText(wrongPassword);
        wrongPatternHandler.removeCallbacks(wrongPatternRunnable);
        wrongPatternHandler.postDelayed(wrongPatternRunnable, 5000);
        isWrongPassword = true;
      } else {
        _tvInfo.setTextColor(_tvDate.getTextColors());
        // Posted with no delay, so the countdown text appears at once.
        TryAgainHandler.postDelayed(TryAgainRunnable, 0);
        pinEntered = "";
        pinInput.setText(pinEntered);
        pinAttempts = 5;
        pinLocked = true;
      }
    }
  }

  Handler wrongPatternHandler = new Handler();
  Runnable wrongPatternRunnable = new Runnable() {
    @Override
    public void run() {
      isWrongPassword = false;
      _tvInfo.setTextColor(_tvDate.getTextColors());
      _tvInfo.setText(setTvText());
    }
  };


  public void resetPin() {
    pinEntered = "";
    pinInput.setText(pinEntered);

  }

  private final String getTryAgainString() {
    return "Try again in " + (timeSuspend - timePast) + " Seconds";
  }

  public void updateBattery() {
    if (!pinLocked) {
      if (!isWrongPassword)
        _tvInfo.setText(setTvText());
    } else {
      if (batteryState != "") {
        _tvInfo.setText(batteryState + " - " + getTryAgainString());
      } else {
        _tvInfo.setText(getTryAgainString());
      }
    }
  }
}
