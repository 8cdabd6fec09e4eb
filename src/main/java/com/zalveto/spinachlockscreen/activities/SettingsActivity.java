/*
 * Hosts the lock screen app's settings as a single preference list inside a drawer layout whose
 * side drawer holds a PIN pad, and connects each preference to its side effects. One shared static
 * change listener handles the start-service, recovery and launcher checkboxes: it asks for overlay
 * and runtime permissions, opens the goal or PIN setup activities, and starts or stops
 * LockService. The listener reaches the activity only through the static mActivity, so onCreate
 * must set that field before any preference is bound. onPostCreate builds the list, the optional
 * ad and the PIN drawer, and onActivityResult completes the flows that the listener and buttons
 * start. A bound in-app billing service checks for and sells the ad-free item, which unlocks the
 * toolbar and background options.
 */
package com.zalveto.spinachlockscreen.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.zalveto.baselockscreen.BaseLockScreen;
import com.zalveto.baselockscreen.BasePinConfirmLayout;
import com.zalveto.baselockscreen.PinInterface;
import com.zalveto.helperlib.AboutPopupWindow;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.helperlib.RateMyApp;
import com.zalveto.helperlib.util.PermissionsUtil;
import com.zalveto.spinachlockscreen.Goals;
import com.zalveto.spinachlockscreen.LockService;
import com.zalveto.spinachlockscreen.R;
import com.zalveto.spinachlockscreen.halpers.AdHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-pane settings screen; the static members below let the static listener and helpers act on
 * the one live instance.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Request code for the camera and phone-state runtime permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_RESULT_CODE = 0;
    /**
     * Runtime permissions requested each time the lock is switched on.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Request codes for onActivityResult. Values 1, 2, 3, 1001 and 60000 must stay distinct,
     * because one switch dispatches on all of them. RESULT_SET_PASSWORD has no case there, so
     * results from the change-password button fall to default.
     */
    private static final int RESULT_SET_PASSWORD = 1;
    private static final int RESULT_SET_PIN = 2;
    //use when we set goal first time
    private static final int RESULT_START_SET_PASSWORD = 3;
    /**
     * Request code for the system overlay settings screen; its result re-runs the start-service
     * logic.
     */
    private static final int ON_ACTIVITY_RESULT_PERMISSION_SYSTEM_OVERLAY = 60000;
    /**
     * False only between a failed overlay check and the next completed enable. It tells
     * requestPermissions whether to show its own title and description.
     */
    private static boolean wasSystemAlertPermission = true;
    /**
     * Last created instance, assigned in onCreate; every static method and the static listener
     * below depend on it being set.
     */
    public static Activity mActivity;
    /**
     * True while setupSimplePreferencesScreen binds the checkboxes, so the initial listener calls
     * do not start or stop the service or change the launcher; cleared at the end of that setup.
     */
    public static boolean justStarted = true;
    /**
     * Product id checked against owned purchases and purchase results, and sent when buying.
     */
    static final String AD_FREE_SKU = "general_support";
    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list. When false, settings are shown
     * as a master/detail two-pane view on tablets. When true, a single pane is
     * shown on tablets.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = true;
    /**
     * Request code for the billing purchase flow started in buyAdFree.
     */
    private static final int INAPP_BILLING = 1001;
    /**
     * Static drawer set in setContentView; its lock mode opens or closes the PIN pad drawer.
     */
    protected static DrawerLayout mDrawerLayout;
    /**
     * Stays null when the ad-free flag was already set in onPostCreate, hence the null checks in
     * the lifecycle methods.
     */
    AdView adView;
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for an unknown value, such as the empty default
                // string, and that case clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                if (preference.getKey().equals(mActivity.getString(R.string.FileValueAutomaticallyDelayLock))) {
                    preference
                            .setSummary(index >= 0 ? listPreference.getEntries()[index] + " " + mActivity.getString(R.string.automaticallyValueDisplay) : null);
                } else {
                    preference
                            .setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                }

            } else if (preference instanceof CheckBoxPreference) {
                // for checkbox preferences the value is a Boolean
                if (preference.getKey().equals(mActivity.getString(R.string.FileValueFallBack)) && (boolean) value) {
                    SharedPreferences sharedPref = PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext());
                    String string = sharedPref.getString(mActivity.getString(R.string.FileValuePIN), "");
                    //if we don`t have PIN, show dialog to set it
                    if (string.equals(""))
                        startPinActivity();
                }// FileValueStartService
                else if (preference.getKey().equals(mActivity.getString(R.string.FileValueStartService))) {
                    // Skipped during the initial bind, so showing a stored true or false value
                    // does not start or stop anything.
                    if (!justStarted) {
                        if ((boolean) value) {
                            // Without overlay permission the change is refused and the settings
                            // screen is opened. The result comes back as
                            // ON_ACTIVITY_RESULT_PERMISSION_SYSTEM_OVERLAY, which calls this
                            // listener again with true.
                            if (!PermissionsUtil.hasSystemAlertPermission(mActivity)) {
                                wasSystemAlertPermission = false;
                                PermissionsUtil
                                        .requestSystemAlertPermission(mActivity, ON_ACTIVITY_RESULT_PERMISSION_SYSTEM_OVERLAY,
                                                mActivity.getString(R.string.permissions_request_title),
                                                mActivity.getString(R.string.permissions_request_desc));
                                return false;
                            }
                            // Called before the flag is reset. On the re-run after an overlay
                            // grant, wasSystemAlertPermission is still false, so the runtime
                            // request is made without the rationale strings.
                            requestPermissions();
                            wasSystemAlertPermission = true;
                            // turning the lock on ends a recovery
                            HelperClass.deleteStringFromFile(R.string.FileValueRecovery);
                            HelperClass.deleteStringFromFile(R.string.FileValuePINRecovery);
                            // With no goal stored, goal setup runs first and its
                            // RESULT_START_SET_PASSWORD result decides whether the lock starts.
                            // Otherwise the confirmation dialog starts it.
                            if (!hasPassword()) {
                                //we call restartService after user set password
                                mActivity.startActivityForResult(new Intent(mActivity, SetGoalsActivity.class), RESULT_START_SET_PASSWORD);
                            } else {
                                setLockDesc();
                            }
                        } else {
                            // if we have recovery,  don`t allow to stop service
                            if (HelperClass.readBooleanFromFile(R.string.FileValueFallBack)) {
                                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                                return false;
                            } else {
                                Intent i = new Intent(mActivity, LockService.class);
                                mActivity.stopService(i);
                                BaseLockScreen.disableLauncher(mActivity);
                            }

                        }
                    }
                }//FileValueEnableLauncher
                else if (preference.getKey().equals(mActivity.getString(R.string.FileValueEnableLauncher)) && !justStarted) {
                    if ((boolean) value) {
                        if (HelperClass.readBooleanFromFile(R.string.FileValueStartService))
                            BaseLockScreen.popupLauncher(mActivity);
                    } else {
                        BaseLockScreen.disableLauncher(mActivity);
                    }
                }


            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // Wraps the view in full-size layout parameters and passes it to the final overload.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(R.layout.activity_settings);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        onContentChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and all preference work, because the static listener and
        // helpers read mActivity.
        mActivity = this;
        super.onCreate(savedInstanceState);

        // Sets up HelperClass before the file-value reads below.
        HelperClass.initClass(this);

        //  check if we have older format with single password
        if (HelperClass.isFileContainsValue(R.string.FileValuePassword) && !HelperClass.isFileContainsValue(R.string.FileValueActiveGoals)) {
            //  if we have old value, transform it to goals
            String readStringFromFile = HelperClass.readStringFromFile(R.string.FileValuePassword);
            if (!"".equals(readStringFromFile)) {
                Goals goals = new Goals();
                goals.add(readStringFromFile);
                HelperClass.writeStringToFile(R.string.FileValueActiveGoals, goals.toString());
            }
            HelperClass.deleteStringFromFile(R.string.FileValuePassword);
        }
        // Re-armed on every creation so the next setupSimplePreferencesScreen bind has no side
        // effects.
        justStarted = true;

        // Bind to inapp service
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous; mService stays null until onServiceConnected, which then runs
        // the ad-free check.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        //  when we run on >=21 api
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();

            //  draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar));


        }

    }

    /**
     * Shown once the lock has a goal. Pressing OK starts the service and, if the launcher option
     * is on and this app is not the default launcher, offers the launcher chooser. The dialog
     * cannot be cancelled, so OK is the only way out.
     */
    public static void setLockDesc() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mActivity.getString(R.string.setLockDesc))
                .setCancelable(false)
                .setPositiveButton(mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        restartService(true);
                        if (HelperClass.readBooleanFromFile(R.string.FileValueEnableLauncher)) {
                            if (!BaseLockScreen.isMyLauncherDefault(mActivity))
                                BaseLockScreen.popupLauncher(mActivity);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Billing service binder; null before connection and after disconnect.
     */
    IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field also makes onDestroy skip unbindService.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the binder and checks existing purchases as soon as the service is available.
            mService = IInAppBillingService.Stub.asInterface(service);
            checkIfHasAdFree();
        }
    };


    /**
     * random string
     */
    private String developerPayload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";

    /**
     * Looks for the ad-free product in the items the user owns and applies it. The stored flag
     * short-circuits the call once it has been recorded.
     */
    public void checkIfHasAdFree() {

        if (HelperClass.readBooleanFromFile(R.string.FileValueAdFree))
            return;

        try {
            // Billing API version 3, in-app items, null continuation token; RESPONSE_CODE 0 means
            // the query succeeded.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(),
                    "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // The SKU list and the data list are read by the same index; the first match
                // applies the purchase and stops the loop.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String sku = ownedSkus.get(i);

                    if (sku.equals(AD_FREE_SKU)) {
                        Log.i("debug", sku + " already bought");
                        setUpAlreadyBought();
                        break;

                    }
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the ad-free state: enables the toolbar checkbox, stores the flag, hides the ad and
     * removes the buy button. Because the flag is stored, the next setup skips adding pref_ad_free
     * at all.
     */
    public void setUpAlreadyBought() {
        CheckBoxPreference toolbar = (CheckBoxPreference) findPreference(getString(R.string.FileValueShowToolbar));
        toolbar.setEnabled(true);
        HelperClass.writeBooleanToFile(R.string.FileValueAdFree, true);
        Preference buyAdFree = findPreference("buttonAdFree");
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (adView != null)
            adView.setVisibility(View.GONE);
        if (preferenceScreen != null)
            preferenceScreen.removePreference(buyAdFree);
    }

    /**
     * Starts the purchase flow for the ad-free item, or just re-applies it if the flag is already
     * set. The purchase result arrives in onActivityResult under INAPP_BILLING.
     */
    public void buyAdFree() {

        if (HelperClass.readBooleanFromFile(R.string.FileValueAdFree)) {
            setUpAlreadyBought();
            return;
        }

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    AD_FREE_SKU, "inapp", developerPayload);
            // Any non-zero response code, not only a network problem, shows the network error
            // toast.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        INAPP_BILLING, new Intent(), 0, 0, 0);
            } else {
                Toast.makeText(this, getString(R.string.errorNetwork), Toast.LENGTH_LONG).show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the preference list before the ad and the PIN drawer. The drawer callbacks and the
     * ad-free helpers look up preferences that must already exist.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupSimplePreferencesScreen();
        if (!HelperClass.readBooleanFromFile(R.string.FileValueAdFree)) {
            adView = AdHelper.createAd(this, R.id.LinearLayout_ad_view);
        }

        BasePinConfirmLayout pin_view = (BasePinConfirmLayout) findViewById(R.id.left_drawer);
        // PIN pad callbacks: the PIN is compared against the FileValuePIN entry, and this screen
        // shows no time or date.
        PinInterface pinInterface = new PinInterface(HelperClass.readBooleanFromFile(R.string.FileValueConfirmButton), this) {

            @Override
            public int getPinValue() {
                return R.string.FileValuePIN;
            }

            @Override
            public void setTimeAndDate(TextView time, TextView date) {
            }

            // Called by the pin layout; closes the drawer and does the switch-off that the
            // listener refused while recovery was on. It unchecks the box, stops LockService and
            // disables the launcher.
            @Override
            public void finishActivity() {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.FileValueStartService));
                pref.setChecked(false);
                Intent i = new Intent(mActivity, LockService.class);
                mActivity.stopService(i);
                BaseLockScreen.disableLauncher(mActivity);
            }
        };

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Clears any digits entered whenever the drawer closes.
                pin_view.resetPin();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        pin_view.setPinInterface(pinInterface);

        // Widens the drawer to the full display width, so the PIN pad covers the whole screen when
        // open.
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) pin_view.getLayoutParams();
        params.width = getWindowManager().getDefaultDisplay().getWidth();
        pin_view.setLayoutParams(params);
        aboutPopupWindow = new AboutPopupWindow(this);
    }

    private AboutPopupWindow aboutPopupWindow;

    /**
     * Stops and then starts LockService, so a running service starts over with the fromSettings
     * extra set to the argument. Shows the activated toast whether or not the service was running.
     */
    public static void restartService(boolean fromSettings) {
        Intent i = new Intent(mActivity, LockService.class);
        i.putExtra("fromSettings", fromSettings);
        mActivity.stopService(i);
        mActivity.startService(i);
        Toast.makeText(mActivity, mActivity.getString(R.string.activated), Toast.LENGTH_SHORT).show();
    }

    /**
     * start activity for result to set new PIN
     */
    private static void startPinActivity() {
        Intent intent = new Intent(mActivity, SetPinActivity.class);
        mActivity.startActivityForResult(intent, RESULT_SET_PIN);
    }


    /**
     * Shows the simplified settings UI if the device configuration if the
     * device configuration dictates that a simplified, single-pane UI should be
     * shown.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        // With ALWAYS_SIMPLE_PREFS true this check always passes, so the list below is always
        // built here.
        if (!isSimplePreferences(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Add 'ad free' and 'general' preferences.
        if (!HelperClass.readBooleanFromFile(R.string.FileValueAdFree)) {
            addPreferencesFromResource(R.xml.pref_ad_free);
            Preference adFree = findPreference("buttonAdFree");
            adFree.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    buyAdFree();
                    return true;
                }
            });
        }

        // Preferences are appended in order: ad-free, general, customization header and items,
        // advance header and items. Each category header must be added just before its XML.
        addPreferencesFromResource(R.xml.pref_general);

        // Add 'customization' preferences, and a corresponding header.
        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_customize);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_customization);
        Preference buttonBackground = findPreference("customizationBackground");
        // The background screen opens only with the ad-free flag; otherwise the click starts the
        // purchase.
        buttonBackground.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (HelperClass.readBooleanFromFile(R.string.FileValueAdFree)) {
                    Intent intent = new Intent(mActivity, BackgroundSettingsActivity.class);
                    startActivity(intent);
                } else {
                    buyAdFree();
                }
                return true;
            }
        });

        // Add 'advance' preferences, and a corresponding header.
        PreferenceCategory fakeHeader1 = new PreferenceCategory(this);
        fakeHeader1.setTitle(R.string.pref_header_advance);
        getPreferenceScreen().addPreference(fakeHeader1);
        addPreferencesFromResource(R.xml.pref_advance);

        // Bind the summaries of EditText/List/Dialog/Ringtone preferences
        // to their values. When their values change, their summaries are
        // updated to reflect the new value, per the Android Design
        // guidelines.

        bindPreferenceSummaryToValue(findPreference(getString(R.string.FileValueAutomaticallyDelayLock)));
        bindPreferenceCheckbox(findPreference(getString(R.string.FileValueStartService)));
        bindPreferenceCheckbox(findPreference(getString(R.string.FileValueFallBack)));
        bindPreferenceCheckbox(findPreference(getString(R.string.FileValueEnableLauncher)));

        Preference buttonChangePass = findPreference("buttonChangePassword");
        buttonChangePass.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //we open setGoalsActivity to let user set a new goal
                startActivityForResult(new Intent(mActivity, SetGoalsActivity.class), RESULT_SET_PASSWORD);
                return true;
            }
        });

        Preference buttonChangePin = findPreference("buttonChangePin");
        buttonChangePin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startPinActivity();
                return true;
            }
        });

        // The same variable is reused for the owner info button, which opens its activity directly
        // by intent.
        buttonChangePass = findPreference("buttonOwnerInfo");
        buttonChangePass.setIntent(new Intent(mActivity, OwnerInfoActivity.class));

        Preference about = findPreference("buttonAbout");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Anchors the about popup to the toolbar view in the activity layout.
                aboutPopupWindow.startPopup(findViewById(R.id.toolbar));
                return true;
            }
        });

        CheckBoxPreference toolbar = (CheckBoxPreference) findPreference(getString(R.string.FileValueShowToolbar));
        // The toolbar option stays disabled until the ad-free item is owned.
        toolbar.setEnabled(HelperClass.readBooleanFromFile(R.string.FileValueAdFree));
        // From here on, checkbox changes are user actions and trigger their side effects.
        justStarted = false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        // Always false while ALWAYS_SIMPLE_PREFS is true.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits of screenLayout. Any size at or above XLARGE counts, for example a
        // 10-inch tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if we cannot (for some reason) use the fragment APIs or if this is android phone
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isSimplePreferences(Context context) {
        // Short-circuits on ALWAYS_SIMPLE_PREFS, so the API level, screen size and class-name
        // checks never run while that constant is true.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context) || !PreferenceFragment.class.getName().equals("android.preference.PreferenceFragment");
    }

    /** {@inheritDoc} */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Loads headers only in two-pane mode; in simple mode the header list stays empty.
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Sets the listener, then calls it once with the stored string (empty if none) so the
        // summary matches the current value.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    private static void bindPreferenceCheckbox(Preference preference) {
        // Same as the summary bind, but reads a boolean defaulting to false. Each call runs the
        // checkbox logic once, gated by justStarted.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(preference.getKey(), false));
    }


    /**
     * @return true if we have Goals
     */
    public static boolean hasPassword() {
        // Parses the stored goals string; one or more goals counts as having a password.
        Goals goals = new Goals(HelperClass.readStringFromFile(R.string.FileValueActiveGoals));
        if (goals.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case RESULT_SET_PIN:
                // Any result other than OK, such as backing out, is treated as no PIN set. If
                // recovery is on and no PIN is stored, recovery is switched back off.
                if (resultCode != Activity.RESULT_OK) {
                    //check if we have Recovery, but don`t have PIN
                    if (HelperClass.readBooleanFromFile(R.string.FileValueFallBack)) {
                        String string = HelperClass.readStringFromFile(R.string.FileValuePIN);
                        if (string.equals("")) {
                            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.FileValueFallBack));
                            // setChecked persists the value without calling the change listener,
                            // so no listener side effects run here.
                            pref.setChecked(false);
                        }
                    }
                }
                break;

            // OK means a goal now exists, so the confirmation dialog starts the service.
            case RESULT_START_SET_PASSWORD:
                // Left with no goal, the lock stays off.
                if (resultCode == Activity.RESULT_OK)
                    setLockDesc();
                else
                    ((CheckBoxPreference) findPreference(getString(R.string.FileValueStartService))).setChecked(false);
                break;
            case INAPP_BILLING:
                // The purchase result is read only when the flow returned OK. A missing
                // RESPONSE_CODE defaults to 1 and counts as failure.
                if (resultCode == RESULT_OK) {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 1);
                    if (responseCode == 0) {
                        JSONObject jo = null;
                        try {
                            // The purchase data is JSON whose productId must match the ad-free SKU
                            // before it is applied; a parse error is only logged.
                            jo = new JSONObject(purchaseData);

                            String sku = jo.getString("productId");

                            if (sku.equals(AD_FREE_SKU)) {
                                setUpAlreadyBought();
                                Toast.makeText(this, getString(R.string.adFreeBought), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.errorNetwork), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case ON_ACTIVITY_RESULT_PERMISSION_SYSTEM_OVERLAY:
                // After returning from the overlay settings, a granted permission re-runs the
                // start-service logic. The listener is called first because setChecked alone would
                // skip its service start and goal checks; the box is checked only if the listener
                // accepts.
                if (PermissionsUtil.hasSystemAlertPermission(this)) {
                    CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.FileValueStartService));
                    if (sBindPreferenceSummaryToValueListener.onPreferenceChange(pref, true))
                        pref.setChecked(true);
                } else {
                    // Still not granted: offers to open the overlay settings again with the same
                    // request code, so the result loops back into this case. Dismiss leaves the
                    // lock off.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog);
                    builder.setMessage(R.string.system_permissions_desc).setTitle(R.string.system_permissions_title)
                            .setCancelable(false)
                            .setNegativeButton(R.string.dismiss,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,
                                                            final int id) {
                                        }
                                    }).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            PermissionsUtil.requestSystemAlertPermission(SettingsActivity.this, ON_ACTIVITY_RESULT_PERMISSION_SYSTEM_OVERLAY,
                                    null, null);
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Fragment form of the general preferences, with the same bind calls and buttons as the simple
     * screen.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends android.preference.PreferenceFragment {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_general);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.FileValueAutomaticallyDelayLock)));
            bindPreferenceCheckbox(findPreference(getString(R.string.FileValueStartService)));
            bindPreferenceCheckbox(findPreference(getString(R.string.FileValueFallBack)));
            bindPreferenceCheckbox(findPreference(getString(R.string.FileValueEnableLauncher)));

            Preference buttonChangePass = findPreference("buttonChangePassword");
            // Here change password starts goal setup by a plain intent, so no result comes back to
            // this activity.
            buttonChangePass.setIntent(new Intent(mActivity, SetGoalsActivity.class));

            Preference buttonChangePin = findPreference("buttonChangePin");
            buttonChangePin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startPinActivity();
                    return true;
                }
            });

            buttonChangePass = findPreference("buttonOwnerInfo");
            buttonChangePass.setIntent(new Intent(mActivity, OwnerInfoActivity.class));
        }
    }


    /**
     * Fragment form of the advance preferences; it only loads the XML and binds nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AdvancePreferenceFragment extends android.preference.PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_advance);
        }
    }

    /*
     * check what permissions we need
     * and enable them
     */
    private static void requestPermissions() {
        // Shows the rationale title and description on a normal enable. When the overlay flow just
        // ran, the flag is false and null strings are passed instead.
        if (wasSystemAlertPermission) {
            PermissionsUtil.requestPermission(mActivity, PERMISSIONS, PERMISSION_RESULT_CODE, mActivity.getString(R.string.permissions_request_title),
                    mActivity.getString(R.string.permissions_request_desc));
        } else {
            PermissionsUtil.requestPermission(mActivity, PERMISSIONS, PERMISSION_RESULT_CODE, null, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back while the PIN drawer is open locks it closed and consumes the key;
                // otherwise back gets the default handling.
                if (mDrawerLayout.isDrawerOpen(findViewById(R.id.left_drawer))) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    handled = true;
                }
        }
        if (!handled)
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // RateMyApp.onStart must run before the dialog check.
        RateMyApp.onStart(this); //call this first
        RateMyApp.showRateDialogIfNeeded(this, null);
    }

    @Override
    protected void onResume() {
        if (adView != null)
            adView.resume();

        // while a recovery value exists, show the service as disabled
        if (HelperClass.isFileContainsValue(R.string.FileValueRecovery)) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.FileValueStartService));
            pref.setChecked(false);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        // Unbinds only while a binder is held; mService is null if the service never connected or
        // has disconnected.
        if (mService != null) {
            unbindService(mServiceConn);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RESULT_CODE: {
                // Starts as false for an empty result, so a cancelled request counts as not
                // granted. For example, [GRANTED, DENIED] becomes false at the second entry, and
                // [GRANTED, GRANTED] stays true.
                boolean isAllGranted = grantResults.length > 0;

                // If request is cancelled, the result arrays are empty.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        isAllGranted = false;
                        break;
                    }
                }
                // A refusal shows a dialog whose Enable button repeats the whole runtime request;
                // Dismiss leaves the permissions as they are.
                if (!isAllGranted) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog);
                    builder.setMessage(R.string.permissions_not_granted).setTitle(R.string.permissions_not_granted_title)
                            .setCancelable(false)
                            .setNegativeButton(R.string.dismiss,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,
                                                            final int id) {
                                        }
                                    }).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestPermissions();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            break;

        }
    }

}
