/*
 * Exercises the background settings screen and the image helpers behind it, where a picture is
 * loaded, scaled, optionally blurred and stored as a PNG at IMAGE_LOCATION for the lock screen to
 * show. That work runs on other threads and through Picasso, so tests poll with settle until the
 * preview has a drawable, no com.zalveto code is running on another thread and the SavedBitmap
 * flag is set. init and quiet bracket each test so that no stored PNG, Picasso instance or running
 * thread carries over into the next one. Pictures are striped red and blue so that a blurred image
 * can be told apart from an unchanged one.
 */
package com.zalveto.spinachlockscreen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.helperlib.ImageFetcher;
import com.zalveto.spinachlockscreen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Before
    public void init() throws Exception {
        // Picasso keeps one instance per process; an earlier test's one no longer delivers here.
        java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        HelperClass.initClass(RuntimeEnvironment.getApplication());
        // Marks the app as paid, since SettingsActivityTest shows the background screen opens only
        // then.
        HelperClass.writeBooleanToFile(R.string.FileValueAdFree, true);
        // Removes any PNG an earlier test stored; on a missing file, delete just returns false.
        new File(BackgroundSettingsActivity.IMAGE_LOCATION).delete();
    }

    /** Stripes of red and blue, so that a blur mixes them. */
    static Bitmap stripes(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                bitmap.setPixel(x, y, (x / 4) % 2 == 0 ? Color.RED : Color.BLUE);
        return bitmap;
    }

    static File save(Bitmap bitmap, String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect and the stripes survive
            // exactly; try-with-resources closes the stream before the file is read.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Whether the app's background task or PNG writer is still at work. */
    static boolean busy() {
        // A thread other than the caller counts as busy if any frame in its stack is com.zalveto
        // code; the caller's own thread is left out because its stack holds these test classes.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().startsWith("com.zalveto"))
                        return true;
        return false;
    }

    /** Waits for the background task, its PNG writer and Picasso, until all is still for 100 ms. */
    static void settle(ImageView view) throws InterruptedException {
        // Up to 200 rounds of about 25 ms each, or about 5 s, stopping after 4 quiet rounds; a
        // timeout does not fail, so the assertions that follow catch a picture that never came.
        for (int i = 0, still = 0; i < 200 && still < 4; i++) {
            Thread.sleep(25);
            // Also moves the paused main looper's clock forward, so that callbacks posted to the
            // main thread are delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            boolean done = view.getDrawable() != null && !busy()
                    && HelperClass.readBooleanFromFile(R.string.FileValueSavedBitmap);
            // A single busy round resets the count, so the 4 quiet rounds must come in a row.
            still = done ? still + 1 : 0;
        }
    }

    @After
    public void quiet() throws InterruptedException {
        // Lets leftover work from the test finish, for at most about 5 s, before the next test
        // deletes the PNG and resets Picasso.
        for (int i = 0; i < 200 && busy(); i++)
            Thread.sleep(25);
    }

    @Test
    public void blurredWallpaperPreviewIsStoredAsPng() throws Exception {
        // A 40 by 80 striped picture, smaller than the screen, so it keeps its own size.
        HelperClass.writeStringToFile(R.string.FileValueBackground, save(stripes(40, 80), "picture.png").getPath());
        BackgroundSettingsActivity activity = Robolectric.buildActivity(BackgroundSettingsActivity.class).setup().get();
        ImageView preview = (ImageView) activity.findViewById(R.id.imageViewBackground);
        settle(preview);
        BackgroundSettingsActivity.MyPreferenceFragment fragment = (BackgroundSettingsActivity.MyPreferenceFragment)
                activity.getFragmentManager().findFragmentById(R.id.content_frame);
        android.preference.CheckBoxPreference blur = (android.preference.CheckBoxPreference)
                fragment.findPreference(activity.getString(R.string.FileValueBlur));
        // Stored before the listener's reload reads it (a tick stores it right after the listener).
        blur.setChecked(true);
        // Calls the listener directly, as a tap would, so the preview is rebuilt with blur on.
        blur.getOnPreferenceChangeListener().onPreferenceChange(blur, true);
        settle(preview);
        assertNotNull(preview.getDrawable());
        Bitmap stored = BitmapFactory.decodeFile(BackgroundSettingsActivity.IMAGE_LOCATION);
        // The stored PNG keeps the source width of 40.
        assertEquals(40, stored.getWidth());
        // Pixel (3, 40) is red in the source next to the blue band at x = 4, so any blur changes
        // it.
        assertNotEquals("blurred", Color.RED, stored.getPixel(3, 40));
    }

    @Test
    public void pickedAndCroppedPictureBecomesTheLockBackground() throws Exception {
        BackgroundSettingsActivity activity = Robolectric.buildActivity(BackgroundSettingsActivity.class).setup().get();
        BackgroundSettingsActivity.MyPreferenceFragment fragment = (BackgroundSettingsActivity.MyPreferenceFragment)
                activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // Runs the select row's click listener directly; it should start a content picker for a
        // result.
        fragment.findPreference("selectBackground").getOnPreferenceClickListener()
                .onPreferenceClick(fragment.findPreference("selectBackground"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File picture = save(stripes(30, 60), "picked.png");
        // The picker answers with a file Uri, which the activity passes on to the crop screen.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());

        // The crop screen's part: it writes the cropped picture where it was asked to.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A cropped picture is written to the cache before the crop result is delivered.
        save(stripes(30, 60), "cropped");
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // The crop output's path becomes the stored background.
        assertEquals(output.getPath(), HelperClass.readStringFromFile(R.string.FileValueBackground));

        settle((ImageView) activity.findViewById(R.id.imageViewBackground));
        assertTrue(new File(BackgroundSettingsActivity.IMAGE_LOCATION).exists());

        // Turns the lock on so that the lock screen built next loads the stored background.
        HelperClass.writeBooleanToFile(R.string.FileValueStartService, true);
        LockPasswordActivity lock = LockPasswordActivityTest.lock();
        ImageView background = (ImageView) lock.mView.findViewById(R.id.imageViewBackground);
        settle(background);
        assertNotNull(background.getDrawable());
    }

    @Test
    public void storedPngIsReusedUntilItIsGone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File stored = new File(BackgroundSettingsActivity.IMAGE_LOCATION);
        stored.getParentFile().mkdirs();
        // Moves a 10 by 10 PNG into the stored location, and the SavedBitmap flag records that it
        // is there.
        save(stripes(10, 10), "any").renameTo(stored);
        HelperClass.writeBooleanToFile(R.string.FileValueSavedBitmap, true);
        HelperClass.writeBooleanToFile(R.string.FileValueCustomBackground, true);
        HelperClass.writeStringToFile(R.string.FileValueBackground, save(stripes(20, 20), "picture.png").getPath());
        // While the stored PNG exists the call returns null; once the PNG is deleted it returns a
        // drawable.
        assertNull(BackgroundSettingsActivity.MyPreferenceFragment.getWallpaperDrawable(activity, stored.getPath()));
        stored.delete();
        assertNotNull(BackgroundSettingsActivity.MyPreferenceFragment.getWallpaperDrawable(activity, stored.getPath()));
    }

    @Test
    public void scalePicFitsTheScreenAndBlurMixesPixels() throws Exception {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        // A source three times the screen size in each direction comes back exactly screen-sized.
        Bitmap big = ImageFetcher.scalePic(save(stripes(screenWidth * 3, screenHeight * 3), "big.png").getPath());
        assertEquals(screenWidth, big.getWidth());
        assertEquals(screenHeight, big.getHeight());
        // A picture smaller than the screen is not enlarged.
        Bitmap small = ImageFetcher.scalePic(save(stripes(20, 30), "small.png").getPath());
        assertEquals(20, small.getWidth());
        assertNull(ImageFetcher.scalePic(""));

        Bitmap blurred = ImageFetcher.BlurBuilder.blur(RuntimeEnvironment.getApplication(), stripes(40, 40));
        assertEquals(40, blurred.getWidth());
        // Pixel (20, 20) lies in band 5, which is blue in the source, so red above 40 there shows
        // that the blur mixed in red.
        int pixel = blurred.getPixel(20, 20);
        assertTrue(Color.red(pixel) > 40 && Color.blue(pixel) > 40);
    }
}
