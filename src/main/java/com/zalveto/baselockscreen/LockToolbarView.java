/*
 * Lock-screen toolbar whose toggle slides a settings panel in and out, offering a ringer switch, a
 * camera shortcut and a flashlight. Construction inflates the layout and calls onResume before
 * setAllowToolbar picks either working actions or ones that close the panel and show a popup
 * instead. An action sets a flag so the panel's closing animation shows that popup, and the camera
 * app is launched only when the view detaches. The flashlight uses one static Camera shared by
 * every instance, released on pause, on detach and when the torch is switched off.
 */
package com.zalveto.baselockscreen;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalveto.helperlib.util.PermissionsUtil;

public class LockToolbarView extends LinearLayout
{


	private ImageButton soundsView;
	private ToggleButton toggleSetting;
	private ToggleButton mFlashlight;

	private AudioManager audioManager;
	private int audioStatus;
	private static Camera cam;
	private boolean mHasFlashlight;

	private View customToast;
	private TextView mTextToast;
	private TextView mDescriptionToast;

	private Animation toolbarIn;
	private boolean toOpenCamera = false;

	/**
	 * Set by an action so that the panel's closing animation then shows the popup text from
	 * mDefaultToastStringID; showCustomToast clears it.
	 */
	private boolean toShowCameraPopup = false;
	private int mDefaultToastStringID;

	private boolean mPocketMode = false;

	/**
	 * Hides the toast by playing the slide-out animation and setting it GONE only when that ends.
	 * showCustomToast posts it with a delay; cancelCustomToast posts it at once.
	 */
	Runnable customToastRunnable = new Runnable() {
		public void run() {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_out);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation)
				{
				}
				public void onAnimationEnd(Animation animation)
				{
					customToast.setVisibility(GONE);
				}

