/*
 * Abstract base for PIN screens. It keeps the hosting activity, a quick-unlock flag and owner info
 * text, and gives subclasses shared helpers. The PIN is read and written through HelperClass,
 * keyed by the string resource id from getPinValue, so a subclass overriding that method changes
 * storage for both getPIN and writePINToFile.
 */
package com.zalveto.baselockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.zalveto.helperlib.HelperClass;

public abstract class PinInterface
{
    protected boolean quickUnlock;
    protected Activity mActivity;
    protected String ownerInfo = "";
    

    public PinInterface(boolean quickUnlock, Activity activity) {
        this.mActivity = activity;
        this.quickUnlock = quickUnlock;
	}

    protected String getPIN() {
        return readPINFromFile();
    }
    
    protected boolean getQuickUnlock () {
    	return quickUnlock;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getOwnerInfo ()
    {
    	return ownerInfo;
    }
    
    public void setOwnerInfo (String info) {
    	this.ownerInfo = info;
    }


    public String readPINFromFile() {
		return HelperClass.readStringFromFile(getPinValue());
	}

	public void writePINToFile(String pin) {
		HelperClass.writeStringToFile(getPinValue(), pin);
	}

	
	public int getPinValue()
	{
		return R.string.FileValuePIN;
	}
	
	public abstract void setTimeAndDate (TextView clockTextView, TextView dateTextView);

    /**
     * Builds a dialog with one OK button whose handler does nothing, so pressing it only dismisses
     * the dialog.
     */
    protected void showAlertDialog(String title, String message) {
        AlertDialog.Builder bldr = new AlertDialog.Builder(mActivity,android.R.style.Theme_DeviceDefault_Dialog);
        AlertDialog alertDialog = bldr.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(mActivity.getString(android.R.string.ok), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();

    }
    /**
     * Replaces the view's background with a plain rectangle filled with backgroundColor and a
     * one-pixel border in strokeColor.
     */
    public void setViewColorAndBorder(int backgroundColor, int strokeColor, View myView)
    {

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(1, strokeColor);
        drawable.setColor(backgroundColor);
        myView.setBackgroundDrawable(drawable);
    }
	/**
	 * Sets RESULT_OK with an empty intent before finish, so a caller that started this activity
	 * for a result receives it.
	 */
	public void finishActivity ()
	{
		Intent returnIntent = new Intent();
		getActivity().setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();
	}
}
