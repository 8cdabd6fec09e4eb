/*
 * Keypad screen for changing the PIN, run as a small state machine: the current PIN must be
 * entered first, then a new PIN of at least four digits, then the same PIN again. On a match it
 * writes the PIN, sets RESULT_OK and finishes; a mismatch drops back to entering a new PIN. The
 * top time view is reused as the prompt line.
 */
package com.zalveto.baselockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class BasePinSetLayout extends BasePinLayout {

  private String newPIN = "";
  private boolean isNewPassword = false;

  private static final String insertNewPassword = "Enter New PIN";
  private static final String confirmPassword = "Confirm New PIN";
  private static final String passwordChanged = "Success\nPIN changed successfully.";
  private static final String insertPassword = "Enter PIN";
  private static final String dosntMatch = "PIN does not match";
  private static final String plsTryAgain = "Please try again.";
  private static final String tooShort = "PIN too short";

  public BasePinSetLayout(Context context) {
    super(context);
    setLayout();
  }

  public BasePinSetLayout(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    setLayout();
  }

  public BasePinSetLayout(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    setLayout();
  }

  public void setLayout() {
    _tvDate.setVisibility(GONE);
    _tvInfo.setVisibility(GONE);
    _tvTime.setText(insertPassword);
    initTitle();
  }

  @Override
  public void setPinInterface(PinInterface pinInterface) {
    super.setPinInterface(pinInterface);
    // With no stored PIN there is nothing to verify, so the flow starts at choosing a new PIN and
    // needs the enter button.
    if (pinInterface.getPIN().equals("")) {
      quickUnlock = false;
      findViewById(R.id.enter).setVisibility(View.VISIBLE);
      setNewPasswordText();
    }
  }

  @Override
  public void handlePassword() {
    boolean resetPassword = true;
    if (isNewPassword) {
      // An empty newPIN means the first entry of the new PIN is expected; e.g. '123' is rejected
      // as too short, while '1234' is kept for confirmation.
      if (newPIN.equals("")) {
        if (pinEntered.length() < pinLength) {
          pinInterface.showAlertDialog(tooShort, plsTryAgain);
        } else {
          newPIN = pinEntered;
          _tvTime.setText(confirmPassword);
        }
      } else {
        if (newPIN.equals(pinEntered)) {
          pinInterface.writePINToFile(newPIN);
          Toast.makeText(pinInterface.getActivity(), passwordChanged, Toast.LENGTH_LONG).show();
          Intent returnIntent = new Intent();
          pinInterface.getActivity().setResult(Activity.RESULT_OK, returnIntent);
          pinInterface.finishActivity();
        } else {
          newPIN = "";
          pinInterface.showAlertDialog(dosntMatch, plsTryAgain);
          setNewPasswordText();
        }
      }
    } else {
      if (pinInterface.getPIN().equals(pinEntered)) {
        findViewById(R.id.enter).setVisibility(View.VISIBLE);
        // Quick unlock is turned off so the new PIN's digits aren't checked one by one.
        quickUnlock = false;
        setNewPasswordText();
      } else if (quickUnlock) {
        resetPassword = false;
      } else {
        pinInterface.showAlertDialog(wrongPassword, plsTryAgain);
      }
    }
    // Every outcome except a quick-unlock partial entry clears the field.
    if (resetPassword) {
      pinEntered = "";
      pinInput.setText(pinEntered);
    }
  }

  private void setNewPasswordText() {
    _tvTime.setText(insertNewPassword);
    isNewPassword = true;
  }


  public void initTitle() {
    _tvTime.setTextSize(30);
    _tvTime.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    _tvTime.setPadding(0, 0, 0, 12);
  }

}
