/*
 * Clock panel for the lock screen. It inflates its layout into itself and keeps the clock, date
 * and info text views plus a clickable area, so the host can fill in the texts, attach a click
 * handler and reach an ad container.
 */
package com.zalveto.baselockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LockClockView extends RelativeLayout
{

    private TextView mTextViewClock;
    private TextView mTextViewDate;
    private TextView mTextViewInfo;
    private View mViewClickable;

    private LinearLayout mLinearLayoutAdView;


    public LockClockView(Context context)
    {
        super(context);
        inflate();
    }

    public LockClockView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate();
    }

    public LockClockView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        inflate();
    }

    /**
     * Runs from every constructor. The three-argument inflate call is View's static helper, which
     * attaches the layout to this view so the lookups below find the children.
     */
    private void inflate ()
    {
        inflate(getContext(), R.layout.lock_clock, this);

        mLinearLayoutAdView = (LinearLayout) findViewById(R.id.LinearLayoutAdView);


        mTextViewClock = (TextView) findViewById(R.id.textViewClock);
        mTextViewDate = (TextView) findViewById(R.id.textViewDate);
        mTextViewInfo = (TextView) findViewById(R.id.textViewInfo);

        mViewClickable = findViewById(R.id.clickableViewClock);

    }

    public void setViewClickable(OnClickListener listener) {
        mViewClickable.setOnClickListener(listener);
    }

    public void setClock (String clock) {
        mTextViewClock.setText(clock);
    }

    public void setDate (String date) {
        mTextViewDate.setText(date);
    }

    public void setInfo (String info) {
        mTextViewInfo.setText(info);
    }

    /**
     * Making the container visible is a side effect of this getter, so any caller that fetches it
     * also shows it.
     */
    public LinearLayout getLinearLayoutAdView ()
    {
        mLinearLayoutAdView.setVisibility(VISIBLE);
        return mLinearLayoutAdView;
    }
}
