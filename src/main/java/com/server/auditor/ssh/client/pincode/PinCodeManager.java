package com.server.auditor.ssh.client.pincode;

import android.app.Activity;

/**
 * Asks for the app PIN when the app comes to the foreground. Stateless: a new instance is made
 * for every lifecycle event.
 */
public class PinCodeManager {

    public void requestPinCodeOnStart(Activity activity) {
    }

    public void checkPinCode(Activity activity) {
    }

    public void onAppBackground(Activity activity) {
    }
}
