/*
 * Drives SshUserInfoActivity the way an SSH session starts it. The intent carries an action, the
 * host, an optional message and a ResultReceiver, and each test checks the dialog shown and the
 * codes and extras sent back. The receiver turns each result into "code key=value…" with the keys
 * sorted and any Identity reduced to its username, then appends it to results, so a test can
 * compare the whole sequence at once. host inserts ssh and telnet config rows plus a host row,
 * then loads them as a Host. start keeps the controller of the last activity it built.
 */
package com.server.auditor.ssh.client.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.app.changepassword.PassLockSettings;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.session.events.ConnectionLogsEvent;
import com.server.auditor.ssh.client.utils.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prompts screen as the SSH session starts it: an action with extras and a ResultReceiver
 * that gets the codes of what the user answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionPromptsTest {
    private final List<String> results = new ArrayList<>();
    /**
     * With a null Handler, send calls onReceiveResult right away on the sending thread, so results
     * are in the list as soon as a click returns.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            StringBuilder result = new StringBuilder().append(code);
            // A TreeSet fixes the key order, and a null bundle gives just the code, such as "9".
            for (String key : data != null ? new TreeSet<>(data.keySet()) : new TreeSet<String>()) {
                Object value = data.get(key);
                // Identities are reduced to their username so the results can be compared as
                // strings.
                result.append(' ').append(key).append('=').append(value instanceof Identity ? ((Identity) value).getUsername() : value);
            }
            results.add(result.toString());
        }
    };
    private ActivityController<SshUserInfoActivity> controller;

    public static long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments come in column and value pairs, with every value stored as a string; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        try (DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication())) {
            // insertOrThrow raises on failure and otherwise returns the new row id, and
            // try-with-resources closes the helper afterwards.
            return helper.getWritableDatabase().insertOrThrow(table, null, values);
        }
    }

    public static Host host() {
        // Both configs are set, so the host supports SSH and telnet and the connection-type prompt
        // has both to offer.
        long config = insert("ssh_config", "port", 22);
        long telnet = insert("telnet_config", "port", 23);
        // The alias "box" is what the SSH info line shows.
        return AppServices.getInstance().getHostsDBAdapter().getApplicationModel(
                insert("hosts", "address", "box.test", "alias", "box", "ssh_config_id", config, "telnet_config_id", telnet));
    }

    public static Intent prompt(String action, Host host, String message, ResultReceiver receiver) {
        return new Intent(RuntimeEnvironment.getApplication(), SshUserInfoActivity.class).setAction(action)
                .putExtra("extra_host_id", host).putExtra("message", message).putExtra("handler", receiver)
                .putExtra("isShowLogs", "show_connection_logs".equals(action));
    }

    private Dialog start(String action, Host host, String message) {
        controller = Robolectric.buildActivity(SshUserInfoActivity.class, prompt(action, host, message, receiver)).setup();
        // Runs the main looper so the dialog the activity posts exists before it is read.
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static void type(View screen, String text) {
        // Appends one character at a time, so text watchers see each keystroke as they would from
        // a keyboard.
        EditText edit = screen.findViewById(R.id.authPromptEditText);
        for (char c : text.toCharArray()) {
            edit.append(String.valueOf(c));
        }
    }

    public static void ok(Dialog dialog) {
        // The OK button has no resource id; it is looked up by the hash code of
        // "custom_positive_button", so it must be created with that same id.
        dialog.findViewById("custom_positive_button".hashCode()).performClick();
    }

    public static void cancel(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void connectionTypeIsChosenForAHostWithSshAndTelnet() {
        Host host = host();
        Dialog dialog = start("action_prompt_connection_type", host, null);
        // Built from the alias and the SSH port: box and 22.
        assertEquals("ssh box -p 22", ((TextView) dialog.findViewById(R.id.ssh_info_text_view)).getText().toString());
        dialog.findViewById(R.id.telnet_layout).performClick();
        // A second start builds a new activity for the same host; picking mosh sends ssh with
        // use_mosh=true.
        start("action_prompt_connection_type", host, null).findViewById(R.id.mosh_layout).performClick();
        assertEquals(Arrays.asList("10 connection_type=telnet", "10 connection_type=ssh use_mosh=true"), results);
    }

    @Test
    public void typedUsernameIsSavedAndASavedIdentityCanBePicked() {
        Host host = host();
        Dialog dialog = start("action_prompt_username", host, null);
        View screen = dialog.findViewById(R.id.username_layout);
        type(screen, "alice");
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        ok(dialog);
        // Read back from the database, the host's SSH user is now the typed name.
        assertEquals("alice", AppServices.getInstance().getHostsDBAdapter().getApplicationModel(host.getHostId()).getSshProperties().getUser());

        // A visible identity appears in the username prompt's identity list.
        insert("identity", "title", "deploy", "username", "deployer", "is_visible", 1);
        dialog = start("action_prompt_username", host, null);
        RecyclerView identities = dialog.findViewById(R.id.username_layout).findViewById(R.id.identity_list_view);
        // A RecyclerView creates no child views until it has been measured and laid out, so both
        // are needed before a row can be clicked.
        identities.measure(0, 0);
        identities.layout(0, 0, 400, 400);
        identities.getChildAt(0).performClick();
        ok(dialog);
        assertEquals(Arrays.asList("5 identity=alice", "5 identity=deployer"), results);
    }

    @Test
    public void passwordIsRequiredThenSentAndSaved() {
        Host host = host();
        Dialog dialog = start("action_prompt_password", host, null);
        View screen = dialog.findViewById(R.id.password_layout);
        // OK with an empty password sends nothing.
        ok(dialog);
        assertTrue(results.isEmpty());
        type(screen, "s3cret");
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        ok(dialog);
        // The password goes out under code 3, then code 1 follows with no extras.
        assertEquals(Arrays.asList("3 password=s3cret", "1"), results);
        assertEquals("s3cret", AppServices.getInstance().getHostsDBAdapter().getApplicationModel(host.getHostId())
                .getSshProperties().getIdentity().getPassword());
    }

    @Test
    public void passphraseAndKeyboardInteractiveAnswersAreSent() {
        Dialog dialog = start("action_prompt_passphrase", host(), null);
        // The passphrase goes out under code 4, followed by 1.
        type(dialog.findViewById(R.id.passphrase_layout), "key pass");
        ok(dialog);
        dialog = start("action_prompt_keyboard_interactive", host(), "One-time password: ");
        View screen = dialog.findViewById(R.id.password_layout);
        // The keyboard-interactive message is shown as given, and the answer is sent under code 8.
        assertEquals("One-time password: ", ((TextView) screen.findViewById(R.id.keyboard_interactive_message)).getText().toString());
        type(screen, "123456");
        ok(dialog);
        assertEquals(Arrays.asList("4 passphrase=key pass", "1", "8 password=123456", "1"), results);
    }

    @Test
    public void unknownHostKeyIsAcceptedOrRefused() {
        Dialog dialog = start("action_prompt_yes_no", host(), "Can't be established.\nContinue?");
        // A blank line is inserted at the message's line break.
        assertEquals("Can't be established.\n\nContinue?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        ok(dialog);
        cancel(start("action_prompt_yes_no", host(), "Continue?"));
        // Accepting sends 1; refusing sends 2 and then 9, and the activity finishes.
        assertEquals(Arrays.asList("1", "2", "9"), results);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void failureOffersRetryThenSuccessEndsTheFlow() {
        Host host = host();
        Dialog dialog = start("action_failed", host, "Auth fail");
        assertEquals("Auth fail", ((TextView) dialog.findViewById(R.id.log_text_view)).getText().toString());
        // Cancelling the failure dialog sends 6, the first result.
        cancel(dialog);
        // Delivers the success to the same activity, whose dialog then shows "Connected".
        controller.newIntent(prompt("action_success", host, null, receiver));
        assertEquals("Connected", ((TextView) dialog.findViewById(R.id.state)).getText().toString());
        // Moves the main looper's clock forward one second, so work scheduled after the success
        // runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ok(start("action_failed", host, "Auth fail"));
        assertEquals(Arrays.asList("6", "7", "7"), results);
    }

    @Test
    public void connectionLogIsShownWhileConnectingUntilCancel() {
        // For this action prompt sets isShowLogs to true.
        Dialog dialog = start("show_connection_logs", host(), null);
        // Each log line posted on the EventBus is added to the log view, joined by newlines.
        EventBus.getInstance().post(new ConnectionLogsEvent("Connecting to box.test port 22"));
        EventBus.getInstance().post(new ConnectionLogsEvent("Authentication succeeded (password)."));
        assertEquals("Connecting to box.test port 22\nAuthentication succeeded (password).",
                ((TextView) dialog.findViewById(R.id.log_text_view)).getText().toString());
        cancel(dialog);
        // Cancelling the log dialog sends only 9.
        assertEquals(Arrays.asList("9"), results);
    }

    @Test
    public void maskedPasswordIsShownOnlyAfterThePinOrPattern() {
        // With a PIN set, showing the masked password needs confirmation first.
        PassLockSettings.setPin(RuntimeEnvironment.getApplication(), "2468");
        Dialog dialog = start("action_prompt_password", host(), null);
        View screen = dialog.findViewById(R.id.password_layout);
        EditText field = screen.findViewById(R.id.authPromptEditText);
        screen.findViewById(R.id.pass_lock_button).performClick();
        // The PIN screen is started for a result with its confirm action, and the field stays
        // masked until that result comes back.
        Intent asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("pin_screen_action_confirm", asked.getAction());
        assertTrue(field.getTransformationMethod() != null);

        // An RESULT_OK result removes the transformation, which shows the password as plain text.
        shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, null);
        assertNull(field.getTransformationMethod());

        // A second tap masks the field again without asking for anything.
        screen.findViewById(R.id.pass_lock_button).performClick();
        assertTrue(field.getTransformationMethod() != null);
        // With the pattern-lock preference on, the same button asks through LockPatternActivity's
        // compare action.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PassLockSettings.KEY_PATTERN_LOCK, true).apply();
        screen.findViewById(R.id.pass_lock_button).performClick();
        asked = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, asked.getAction());
        shadowOf(controller.get()).receiveResult(asked, Activity.RESULT_OK, null);
        assertNull(field.getTransformationMethod());
    }
}
