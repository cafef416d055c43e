package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Fingerprint gestures reach the app through its accessibility service, which the user turns on
 * in the system's accessibility settings.
 */
public final class FingerprintHelper {
    private FingerprintHelper() {
    }

    /** Whether one of this app's accessibility services is among the enabled ones. */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled)) {
            return false;
        }
        for (String service : enabled.split(":")) {
            if (service.startsWith(context.getPackageName() + "/")) {
                return true;
            }
        }
        return false;
    }
}
