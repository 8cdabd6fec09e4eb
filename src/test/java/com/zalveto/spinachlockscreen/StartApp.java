package com.zalveto.spinachlockscreen;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does and prints the screen (README: the start command). Not a
 * *Test class, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The Play Store's part: its billing service is the stand-in, which answers unpaid.
        PlayStore.serveBilling();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("== " + ((TextView) activity.findViewById(R.id.toolbar)).getText() + " ==");
        print(((PreferenceActivity) activity).getPreferenceScreen(), "");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference row = group.getPreference(i);
            CharSequence summary = row.getSummary();
            System.out.println(indent + row.getTitle() + (summary == null ? "" : "  |  " + summary));
            if (row instanceof PreferenceGroup)
                print((PreferenceGroup) row, indent + "  ");
        }
    }
}