				public void onAnimationRepeat(Animation animation)
				{
				}
			});
			customToast.startAnimation(anim);
						}
	};

	public LockToolbarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		inflate();
	}

	public LockToolbarView(Context context, AttributeSet attrs, int style)
	{
		super(context, attrs, style);

		inflate();
	}

	public LockToolbarView(Context context, boolean toolbarAllowed)
	{
		super(context);

		inflate(toolbarAllowed);
	}


	public void onPause ()
	{
		releaseCamera();
	}

	/**
	 * Unchecking the toggle closes the panel if it was open; then the ringer icon and the
	 * flashlight toggle are re-read from the system.
	 */
	public void onResume ()
	{
		toggleSetting.setChecked(false);

		initState();
	}

	private void initState()
	{
		audioStatus = audioManager.getRingerMode();
		setRingerImage();

		// getCamera returns true only when it opens the camera on this call, so an already-held
		// camera is not re-queried here. Opening it keeps it held until onPause, detach or
		// torch-off.
		if (mayUpdateFlashlight() && getCamera())
		{
			Camera.Parameters p = cam.getParameters();
			if (p != null)
			{
				mFlashlight.setChecked(p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH));
			}
		}
	}

	private boolean mayUpdateFlashlight() {
		return mHasFlashlight && PermissionsUtil.hasPermission(getContext(), Manifest.permission.CAMERA);
	}

	private void inflate() {
		inflate(false);
	}

	/**
	 * audioManager, soundsView and toggleSetting must be assigned before onResume, which reads the
	 * ringer into soundsView and unchecks the toggle.
	 */
	private void inflate(boolean toolbarAllowed) {
		inflate(getContext(), R.layout.lock_toolbar, this);



		final View settingsPanel = findViewById(R.id.settingsLinearLayout);

		customToast = findViewById(R.id.customToast);


		mFlashlight = (ToggleButton) findViewById(R.id.flashlight);


        toolbarIn = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_in);
        final Animation toolbarOut = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_out);

		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		mHasFlashlight = getContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		
		mTextToast = (TextView)findViewById(R.id.textToastTextView);
		mDescriptionToast = (TextView)findViewById(R.id.descriptionToastTextView);

		toolbarOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {


				if (toShowCameraPopup) {
						showCustomToast(mTextToast.getContext().getString(mDefaultToastStringID));

                }

				 settingsPanel.setVisibility(GONE);
            }
			
		});

		toggleSetting = (ToggleButton) findViewById(R.id.toggle_setting);
		
		// Each open or close re-reads ringer and flashlight state first. Opening makes the panel
		// visible; closing leaves it visible until toolbarOut ends.
		toggleSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				initState();
				if (isChecked) {
					settingsPanel.startAnimation(toolbarIn);
					settingsPanel.setVisibility(VISIBLE);
                } else {
					settingsPanel.startAnimation(toolbarOut);
                }

            }
		});

		//add sounds functionality
		soundsView = (ImageButton) findViewById(R.id.sounds);

		onResume();

		setAllowToolbar(toolbarAllowed);



	}

	public void setAllowToolbar(boolean toolbarAllowed) {
		if (toolbarAllowed) {
			setUpToolbar();
		}
		else {
			setUpNotAvailableToolbar();
		}
	}

	private void setUpToolbar() {
		 //ringer functionality
		mDefaultToastStringID = R.string.toolbarCameraPopup;
		soundsView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mPocketMode) {
					ringerChange();
				}
			}
		});
		
		//add camera functionality
		findViewById(R.id.camera).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only flags the launch; the camera app starts from onDetachedFromWindow, and the
				// popup appears as the panel closes.
				toOpenCamera = true;
				toShowCameraPopup = true;
				closeToolbar();
			}	
		});

		if (mHasFlashlight) {
			//add flashlight functionality
			mFlashlight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!PermissionsUtil.hasPermission(getContext(), Manifest.permission.CAMERA)) {
						showCustomToast(mTextToast.getContext().getString(R.string.enable_camera_permissions));
						closeToolbar();
						mFlashlight.setChecked(false);
					}
					else {
						getCamera();
						// Another app can hold the camera; the toggle then goes back off.
						if (cam == null) {
							mFlashlight.setChecked(false);
						} else if (isChecked) {
							// Switching on sets torch flash mode and starts preview on the held
							// camera; switching off releases the camera, which also stops preview.
							Camera.Parameters p = cam.getParameters();
							if (p != null) {
								p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								cam.setParameters(p);
								cam.startPreview();
								cam.autoFocus(new Camera.AutoFocusCallback() {
									public void onAutoFocus(boolean success, Camera camera) {

									}
								});
							}
						} else {
							releaseCamera();
						}
					}
				}
			});
		}
		else {
			mFlashlight.setVisibility(View.GONE);
		}
	}

	/**
	 * Each action here only requests the popup set in mDefaultToastStringID and closes the panel,
	 * so the camera is never opened.
	 */
	private void setUpNotAvailableToolbar() {
		mDefaultToastStringID = R.string.toolbarNoAdFreePopup;
		mTextToast.setText(getContext().getString(R.string.toolbarNoAdFreePopup));
		soundsView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toShowCameraPopup = true;
				closeToolbar();
			}
		});

		//add camera functionality
		findViewById(R.id.camera).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toShowCameraPopup = true;
				closeToolbar();
			}
		});

		mFlashlight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					toShowCameraPopup = true;
					closeToolbar();
					buttonView.setChecked(!isChecked);
				}
			}
		});
	}

	public void showCustomToast(String toastString) {
		showCustomToast(toastString, "", 5000);
	}

	/**
	 * Repeated calls while the toast is visible only change the text and restart the timer: a
	 * toast shown at 0 ms and replaced at 3000 ms with 5000 ms hides at 8000 ms. A time of zero or
	 * less leaves it shown until cancelCustomToast.
	 */
	public void showCustomToast(String toastString, String description, int disappearMilliSeconds) {
		mTextToast.setText(toastString);
		boolean startAnimation = customToast.getVisibility() != VISIBLE;
		customToast.setVisibility(VISIBLE);
		if(description.isEmpty())
			mDescriptionToast.setVisibility(GONE);
		else
		{
			mDescriptionToast.setVisibility(VISIBLE);
			mDescriptionToast.setText(description);
		}

		if (startAnimation) {
			customToast.startAnimation(toolbarIn);
		}

		customToast.removeCallbacks(customToastRunnable);
		if (disappearMilliSeconds > 0) {
			customToast.postDelayed(customToastRunnable, disappearMilliSeconds);
		}
		toShowCameraPopup = false;
	}

	public void cancelCustomToast()
	{
		customToast.removeCallbacks(customToastRunnable);
		// Drops the pending delayed hide and posts it now, so the slide-out plays once, on the
		// view's next message.
		customToast.post(customToastRunnable);
	}

	/**
	 * Unchecking fires the toggle listener, which starts toolbarOut, only if the panel was open.
	 */
	public void closeToolbar(){
		toggleSetting.setChecked(false);
	}

	public void setPocketMode(boolean pocketMode) {
		mPocketMode = pocketMode;
		toggleSetting.setEnabled(!mPocketMode);
		if(mPocketMode)
			closeToolbar();
	}
	
	/**
	 * Returns true only when it opened the camera on this call. It returns false both when a
	 * camera is already held and when opening throws.
	 */
	private boolean getCamera(){
		if(cam == null){
			try{
				cam = Camera.open();
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return false;
	}

	private void releaseCamera(){
		if(cam != null){
			cam.stopPreview();
			cam.release();
			cam = null;
		}
	}
	
	/**
	 * Starts the app that resolves the image-capture action, but through its launcher entry rather
	 * than the capture action itself. Any exception while resolving or starting is printed and
	 * dropped.
	 */
	private void openCamera(){
		if(toOpenCamera){
			// Launched once for each click, not at every later detach.
			toOpenCamera = false;
			Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
			
			try {
				ResolveInfo mInfo = getContext().getPackageManager().resolveActivity(i, 0);
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mInfo.activityInfo.packageName,  mInfo.activityInfo.name));
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);

                getContext().startActivity(intent);
			} catch (Exception e) {
                e.printStackTrace();
			}
		} 
	}

	private void setRingerImage() {
		switch (audioStatus) {
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
			soundsView.setBackgroundResource(R.drawable.ic_ringer_vibration_selector);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			soundsView.setBackgroundResource(R.drawable.ic_ringer_on_selector);
			break;

		}
	}

	/**
	 * Cycles silent or vibrate to normal and normal to vibrate, so this button never selects
	 * silent. The icon is updated, the mode applied, then the panel closed.
	 */
	private void ringerChange() {
		switch (audioStatus) {
		case AudioManager.RINGER_MODE_SILENT:
			audioStatus = AudioManager.RINGER_MODE_NORMAL;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			audioStatus = AudioManager.RINGER_MODE_NORMAL;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			audioStatus = AudioManager.RINGER_MODE_VIBRATE;
			break;
		
		}
		
		setRingerImage();
		audioManager.setRingerMode(audioStatus);
		closeToolbar();
	}

	/**
	 * The camera is released before the camera app is started, so the shared device is free when
	 * that app opens it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releaseCamera();
		openCamera();
	}
}
