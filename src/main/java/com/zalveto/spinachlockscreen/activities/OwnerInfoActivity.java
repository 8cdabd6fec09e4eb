package com.zalveto.spinachlockscreen.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalveto.spinachlockscreen.R;

/**
 * The owner info (FileValueOwnerInfo) and whether the lock screen shows it
 * (FileValueShowOwnerInfo), kept in the default preferences that HelperClass reads.
 */
public class OwnerInfoActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_owner_info);
    }
}
