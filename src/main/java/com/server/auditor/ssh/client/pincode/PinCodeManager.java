package com.server.auditor.ssh.client.pincode;

import android.app.Activity;
import android.content.Intent;

import com.server.auditor.ssh.client.app.changepassword.PassLockSettings;

/**
 * Asks for the app PIN when the app comes to the foreground. A new instance is made for every
 * lifecycle event, so whether the PIN was given since is kept for the process.
 */
public class PinCodeManager {
    private static boolean unlocked;

    static void onPinConfirmed() {
        unlocked = true;
    }

    public void requestPinCodeOnStart(Activity activity) {
        unlocked = false;
        checkPinCode(activity);
    }

    /**
     * While the PIN has not been given, every screen of the app that starts brings the PIN screen
     * back over it.
     */
    public void checkPinCode(Activity activity) {
        if (!unlocked && !(activity instanceof PinScreenActivity) && PassLockSettings.isPassLockEnabled(activity)) {
            activity.startActivity(new Intent(activity, PinScreenActivity.class).setAction(PinScreenActivity.ACTION_CONFIRM));
        }
    }

    public void onAppBackground(Activity activity) {
        unlocked = false;
    }
}
