/*
 * Base for unlock screens where the user taps the shuffled words of a goal phrase in the right
 * order. onCreate moves any old single password into the goals list, picks one goal at random, and
 * lays its shuffled words out as key views in wrapped rows. It also sets the background using
 * BackgroundSettingsActivity's static loader. Tapping a key disables it and adds a copy to the
 * answer rows; tapping that copy enables the key again and removes the copy. Once every word is
 * placed, the subclass's performCheckPassword runs; subclasses also choose whether to show ads and
 * can fill in the scale animation hooks.
 */
package com.zalveto.spinachlockscreen.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.Goals;
import com.zalveto.spinachlockscreen.R;
import com.zalveto.spinachlockscreen.halpers.AdHelper;

import java.io.File;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public abstract class BasePasswordActivity extends Activity {
	protected TextView _tvTime;
	protected TextView _tvDate;
	protected TextView _tvInfo;

	/**
	 * Used as the main layout's padding and as the margin around each key.
	 */
	protected static final int margin = 12;
	protected DrawerLayout mDrawerLayout;
	/**
	 * Extra width added to every measured view width for row wrapping.
	 */
	private static final int padding = 10;
	/**
	 * Words of the chosen goal in shuffled order; one key is made per entry.
	 */
	private String[] password;
	private static final int passwordMargin = 8;
	/**
	 * The chosen goal, cached after the first getPassword call so every check compares against the
	 * same phrase.
	 */
	private String passwordString = null;
	int windowWidth;
	/**
	 * Set from Bidi; when false, new views are inserted at index 0 so rows read from right to
	 * left.
	 */
	private boolean isLtR = true;
	/**
	 * Answer views in the order they were tapped; checkPassword joins them in this order.
	 */
	ArrayList<TextView> passwordViewList = new ArrayList<>();

	/**
	 * Holds both key rows and answer rows; the key rows are added first, so the last entry is the
	 * newest answer row.
	 */
	ArrayList<LinearLayout> linearLayoutList = new ArrayList<>();
	protected View mView;
	private View mainView;

	protected abstract void performCheckPassword();

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		// The drawer is locked closed unless this is a LockPasswordActivity with the fallback flag
		// set.
		if (!(this instanceof LockPasswordActivity) || (!HelperClass.readBooleanFromFile(R.string.FileValueFallBack))) {
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			// When a separate root view is supplied, its own drawer is locked as well.
			if (mView != null) {
				mDrawerLayout = (DrawerLayout) mainView.findViewById(R.id.drawer_layout);
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}

		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_base);

		if (mView == null) {
			mainView = findViewById(R.id.mainFrame);
		} else {
			mainView = mView;
		}

		HelperClass.initClass(this);

		// Moves an old single password into the goals list when no goals exist yet; the old value
		// is deleted even if it was empty.
		if (HelperClass.isFileContainsValue(R.string.FileValuePassword) && !HelperClass.isFileContainsValue(R.string.FileValueActiveGoals)) {
			String goal = HelperClass.readStringFromFile(R.string.FileValuePassword);

			if (!"".equals(goal)) {
				Goals goals = new Goals();
				goals.add(goal);

				HelperClass.writeStringToFile(R.string.FileValueActiveGoals, goals.toString());
			}

			HelperClass.deleteStringFromFile(R.string.FileValuePassword);

		}

		_tvTime = (TextView) mainView.findViewById(R.id.textViewClock);
		_tvDate = (TextView) mainView.findViewById(R.id.textViewDate);
		_tvInfo = (TextView) mainView.findViewById(R.id.textViewInfo);

		mainView.findViewById(R.id.RelativeLayoutMainOuter).setPadding(margin, margin, margin, margin);

		// Must run before createLayout, which builds one key for each entry of this.password.
		createArrayPassword();
		createLayout();

//		Get background image:
		ImageView imageViewBackground;
		if (mView == null) {
			imageViewBackground = (ImageView) findViewById(R.id.imageViewBackground);
		} else {
			imageViewBackground = (ImageView) mView.findViewById(R.id.imageViewBackground);
		}

		// Runs on the UI thread, so loading and blurring happen here. A null result means the
		// cached PNG should be loaded from disk.
		Drawable wallpaperDrawable = BackgroundSettingsActivity.MyPreferenceFragment.getWallpaperDrawable(this, BackgroundSettingsActivity.IMAGE_LOCATION);

		if (wallpaperDrawable == null) {
			Picasso.with(this).load(new File(BackgroundSettingsActivity.IMAGE_LOCATION)).fit().centerInside().into(imageViewBackground);
		} else {
			imageViewBackground.setImageDrawable(wallpaperDrawable);
		}

		if (toAddAdView()) {
			this.adView = AdHelper.createAd(this, mainView.findViewById(R.id.LinearLayout_ad_view));
		}
	}

	private TextView createView(int id, int margin, String word) {
		// Clears any text transformation set in the inflated layout, so the word appears exactly
		// as stored. The minimum width equals the measured height, so even one-letter words are at
		// least square.
		TextView child = (TextView) getLayoutInflater().inflate(R.layout.word_layout, null);
		child.setId(id);
		child.setTransformationMethod(null);
		child.setText(word);
		child.setMinWidth(getViewMeasuredHeight(child));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(margin, margin, margin, margin);
		child.setLayoutParams(layoutParams);

		return child;
	}

	private void createLayout() {
		//  get screen width
		windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		LinearLayout rLayout = addLinearLayout(R.id.LinearLayoutMainKeys);
		int currentRowWidth = 0;

		// Usable row width after the main layout's padding on both sides.
		int windowWidthTemp = windowWidth - margin * 2;
		// Keys get ids from 1 to n; answer views continue from n+1, so the two sets of ids do not
		// overlap.
		int i = 1;
		for (String word : this.password) {
			final TextView child = createView(i, margin, word);

			int childWidth = getViewMeasuredWidth(child);
			// Example: with a width of 1080 the limit is 1056; a row at 1000 plus a key of 80
			// reaches 1080 >= 1056, so a new row starts with width 80+12 = 92. Otherwise the key
			// and two margins are added to the row width.
			if (currentRowWidth + childWidth >= windowWidthTemp) {
				rLayout = addLinearLayout(R.id.LinearLayoutMainKeys);
				currentRowWidth = childWidth + margin;
			} else {
				currentRowWidth = currentRowWidth + childWidth + margin * 2;
			}

			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabling the key stops the same word from being added twice.
					v.setEnabled(false);
					partialFadeOutAnimation(v);

					if (passwordViewList.size() == 0) {
						RunNoScaleAnimation();
					}

					addPasswordWord((TextView) v);
				}
			});

			if (isLtR) {
				rLayout.addView(child);
			} else {
				rLayout.addView(child, 0);
			}

			i++;
		}
	}

	private void addPasswordWord(final TextView parent) {
		final TextView child;
		int windowWidthTemp = windowWidth - margin * 2;

		if (passwordViewList.isEmpty()) {
			// The first answer word gets id n+1 and starts a new row below the answer container.
			child = createView(password.length + 1, passwordMargin, parent.getText().toString());
			addLinearLayout(R.id.LinearLayoutMainPassword);
		} else {
//			get right view
			View lastView;
			if (isLtR) {
				lastView = passwordViewList.get(passwordViewList.size() - 1);
			} else {
				LinearLayout linearLayout = linearLayoutList.get(linearLayoutList.size() - 1);
				// In right-to-left mode, views go in at index 0, so the row's last child is its
				// rightmost and its right edge gives the row's width.
				lastView = linearLayout.getChildAt(linearLayout.getChildCount() - 1);
			}

			child = createView(lastView.getId() + 1, passwordMargin, parent.getText().toString());
			int childWidth = getViewMeasuredWidth(child);

			// Example: if the last view ends at 900, 900 + 8 + 170 = 1078 >= 1056, so the word
			// starts a new answer row.
			if (lastView.getRight() + passwordMargin + childWidth >= windowWidthTemp) {
				addLinearLayout(R.id.LinearLayoutMainPassword);
			}
		}
		child.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.setEnabled(true);
				partialFadeInAnimation(parent);

				removeViewFromPassword(v);
			}

		});

		passwordViewList.add(child);
		fadeInAnimation(child);

		if (isLtR) {
			// Goes into the newest row, which may have just been created above.
			linearLayoutList.get(linearLayoutList.size() - 1).addView(child);
		} else {
			linearLayoutList.get(linearLayoutList.size() - 1).addView(child, 0);
		}
	}

	protected Animation runAnimation(View view, int id) {
		Animation animation = AnimationUtils.loadAnimation(this, id);

		animation.reset();

		// fillAfter keeps the end state, so a partly faded key stays dimmed after its animation
		// ends.
		animation.setFillAfter(true);

		view.clearAnimation();
		view.startAnimation(animation);

		return animation;
	}

	private void fadeInAnimation(View view) {
		runAnimation(view, R.anim.fade_in);
	}

	private void fadeOutAnimation(View view) {
		runAnimation(view, R.anim.fade_out);
	}

	private void partialFadeInAnimation(View view) {
		runAnimation(view, R.anim.partial_fade_in);
	}

	private void partialFadeOutAnimation(View view) {
		Animation animation = runAnimation(view, R.anim.partial_fade_out);

		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The check starts only after the key's fade ends and only once every word has
				// been placed. The 1 ms delay posts it to the message queue to run after this
				// callback.
				if (passwordViewList.size() == password.length) {
					new Handler().postDelayed(new Runnable() {
						// Using handler with postDelayed called runnable run method
						@Override
						public void run() {
							performCheckPassword();
						}
					}, 1); // check the password after 1 ms
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	private int getViewMeasuredWidth(View view) {
		// Measured with at most the window width and any height; the padding value is added to the
		// result.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(windowWidth, View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthMeasureSpec, heightMeasureSpec);

		return view.getMeasuredWidth() + padding;
	}

	private int getViewMeasuredHeight(View view) {
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(windowWidth, View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthMeasureSpec, heightMeasureSpec);

		return view.getMeasuredHeight();
	}

	private LinearLayout addLinearLayout(int layoutId) {
		LinearLayout main = (LinearLayout) mainView.findViewById(layoutId);

		LinearLayout ll = new LinearLayout(this);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(layoutParams);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		main.addView(ll);
		linearLayoutList.add(ll);

		return ll;
	}

	private void removeViewFromPassword(View v) {
		fadeOutAnimation(v);

		LinearLayout ll = (LinearLayout) v.getParent();
		passwordViewList.remove(v);
		ll.removeView(v);
		// An empty answer row is removed from both the list and its parent, so addPasswordWord
		// never measures from an empty row.
		if (ll.getChildCount() == 0) {
			linearLayoutList.remove(ll);
			((ViewManager) ll.getParent()).removeView(ll);
		}

		// Removing the last answer word triggers the opposite hook of the one run when the first
		// word is added.
		if (passwordViewList.size() == 0) {
			RunScaleAnimation();
		}
	}

	protected void RunScaleAnimation() {

	}

	protected void RunNoScaleAnimation() {

	}

	protected boolean checkPassword() {
		String password = "";

		for (TextView word : passwordViewList) {
			// Example: taps on "eat", "more", "greens" build "eat more greens ", and trim drops
			// the trailing space. Words in the wrong order fail the check.
			password += word.getText() + " ";
		}

		return password.trim().equals(getPassword());
	}

	protected String getPassword() {
		if (this.passwordString == null) {
			Goals goals = new Goals(HelperClass.readStringFromFile(R.string.FileValueActiveGoals));
			// With no goals, the app name is used and is not cached, so it is read again on each
			// call.
			if (goals.size() == 0) {
				return getString(R.string.app_name);
			}

			Random random = new Random(new Date().getTime());
			int randomIndex = random.nextInt(goals.size());

			passwordString = goals.get(randomIndex);
		}


		return passwordString;
	}

	private void createArrayPassword() {
		String password = getPassword();

		Bidi bidi = new Bidi(password, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

		isLtR = bidi.isLeftToRight();

		// Splits on single spaces, so two spaces in a row produce an empty word and an empty key.
		String[] passwordArray = password.split(" ");

		Random rnd = new Random();
		// Each position is swapped with a random index anywhere in the array.
		for (int i = 0; i < passwordArray.length; i++) {

			int index = rnd.nextInt(passwordArray.length);

			String temp = passwordArray[index];
			passwordArray[index] = passwordArray[i];
			passwordArray[i] = temp;
		}

		this.password = passwordArray;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Each click runs the answer view's listener, which enables its key again and removes the
		// view from passwordViewList, so the loop ends with an empty answer.
		while (passwordViewList.size() > 0) {
			passwordViewList.get(0).performClick();
		}
	}

	//	Ad:
	private AdView adView;

	/**
	 * Subclasses decide whether onCreate builds an ad; the lifecycle methods below skip the ad
	 * when it was not created.
	 */
	protected abstract boolean toAddAdView();
	/*
	* Called when returning to the activity
	*/
	@Override
	protected void onResume() {
		if (adView != null) {
			adView.resume();
		}

		super.onResume();
	}

	/*
	* Called when leaving the activity
	*/
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	/*
	* Called before the activity is destroyed
	*/
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}
//	End Ad
}
