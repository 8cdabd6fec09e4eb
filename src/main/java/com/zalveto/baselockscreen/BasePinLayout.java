/*
 * Keypad view shared by the PIN screens: it inflates the digit buttons, appends digits to
 * pinEntered and mirrors them into pinInput, and leaves the check to the subclass's
 * handlePassword. setPinInterface must be called before any input, because it supplies the stored
 * PIN and the quick-unlock flag. With quick unlock, each digit triggers a check and the enter
 * button is hidden. pinLocked blocks digits, deletion and checks while a subclass holds a lockout.
 */
package com.zalveto.baselockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

abstract public class BasePinLayout extends RelativeLayout implements View.OnClickListener {

  protected TextView _tvTime;
  protected TextView _tvDate;
  protected TextView _tvInfo;
  /**
   * Minimum PIN length; getPinLength returns the larger of this and the stored PIN's length, e.g.
   * 6 for a six-digit PIN.
   */
  protected static final int pinLength = 4;
  protected TextView pinInput;
  protected String pinEntered = "";
  protected boolean pinLocked = false;
  protected boolean quickUnlock = false;
  protected PinInterface pinInterface;
  protected static final String wrongPassword = "Wrong password";
  public int getPinLength() {
    return Math.max(pinLength, pinInterface.getPIN().length());
  }

  protected String recoveryString = "";

  public BasePinLayout(Context context) {
    super(context);
    inflate();
  }

  public BasePinLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate();
  }

  public BasePinLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inflate();
  }


  /**
   * Never intercepts, so touches reach the child buttons.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return false;
  }

  private void inflate() {
    // Every touch that reaches the layout itself counts as handled, including touches on empty
    // areas.
    this.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    inflate(getContext(), R.layout.pin_layout, this);

    ImageButton ic_0 = (ImageButton) findViewById(R.id.ic_0);
    ImageButton ic_1 = (ImageButton) findViewById(R.id.ic_1);
    ImageButton ic_2 = (ImageButton) findViewById(R.id.ic_2);
    ImageButton ic_3 = (ImageButton) findViewById(R.id.ic_3);
    ImageButton ic_4 = (ImageButton) findViewById(R.id.ic_4);
    ImageButton ic_5 = (ImageButton) findViewById(R.id.ic_5);
    ImageButton ic_6 = (ImageButton) findViewById(R.id.ic_6);
    ImageButton ic_7 = (ImageButton) findViewById(R.id.ic_7);
    ImageButton ic_8 = (ImageButton) findViewById(R.id.ic_8);
    ImageButton ic_9 = (ImageButton) findViewById(R.id.ic_9);
    ImageView delete = (ImageView) findViewById(R.id.delete);

    ic_0.setOnClickListener(this);
    ic_1.setOnClickListener(this);
    ic_2.setOnClickListener(this);
    ic_3.setOnClickListener(this);
    ic_4.setOnClickListener(this);
    ic_5.setOnClickListener(this);
    ic_6.setOnClickListener(this);
    ic_7.setOnClickListener(this);
    ic_8.setOnClickListener(this);
    ic_9.setOnClickListener(this);
    delete.setOnClickListener(this);

    // A long press on delete clears the whole entry; returning false lets the normal click be
    // dispatched as well.
    delete.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        pinEntered = "";
        pinInput.setText(pinEntered);
        return false;
      }
    });

    _tvTime = (TextView) findViewById(R.id.textViewClock);
    _tvDate = (TextView) findViewById(R.id.textViewDate);
    _tvInfo = (TextView) findViewById(R.id.textViewInfo);
    pinInput = (TextView) findViewById(R.id.pinInput);
  }

  /**
   * The inflated layout must contain the enter view; it is wired to checkPIN and hidden under
   * quick unlock.
   */
  protected void setQuickUnlock() {
    View enter = findViewById(R.id.enter);
    enter.setOnClickListener(this);
    if (quickUnlock) {
      enter.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.enter) {
      checkPIN();
    } else if (v.getId() == R.id.delete) {
      // Removes one character: '123' becomes '12', and a single character becomes empty.
      if (!pinLocked && pinEntered.length() > 0)
        if (pinEntered.length() == 1) {
          pinEntered = "";
          pinInput.setText(pinEntered);
        } else {
          pinEntered = pinEntered.substring(0, pinEntered.length() - 1);
          pinInput.setText(pinEntered);
        }
    } else if (!pinLocked) {
      if (v.getId() == R.id.ic_0) {
        pinEntered = pinEntered + "0";
      } else if (v.getId() == R.id.ic_1) {
        pinEntered = pinEntered + "1";
      } else if (v.getId() == R.id.ic_2) {
        pinEntered = pinEntered + "2";
      } else if (v.getId() == R.id.ic_3) {
        pinEntered = pinEntered + "3";
      } else if (v.getId() == R.id.ic_4) {
        pinEntered = pinEntered + "4";
      } else if (v.getId() == R.id.ic_5) {
        pinEntered = pinEntered + "5";
      } else if (v.getId() == R.id.ic_6) {
        pinEntered = pinEntered + "6";
      } else if (v.getId() == R.id.ic_7) {
        pinEntered = pinEntered + "7";
      } else if (v.getId() == R.id.ic_8) {
        pinEntered = pinEntered + "8";
      } else if (v.getId() == R.id.ic_9) {
        pinEntered = pinEntered + "9";
      }
      // With quick unlock the subclass sees every partial entry, e.g. '1', '12', '123', and
      // decides when it matches; the field isn't updated here because checkPIN does that.
      if (quickUnlock) {
        checkPIN();
      } else {
        pinInput.setText(pinEntered);
      }
    }
  }

  /**
   * Does nothing while locked, so a lockout also ignores the enter button.
   */
  public void checkPIN() {
    if (!pinLocked) {
      pinInput.setText(pinEntered);
      handlePassword();
    }
  }

  abstract public void handlePassword();

  public void setPinInterface(PinInterface pinInterface) {
    this.pinInterface = pinInterface;
    quickUnlock = pinInterface.getQuickUnlock();
    setQuickUnlock();
  }

  /**
   * Shows the text at once and keeps it so that later info refreshes prefer it.
   */
  public void setRecoveryString(String myString) {
    _tvInfo.setText(myString);
    recoveryString = myString;
  }

}
