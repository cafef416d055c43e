/*
 * Sets a PIN through the settings screen, then checks that a fresh launch of the app asks for it.
 * The class extends SettingsTestBase and uses its openSettings, tap and the settings and launcher
 * controllers that base class holds. enter types a PIN into the field and presses OK. Setting a
 * PIN takes two matching entries, and a wrong PIN leaves the confirm screen open.
 */
package com.server.auditor.ssh.client.pincode;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.settings.SettingsTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PinLockTest extends SettingsTestBase {

    private static void enter(Activity screen, String pin) {
        ((EditText) screen.findViewById(R.id.pin_edit)).setText(pin);
        screen.findViewById(R.id.pin_ok).performClick();
    }

    @Test
    public void withAPinSetInTheSettingsStartingTheAppAsksForIt() {
        openSettings();
        tap("pin_code_settings");
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PinScreenActivity.class.getName(), set.getComponent().getClassName());
        ActivityController<PinScreenActivity> setting = Robolectric.buildActivity(PinScreenActivity.class, set).setup();
        // The first pair, 1357 and 2468, does not match, so the screen stays open; the matching
        // pair after it finishes the screen.
        enter(setting.get(), "1357");
        enter(setting.get(), "2468");
        assertFalse(setting.get().isFinishing());
        enter(setting.get(), "1357");
        enter(setting.get(), "1357");
        assertTrue(setting.get().isFinishing());
        // Every earlier screen is stopped before the new launch, as when the user leaves the app.
        setting.pause().stop().destroy();
        settings.pause().stop();
        launcher.pause().stop();

        Activity next = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        Intent asked = shadowOf(next).getNextStartedActivity();
        assertEquals(PinScreenActivity.class.getName(), asked.getComponent().getClassName());
        // The launcher asks through the PIN screen's confirm action.
        assertEquals("pin_screen_action_confirm", asked.getAction());
        PinScreenActivity pin = Robolectric.buildActivity(PinScreenActivity.class, asked).setup().get();
        // A wrong PIN keeps the screen open; only 1357 finishes it.
        enter(pin, "0000");
        assertFalse(pin.isFinishing());
        enter(pin, "1357");
        assertTrue(pin.isFinishing());
    }
}
