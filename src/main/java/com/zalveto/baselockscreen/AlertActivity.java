/*
 * Shows a dialog at launch that can't be cancelled, so the user must choose one of two buttons,
 * and each choice writes a boolean flag through HelperClass. One choice turns on the launcher and
 * opens its popup. The other turns off this alert and closes the activity.
 */
package com.zalveto.baselockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalveto.helperlib.HelperClass;

public class AlertActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // This runs before any button can be pressed, so it always comes ahead of the HelperClass
	    // writes in the click handlers.
	    HelperClass.initClass(this);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog);
	    builder.setMessage(getString(R.string.alert_description))
	           .setCancelable(false)
	           .setTitle(getString(R.string.app_name))
	           .setNegativeButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	    			// The flag is written before popupLauncher is called. This path doesn't call
	    			// finish, so the activity stays open.
	    			HelperClass.writeBooleanToFile(R.string.FileValueEnableLauncher, true);
	    	    	BaseLockScreen.popupLauncher(AlertActivity.this, true);
	               }
	           })
	           .setPositiveButton(getString(R.string.alert_dismiss), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	        	   // The flag is stored before finish, so the choice is already saved when the
	        	   // activity closes.
	        	   HelperClass.writeBooleanToFile(R.string.FileValueDisableAlert, true);
	        	   AlertActivity.this.finish();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
}
