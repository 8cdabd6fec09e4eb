/*
 * Hosts the PIN-setting layout: it inflates the screen, initialises the helper's storage, then
 * gives the layout a PinInterface whose quick-unlock flag comes from the stored confirm-button
 * value.
 */
package com.zalveto.baselockscreen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveto.helperlib.HelperClass;

abstract public class BasePinSetActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_pin);

    HelperClass.initClass(this);

    BasePinSetLayout pin_view = (BasePinSetLayout) this.findViewById(R.id.base_pin);
    pin_view.setPinInterface(getPinInterface());
  }

  public boolean isQuickUnlock() {
    return HelperClass.readBooleanFromFile(R.string.FileValueConfirmButton);
  }

  public PinInterface getPinInterface() {
    return new PinInterface(isQuickUnlock(), this) {

      // Left empty: the set layout reuses the time view for prompts and hides the date.
      @Override
      public void setTimeAndDate(TextView pin, TextView pinDate) {

      }
    };
  }

  public LinearLayout getAdViewLayout() {
    return (LinearLayout) this.findViewById(R.id.LinearLayoutAdView);
  }
}
