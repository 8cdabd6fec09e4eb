/*
 * Lets the user choose the lock screen background and shows a preview of it. The background is
 * either the system wallpaper or a picked, cropped image, and it can be blurred. A preference
 * fragment stores the checkbox states through HelperClass; each change clears the saved-bitmap
 * flag and restarts a background task that rebuilds the preview. Picking arrives as two activity
 * results in order: the pick result starts a crop with the screen's aspect ratio, and the crop
 * result stores the image path. The static getWallpaperDrawable, also used by the password screen,
 * caches the processed bitmap as a PNG, after which it returns null so callers load that file.
 */
package com.zalveto.spinachlockscreen.activities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.helperlib.ImageFetcher;
import com.zalveto.spinachlockscreen.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackgroundSettingsActivity extends ActionBarActivity {
	public static final String IMAGE_FOLDER = Environment.getExternalStorageDirectory() + "/SpinachLock";
	/**
	 * PNG holding the processed background; getWallpaperDrawable returns null while the saved flag
	 * is set and this file exists, and callers then load it with Picasso.
	 */
	public static final String IMAGE_LOCATION = Environment.getExternalStorageDirectory() + "/SpinachLock/" + "blurredWallpaper" + ".png";
	/**
	 * Kept so handleCrop can ask the fragment to rebuild the preview once a crop finishes.
	 */
	private MyPreferenceFragment mMyPreferenceFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_background_settings);

		// Set up before the fragment is committed, because the fragment's listeners read and write
		// HelperClass values as soon as they are bound.
		HelperClass.initClass(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.status_bar));
		}

		mMyPreferenceFragment = new MyPreferenceFragment();
		getFragmentManager().beginTransaction().replace(R.id.content_frame, mMyPreferenceFragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The image choice arrives in two steps: REQUEST_PICK starts the crop, and REQUEST_CROP
		// stores the result.
		switch (requestCode) {
			case Crop.REQUEST_PICK:
				if (resultCode == RESULT_OK) {
					// A cancelled pick does nothing; only an OK result goes on to cropping.
					beginCrop(data.getData());
				}
				break;
			case Crop.REQUEST_CROP:
				handleCrop(resultCode, data);
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void beginCrop(Uri source) {
		// Every crop writes to the same cache file, so each new crop replaces the last one.
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		Point size = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		display.getSize(size);
		// The crop box takes the display's proportions; for example, a 1080x1920 display gives a
		// 9:16 crop.
		Crop.of(source, destination).withAspect(size.x, size.y).start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			// Clearing the saved flag makes getWallpaperDrawable rebuild from the new path instead
			// of reusing the cached PNG.
			HelperClass.writeStringToFile(R.string.FileValueBackground, ImageFetcher.getPath(this, Crop.getOutput(result)));
			HelperClass.writeBooleanToFile(R.string.FileValueSavedBitmap, false);

			mMyPreferenceFragment.runLoadBackground();
			Toast.makeText(this, getString(R.string.backgroundChangeSuccessfully), Toast.LENGTH_SHORT).show();
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}


	public static class MyPreferenceFragment extends PreferenceFragment {
		/**
		 * The most recently started load, kept so the next call to runLoadBackground can cancel
		 * it.
		 */
		private LoadBackgroundTask TaskLoadBackground;

		/**
		 * A preference change listener that stores the background settings of the
		 * checkbox preferences and reloads the background preview.
		 */
		private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				if (preference instanceof CheckBoxPreference) {
//					checkbox preference
					if (preference.getKey().equals("FileValueCustomBackground")) {
						// The stored value is inverted: a checked box writes false and disables
						// the image picker, and an unchecked box writes true and enables it.
						HelperClass.writeBooleanToFile(R.string.FileValueCustomBackground, !(Boolean) value);
						HelperClass.writeBooleanToFile(R.string.FileValueSavedBitmap, false);
						findPreference("selectBackground").setEnabled(!(Boolean) value);
						runLoadBackground();
					} else if (preference.getKey().equals(getString(R.string.FileValueBlur))) {
						// Clearing the saved flag makes the next load rebuild the image with the
						// new blur setting instead of showing the cached PNG.
						HelperClass.writeBooleanToFile(R.string.FileValueSavedBitmap, false);
						runLoadBackground();
					}
				}
				// Returning true lets the preference persist the new checkbox state.
				return true;
			}
		};


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setupSimplePreferencesScreen();
		}

		/**
		 * Loads the background preferences and wires up the checkboxes and the
		 * image picker.
		 */
		private void setupSimplePreferencesScreen() {
			addPreferencesFromResource(R.xml.pref_background);

			bindPreferenceCheckbox(findPreference(getString(R.string.FileValueBlur)));

			// Binding runs the listener right away, so opening the screen starts two loads, and
			// the second cancels the first.
			bindPreferenceCheckbox(findPreference("FileValueCustomBackground"));

//			get custom prefs
			Preference button = findPreference("selectBackground");
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// The pick result comes back to the activity's onActivityResult, not to this
					// fragment.
					Crop.pickImage(getActivity());
					return false;
				}
			});
		}

		/**
		 * Attaches the change listener and runs it once with the stored value of
		 * the preference.
		 */
		private void bindPreferenceCheckbox(Preference preference) {
			preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

			// A key with no stored value counts as false; running the listener syncs the
			// HelperClass value and the picker's enabled state with the preference.
			sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));
		}

		public void runLoadBackground() {
//		cancels a previously started task
			if (TaskLoadBackground != null) {
				// A cancelled AsyncTask does not get onPostExecute, so an older load cannot
				// overwrite the preview after a newer one has started.
				TaskLoadBackground.cancel(true);
			}

			TaskLoadBackground = new LoadBackgroundTask();
			TaskLoadBackground.execute();
		}

		protected class LoadBackgroundTask extends AsyncTask<Void, Integer, Drawable> {
			@Override
			protected Drawable doInBackground(Void... params) {
				return getWallpaperDrawable(getActivity(), IMAGE_LOCATION);
			}

			@Override
			protected void onPostExecute(Drawable wallpaperDrawable) {
				// The fragment may be detached by the time the task ends; in that case the result
				// is dropped.
				if (getActivity() != null) {
					ImageView imageViewBackground = (ImageView) getActivity().findViewById(R.id.imageViewBackground);

					// A null result means the cached PNG is current, so Picasso loads it from disk
					// scaled to fit.
					if (wallpaperDrawable == null) {
						Picasso.with(getActivity()).load(new File(IMAGE_LOCATION)).fit().centerInside().into(imageViewBackground);
					} else {
						imageViewBackground.setImageDrawable(wallpaperDrawable);
					}
				}
			}
		}

		/**
		 * Checks in order: the cached PNG (returns null), then the custom image, then the system
		 * wallpaper via peekFastDrawable, then getFastDrawable, then getDrawable. A custom image,
		 * or any image when blur is on, is turned into a bitmap, blurred if needed, and saved on
		 * another thread. The system wallpaper with blur off is returned as is and is not cached.
		 */
		public static Drawable getWallpaperDrawable(Activity activity, String imageLocation) {
			Drawable wallpaperDrawable = null;
			Bitmap wallpaperBitmap = null;
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);

			// Both checks are needed: the flag alone could point to a file that has been deleted.
			if (HelperClass.readBooleanFromFile(R.string.FileValueSavedBitmap) && doesBlurredWallpaperExist(imageLocation)) {
				return wallpaperDrawable;
			} else {
				if (HelperClass.readBooleanFromFile(R.string.FileValueCustomBackground)) {
					try {
						// If scaling fails, the bitmap stays null and the code falls back to the
						// system wallpaper below.
						wallpaperBitmap = ImageFetcher.scalePic(HelperClass.readStringFromFile(R.string.FileValueBackground));// resizes
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				if (wallpaperBitmap == null) {
					try {
						wallpaperDrawable = wallpaperManager.peekFastDrawable();// option 1
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (wallpaperDrawable == null) {
						try {
							wallpaperDrawable = wallpaperManager.getFastDrawable();// option 2
						} catch (Exception ex) {// fall back to the full drawable
							wallpaperDrawable = wallpaperManager.getDrawable();
						}
					}

					if (HelperClass.readBooleanFromFile(R.string.FileValueBlur)) {
						// A bitmap is only needed for blurring; with blur off, the wallpaper
						// drawable is returned as is.
						wallpaperBitmap = ImageFetcher.drawableToBitmap(wallpaperDrawable);
					}
				}

				// Reached only when there is no custom bitmap and blur is off; the saved flag
				// stays false, so the wallpaper is read again on each call.
				if (wallpaperBitmap == null) {
					return wallpaperDrawable;
				}

				if (HelperClass.readBooleanFromFile(R.string.FileValueBlur)) {
					Bitmap blurredBitmap = ImageFetcher.BlurBuilder.blur(activity, wallpaperBitmap);
					wallpaperDrawable = new BitmapDrawable(activity.getResources(), blurredBitmap);
					// The blurred bitmap is shown at once and written to disk in the background;
					// the saved flag is set only when the write finishes.
					runStoreImage(blurredBitmap, activity);
				} else {
					wallpaperDrawable = new BitmapDrawable(activity.getResources(), wallpaperBitmap);
					runStoreImage(wallpaperBitmap, activity);
				}

			}
			return wallpaperDrawable;
		}

		/**
		 * Runs on a separate thread because PNG compression is slow and callers such as
		 * BasePasswordActivity.onCreate run on the UI thread.
		 */
		public static void runStoreImage(final Bitmap image, final Activity activity) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					storeImage(image, activity);
				}
			}).start();
		}

		public static boolean doesBlurredWallpaperExist(String imageLocation) {
			File blurredWallpaper = new File(imageLocation);
			return blurredWallpaper.exists();
		}

		private static void storeImage(Bitmap image, Activity activity) {
//			get the picture file
			File folder = new File(IMAGE_FOLDER);
			if (!folder.exists()) {
				// mkdir creates only this last directory, under the external storage root.
				folder.mkdir();
			}

			File pictureFile = new File(IMAGE_LOCATION);// create the picture file;
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				// PNG is lossless, so the quality value of 90 is ignored by Bitmap.compress.
				image.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();
				// The flag is set only after a full write; if the write fails, the flag stays
				// false and the next call rebuilds the image.
				HelperClass.writeBooleanToFile(R.string.FileValueSavedBitmap, true);

				// Clears Picasso's cached copy of this path so the next load reads the new file.
				Picasso.with(activity).invalidate(new File(IMAGE_LOCATION));

				Log.i("Debug", "Storing image");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}
}
