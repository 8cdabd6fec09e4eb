package com.zalveto.spinachlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceActivity;

import com.zalveto.baselockscreen.BasePinConfirmLayout;
import com.zalveto.spinachlockscreen.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void launcherOpensSettingsWithRowsAndPinDrawer() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalveto.spinachlockscreen");
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());

        PlayStore.serveBilling();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        PreferenceActivity screen = activity;
        assertNotNull(screen.findPreference("buttonAdFree"));
        assertNotNull(screen.findPreference(activity.getString(R.string.FileValueStartService)));
        assertNotNull(screen.findPreference("customizationBackground"));
        assertNotNull(screen.findPreference("buttonAbout"));
        assertTrue(activity.findViewById(R.id.left_drawer) instanceof BasePinConfirmLayout);
    }
}
