/*
 * Registers a new billing object with the Robolectric application for the billing bind intent, so
 * a later bindService with that intent connects to it.
 */
package com.zalveto.spinachlockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

/** Plays the Play Store's part in tests: serves the billing stand-in for its bind intent. */
public class PlayStore {

    public static IInAppBillingService.Stub serveBilling() {
        IInAppBillingService.Stub billing = new IInAppBillingService.Stub();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Billing"), billing);
        // Returned so that a test can add purchases before any activity binds.
        return billing;
    }
}
