/*
 * Builds a full-screen About popup from a layout once, in the constructor, then lets callers set
 * its description text and show it over a given view. Any touch on the popup's content dismisses
 * it.
 */
package com.zalveto.helperlib;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

public class AboutPopupWindow
{
	private TextView textViewDescription;
	private PopupWindow popupWindowAbout;
	
	public AboutPopupWindow(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_window_about, null,false);
		TextView aboutDesc = (TextView)view.findViewById(R.id.AboutDesc);
		aboutDesc.setMovementMethod(LinkMovementMethod.getInstance());
		// The listener reads popupWindowAbout only when a touch arrives, and by then the
		// constructor has assigned it. Returning false leaves the event unconsumed.
		view.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				popupWindowAbout.dismiss();
				return false;
			}
			
		});
		
		// This looks up the same view as aboutDesc above, and setDescription writes into it.
		textViewDescription = (TextView) view.findViewById(R.id.AboutDesc);
		
    	popupWindowAbout = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
    	popupWindowAbout.setContentView(view);
    	popupWindowAbout.setOutsideTouchable(true);
    	popupWindowAbout.setAnimationStyle(R.style.AnimationPopup);
    	popupWindowAbout.setBackgroundDrawable(new BitmapDrawable());
	}

	public void setDescription(String desc)
	{
		textViewDescription.setText(desc);
	}
	
	public void startPopup(View view)
	{
	    popupWindowAbout.showAtLocation(view, Gravity.CENTER, 0, 0);
	    // Moves the popup, once shown, to x 50 and y 50. A width and height of -1 keep its current
	    // size.
	    popupWindowAbout.update(50, 50, -1, -1);
	}
	

}
