/*
 * Lock cover that the user drags upward to dismiss. The main layout's touch listener fades and
 * shrinks the clock, fades the lock button and raises the main layout's alpha as the finger rises.
 * It sets this view GONE on release after a drag past half its height, or after a fast upward
 * fling. Short taps fall through to a click listener that plays hint animations. The overridden
 * setVisibility resets the drag effects through initState. The toolbar field stays null until
 * setToolbarVisibility, which is why onResume and onPause check it.
 */
package com.zalveto.baselockscreen;

import android.content.Context;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlideToUnlockView extends RelativeLayout
{

    private View mTextSwipeToUnlock;
    private View mLinearLayoutLockButton;
    private ImageView mImageViewBackground;
    private LockClockView mLockClockView;
	private LockToolbarView mLockToolbarView;
    private LinearLayout mLinearLayoutAdView;
    private View mRelativeLayoutMain;

	public SlideToUnlockView(Context context)
	{
		super(context);
		inflate();
	}

	public SlideToUnlockView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate();
	}

	public SlideToUnlockView(Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);
		inflate();
	}

    public ImageView getImageViewBackground ()
    {
        return mImageViewBackground;
    }

    private void inflate() {

        inflate(getContext(), R.layout.lock_swipe, this);

        mImageViewBackground = (ImageView) findViewById(R.id.backgroundImage);
		
		mLockClockView = (LockClockView) findViewById(R.id.lockClockView);

        mTextSwipeToUnlock = findViewById(R.id.textViewSwipeToUnlock);
        mLinearLayoutLockButton = findViewById(R.id.linearLayoutLockButton);

        mRelativeLayoutMain = findViewById(R.id.relativeLayoutMain);
        mRelativeLayoutMain.setOnTouchListener(new TouchListenerSlideToUnlock());
        mRelativeLayoutMain.setAlpha(TouchListenerSlideToUnlock.BASE_TRANSPARENT);

        final Animation startClickAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_click);
        final Animation startClickTextAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_click_text);
        final Animation clickImageAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_click_image);
        final View lockImage = findViewById(R.id.imageViewLock);
        // Fires only for touches the listener leaves unconsumed, that is, releases under
        // TIME_CLICK without an unlock or fling.
        mRelativeLayoutMain.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mTextSwipeToUnlock.startAnimation(startClickTextAnim);
                mLockClockView.startAnimation(startClickAnim);
                lockImage.startAnimation(clickImageAnim);
            }
        });

	}
	
	public LockClockView getLockClockView () 
	{
		return mLockClockView;
	}

	public void onResume ()
	{
		if (mLockToolbarView != null)
		{
			mLockToolbarView.onResume();
		}
        initState();
	}
	
	public void onPause ()
	{
		if (mLockToolbarView != null)
		{
			mLockToolbarView.onPause();
		}
	}

	/**
	 * Looks the toolbar up on each call. Passing false for visibility does not hide it; it only
	 * leaves the visibility as it was.
	 */
	public void setToolbarVisibility(boolean toolbarVisible, boolean toolbarAllowed) {
		mLockToolbarView = (LockToolbarView) findViewById(R.id.lockToolbarView);
		if (toolbarVisible) {
			mLockToolbarView.setVisibility(VISIBLE);
		}
		mLockToolbarView.setAllowToolbar(toolbarAllowed);
	}

    public LinearLayout getLinearLayoutAdView ()
    {
        if (null == mLinearLayoutAdView)
            mLinearLayoutAdView = (LinearLayout) findViewById(R.id.linearLayoutAdView);
        return mLinearLayoutAdView;
    }

	private void initState()
	{
        // Skipped until inflate has assigned the views.
        if (mRelativeLayoutMain != null) {
            mRelativeLayoutMain.setAlpha(TouchListenerSlideToUnlock.BASE_TRANSPARENT);
            mLockClockView.setScaleX(1.0f);
            mLockClockView.setScaleY(1.0f);
            mLockClockView.setAlpha(1.0f);
            mLinearLayoutLockButton.setAlpha(1.0f);
        }
	}

    /**
     * Every visibility change, including the GONE that unlocks, resets the drag effects, so the
     * next show starts at full clock size.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        initState();
    }

    /**
     * Drag progress is mDY, the net upward distance since ACTION_DOWN, measured against fractions
     * of this view's height.
     */
    private final class TouchListenerSlideToUnlock implements View.OnTouchListener {

        public static final float BASE_TRANSPARENT = 0.1f;
        /**
         * In pixels per second, from computeCurrentVelocity(1000). Negative is upward, so only an
         * upward release faster than 1000 px/s counts as a fling.
         */
        private static final float MIN_VELOCITY = -1000f;
        private static final float MAX_TRANSPARENT = 0.8f;
        private static final float MIN_SCALE = 0.6f;
        private static final float PART_OF_SCREEN = 0.6f;
        private static final float PART_OF_SCREEN_TO_UNLOCK = 0.5f;
        /**
         * Milliseconds; a release held at least this long is consumed, so it does not also count
         * as a click.
         */
        private static final float TIME_CLICK = 200;
        private VelocityTracker mVelocityTracker = null;
        private float mY = 0f;
        private float mDY = 0f;
        private float maxDy = -1;
        private float maxDyToUnlock = -1;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // Computed at the first touch, once layout has given a height, and not updated after.
            // For a height of 1000 px, maxDy is 600 and maxDyToUnlock is 500.
            if (maxDy == -1) {
                maxDy = getHeight() * PART_OF_SCREEN;
                maxDyToUnlock = getHeight() * PART_OF_SCREEN_TO_UNLOCK;
            }

            switch(motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mY = motionEvent.getY();
                    mDY = 0f;
                    if(mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    else {
                        mVelocityTracker.clear();
                    }
                    mVelocityTracker.addMovement(motionEvent);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Pointer id 0 is the first finger. Velocity is only computed in ACTION_MOVE,
                    // so this is the value from the last move.
                    float velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, 0);
                    // Both unlock paths return before recycling, so the tracker is kept and
                    // cleared on the next ACTION_DOWN.
                    if (mDY > maxDyToUnlock) {
                        setVisibility(GONE);
                        return true;
                    }

                    // The main layout's alpha animates from 0 to 0.9 over 200 ms while the clock
                    // plays its fade-out. The view goes GONE only when that animation ends.
                    if (velocityY < MIN_VELOCITY) {
                        AnimationSet flingAnimation = new AnimationSet(false);
                        AlphaAnimation anim = new AlphaAnimation(0.0f, 0.9f);

                        anim.setDuration(200);
                        flingAnimation.addAnimation(anim);
                        flingAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                setVisibility(GONE);
                            }
                        });

                        final Animation clockFadeToUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_clock_fade_out);
                        mLockClockView.startAnimation(clockFadeToUp);
                        view.startAnimation(flingAnimation);


                        return true;
                    }
                    mVelocityTracker.recycle();
                    // a recycled tracker must not be reused on the next touch
                    mVelocityTracker = null;
                    initState();
                    // Returning false for presses shorter than TIME_CLICK lets the view's own
                    // handling deliver the click.
                    return  motionEvent.getEventTime() - motionEvent.getDownTime() >= TIME_CLICK ? true : false;
                case MotionEvent.ACTION_MOVE:
                    mVelocityTracker.addMovement(motionEvent);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // Moving the finger up lowers Y, so mDY grows. A net downward drag is ignored
                    // without changing any alpha.
                    mDY += mY - motionEvent.getY();
                    mY = motionEvent.getY();

                    if (mDY < 0) {
                        return true;
                    }

                    // Example with maxDy 600: mDY 300 gives value 0.5, so clock and button alpha
                    // are 0.45, clock scale is 0.6 (the MIN_SCALE floor) and main alpha is min(1 -
                    // 0.5 + 0.1, 0.8) = 0.6. At mDY 0 these are 0.9, 1.0 and 0.1.
                    float value = (maxDy - mDY) / maxDy;
                    mLockClockView.setAlpha(Math.min(1.0f, 0.9f * value));
                    mLinearLayoutLockButton.setAlpha(Math.min(1.0f, 0.9f * value));

                    float scaleValue = Math.max(value, MIN_SCALE);
                    value = Math.min(1 - value + BASE_TRANSPARENT , MAX_TRANSPARENT);
                    view.setAlpha(value);

                    mLockClockView.setScaleX(scaleValue);
                    mLockClockView.setScaleY(scaleValue);
                    break;
            }
            // Returning false on ACTION_DOWN and ACTION_MOVE leaves the events to the view's own
            // touch handling, which keeps the click path working.
            return false;
        }
    }
}
