/*
 * Checks and requests read and write access to external storage together. The check passes only
 * when both are granted, and a request asks for both at once, from an activity or from a support
 * fragment.
 */
package com.server.auditor.ssh.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Storage permission: checked and asked for; the answer comes to the caller's
 * onRequestPermissionsResult with the given request code.
 */
public class PermissionUtils {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns false at the first of the two that is not granted.
     */
    public static boolean hasStoragePermission(Context context) {
        for (String permission : STORAGE) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, STORAGE, requestCode);
    }

    /**
     * This overload sends the answer to the fragment's own onRequestPermissionsResult, not to its
     * activity's.
     */
    public static void requestStoragePermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(STORAGE, requestCode);
    }
}
