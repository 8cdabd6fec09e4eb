/*
 * Checks and requests Android runtime permissions and the permission to draw over other apps, for
 * callers that pass an Activity and a request code. The request methods first drop permissions
 * that are already granted. They then either show a non-cancelable dialog whose OK button starts
 * the system request, or they request at once when the title or description is null. Outcomes come
 * back to the activity through its permission-result or activity-result callback with the same
 * request code. Below API 23 the overlay permission counts as granted and no settings screen is
 * opened.
 */
package com.zalveto.helperlib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionsUtil {

    /**
     * Checks if the given permission has been granted to the app.
     */
    public static boolean hasPermission(Context context, String permission) {
        // checkSelfPermission reports only granted or denied, so anything other than
        // PERMISSION_GRANTED is treated as not held.
        if(ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Requests one permission only when it is not yet held; if it is already granted nothing is
     * shown and no result callback follows.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        if(!hasPermission(activity, permission)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permission)) {
                // Passing null title and description makes the helper skip its dialog and go
                // straight to the system request.
                requestPermissions(activity, new String[]{permission},
                        requestCode, null, null);
            } else {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{permission},
                        requestCode
                );
            }
        }
    }

    /**
     * Shared request step: with both a title and a description it waits for the user to press OK
     * in an explanatory dialog, otherwise it asks the system immediately. A null in either one is
     * enough to skip the dialog.
     */
    private static void requestPermissions(final Activity activity,
                                   final String[] permissions, final int requestCode,
                                   String title, String description){
        if(title != null && description != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog);
            // Not cancelable, so the dialog can only be closed with OK, and closing it always
            // leads to the permission request.
            builder.setMessage(description).setTitle(title).setCancelable(false).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else{
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    requestCode
            );
        }
    }

    /**
     * Example: asked for camera and location with only location already granted, the request
     * carries just camera; if every permission is granted, the list stays empty and nothing is
     * requested.
     */
    public static void requestPermission(Activity activity, String[] permissions, int requestCode,
                                         String title, String description) {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for(String permission: permissions) {
            if(!hasPermission(activity, permission)) {
                deniedPermissions.add(permission);
            }
        }
        if(deniedPermissions.size() > 0){
            // Because the array is sized to the list, toArray fills it in place instead of
            // allocating another.
            String[] emptyArray = new String[deniedPermissions.size()];
            String[] deniedArray = deniedPermissions.toArray(emptyArray);
            requestPermissions(activity, deniedArray, requestCode, title, description);
        }
    }

    /**
     * Same as the five-argument form, with no explanatory dialog.
     */
    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        requestPermission(activity, permissions, requestCode, null, null);
    }

    /**
     * On API 23 and later, and only while the overlay permission is missing, opens the system
     * overlay settings screen, optionally after an OK-only dialog. Callers learn the outcome by
     * calling hasSystemAlertPermission, for example when the activity result with requestCode
     * arrives.
     */
    public static void requestSystemAlertPermission(final Activity activity, final int requestCode,
                                                    String title, String description){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasSystemAlertPermission(activity)){
            if(title != null && description != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                        android.R.style.Theme_DeviceDefault_Dialog);
                builder.setMessage(description).setTitle(title).setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String packageName = activity.getPackageName();
                                        // The package: URI points the settings screen at this
                                        // app's own entry.
                                        Intent myIntent = new Intent(Settings.
                                                ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + packageName));
                                        activity.startActivityForResult(
                                                myIntent, requestCode);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else{
                String packageName = activity.getPackageName();
                Intent myIntent = new Intent(Settings.
                        ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + packageName));
                activity.startActivityForResult(
                        myIntent, requestCode);
            }
        }
    }

    /**
     * Settings.canDrawOverlays exists from API 23; on older versions the overlay permission is
     * granted at install, so true is returned.
     */
    public static boolean hasSystemAlertPermission(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.canDrawOverlays(context);
        else
            return true;
    }
}
