/*
 * Drives the connection-flow dialog of a terminal session screen: one AlertDialog whose content is
 * a ViewFlipper with pages for connection-type choice, username, password, passphrase,
 * keyboard-interactive input, host-key fingerprint, log output and the connected state. Callers
 * first hand over a DialogInfo through setDialogInfo, then call one public prompt or status method
 * at a time. Each of these flips to its page, shows the dialog through showPromptDialog and wires
 * the buttons with setDialogButtons, passing entered values back through a PromptCallback. The
 * button fields, the current input field, the pending pass-lock view and the accumulated log text
 * are state shared across these calls. As a lifecycle observer it adds a layout listener on resume
 * that shows a spacer view when the soft keyboard covers the username or passphrase page, and
 * removes the listener on pause.
 */
package com.server.auditor.ssh.client.session;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.changepassword.PassLockSettings;
import com.server.auditor.ssh.client.icons.HostIconFactory;
import com.server.auditor.ssh.client.yubikey.KeyItem;
import com.server.auditor.ssh.client.yubikey.KeyItemListener;
import com.server.auditor.ssh.client.yubikey.KeyListAdapter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.session.SshUserInfoActivity.PromptCallback;

import java.util.ArrayList;

/**
 * Shows one flipper page at a time inside a single dialog that lives as long as the activity; most
 * methods dereference dialogInfo, so setDialogInfo has to run before any prompt or status call.
 */
public class SshUserInfoViewManager implements LifecycleObserver {

    /**
     * Input field most recently set up by setupPasswordField or setupAuthPrompt;
     * updateKeyboardState passes it to KeyboardUtils so the keyboard follows whichever prompt is
     * current.
     */
    private View authEditText;
    /**
     * Negative button of the AlertDialog, fetched again on every showPromptDialog call; it is null
     * until the dialog has been shown once.
     */
    private Button negativeButton;
    private LinearLayout yubikeyLayout;
    /**
     * Custom button added to the dialog's button panel by showPromptDialog, standing in for the
     * AlertDialog's own positive button, which is hidden; the editor action listener clicks it.
     */
    private Button positiveButton;
    private AppCompatActivity activity;
    private View rootView;
    private ViewFlipper flipper;
    private AlertDialog dialog;
    private TextView stateText;
    private ProgressBar progressBar;
    private DialogInfo dialogInfo;
    /**
     * Prompt page whose reveal toggle started a PIN or pattern check; unlockPassField reads it to
     * finish the reveal, and clearPassLockState resets it.
     */
    private View pendingPassLockView;
    /**
     * Set only by promptKeyboardInteractive; setKeyboardResponse submits a tapped hardware-key
     * code through it.
     */
    private SshUserInfoActivity.PromptCallback<String> keyboardCallback;
    /**
     * Keyboard-interactive input field, kept so setKeyboardResponse can show the code it submits.
     */
    private MaterialEditText promptEditText;
    /**
     * Set when the keyboard-interactive message is exactly "Verification code: "; showKeyList only
     * shows the key code list while this is true.
     */
    private boolean isVerificationCode = false;

    private RecyclerView yubikeyCodesView;
    private RecyclerView identityListView;

    private IdentityListAdapter mIdentityListAdapter;

    private View invisibleView;

    /**
     * Every log line received so far, joined with newlines; null until the first appendLog call.
     */
    private String logText;

    /**
     * Inflates the dialog content with no parent, since the AlertDialog takes it later through
     * setView. rootView must exist before createDialog, and the lifecycle registration makes
     * resume and pause manage the keyboard layout listener.
     */
    public SshUserInfoViewManager(AppCompatActivity activity, LayoutInflater layoutInflater) {
        this.activity = activity;
        rootView = layoutInflater.inflate(R.layout.connection_flow_dialog, null);
        this.activity.getLifecycle().addObserver(this);
        createDialog();

        progressBar = rootView.findViewById(R.id.progress);

        // Before Lollipop the progress drawables are tinted by hand with the accent colour, both
        // the determinate and the indeterminate one, because either can be shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this.activity, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this.activity, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
        }

        flipper = rootView.findViewById(R.id.flipper);
        stateText = rootView.findViewById(R.id.state);
        invisibleView = rootView.findViewById(R.id.invisible_view);
    }

    /**
     * A null text id hides the button and any other id shows it with that text. Every code other
     * than BUTTON_POSITIVE acts on the negative button, and both fields must already have been set
     * by showPromptDialog.
     */
    private void updateButtonText(int buttonCode, Integer buttonTextId) {
        if (buttonTextId == null) { // HIDING BUTTON
            if (buttonCode == DialogInterface.BUTTON_POSITIVE) {
                positiveButton.setVisibility(View.GONE);
            } else {
                negativeButton.setVisibility(View.GONE);
            }
        } else { // SHOWING BUTTON WITH TEXT DEPEND OF STATE
            if (buttonCode == DialogInterface.BUTTON_POSITIVE) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(buttonTextId);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(buttonTextId);
            }
        }
    }

    /**
     * Builds the command-like summary lines for the SSH and Telnet choices. The alias wins over
     * the host name when present. Example: alias empty, host "srv1", SSH user "root", port 2222
     * gives the SSH prefix followed by "root@srv1 -p 2222"; Telnet user "admin" with port null or
     * 0 gives the Telnet prefix followed by " -l admin srv1 23".
     */
    private void fillConnectionInfo(View connectionTypeLayout) {
        TextView sshInfo = connectionTypeLayout.findViewById(R.id.ssh_info_text_view);
        TextView telnetInfo = connectionTypeLayout.findViewById(R.id.telnet_info_text_view);

        String hostName = dialogInfo.connection.getAlias();
        if (TextUtils.isEmpty(hostName)) {
            hostName = dialogInfo.connection.getHost();
        }

        //ssh
        String sshTitle = activity.getString(R.string.ssh_);

        SshProperties sshProperties = dialogInfo.connection.getSshProperties();

        if (sshProperties != null) {
            // When Mosh is on, the Mosh prefix replaces the SSH prefix but the user@host -p port
            // format stays the same.
            if (sshProperties.isUseMosh()) {
                sshTitle = activity.getString(R.string.mosh_);
            }

            String sshUser = sshProperties.getUser();

            if (!TextUtils.isEmpty(sshUser)) {
                sshTitle = sshTitle.concat(String.format("%s@", sshUser));
            }

            // The port comes from getPortOrDefaultValue, so a missing port still yields a number
            // in the line.
            int sshPort = sshProperties.getPortOrDefaultValue();
            sshTitle = sshTitle.concat(hostName)
                    .concat(" -p ")
                    .concat(String.valueOf(sshPort));
        } else {
            // Without SSH properties there is no user part and port 22 is written literally.
            sshTitle = sshTitle.concat(String.format("%s -p 22", hostName));
        }

        //telnet
        String telnetTitle = activity.getString(R.string.telnet_);

        TelnetProperties telnetProperties = dialogInfo.connection.getTelnetProperties();

        // The -l part is added only when a Telnet identity with a non-empty username exists; the
        // host name is appended in every case.
        if (telnetProperties != null
                && telnetProperties.getIdentity() != null
                && !TextUtils.isEmpty(telnetProperties.getIdentity().getUsername())) {
            telnetTitle = telnetTitle.concat(String.format(" -l %s ",
                    telnetProperties.getIdentity().getUsername()));
        }

        telnetTitle = telnetTitle.concat(hostName);

        // With no Telnet properties at all, no port is appended. With properties, a null or zero
        // port falls back to 23.
        if (telnetProperties != null) {
            Integer telnetPort = (telnetProperties.getPort() != null &&
                    telnetProperties.getPort() != 0) ?
                    telnetProperties.getPort() : 23;
            telnetTitle = telnetTitle.concat(String.format(" %s", telnetPort));
        }

        sshInfo.setText(sshTitle);
        telnetInfo.setText(telnetTitle);
    }

    /**
     * Shared by the plain password prompt and the keyboard-interactive prompt; both pass a page
     * built on the password_layout view. The page is flipped in first so the fields looked up
     * below belong to the visible prompt.
     */
    private void showPasswordPrompt(final View baseView, final PromptCallback<String> callback) {
        flipper.setDisplayedChild(flipper.indexOfChild(baseView));

        final MaterialEditText passwordEditText = setupPasswordField(baseView);
        final TextInputLayout passwordLayout = setupPasswordLayout(baseView);
        final ToggleButton passLockButton = findPassLockButton(baseView);

        // The reveal toggle is wired only when the page contains one.
        if (passLockButton != null) {
            setupPassLockToggle(passLockButton, baseView, passwordEditText);
        }

        passwordEditText.setEnabled(true);
        passwordEditText.setHint(activity.getString(R.string.prompt_password));
        passwordEditText.setFloatingLabelText(activity.getString(R.string.prompt_password));

        // Shows the dialog and fetches the button fields, which setDialogButtons at the end of
        // this method relies on.
        showPromptDialog(passwordEditText);

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEditText.getText().toString();
                // An empty entry only sets an error on the field and keeps the prompt open; the
                // callback is not called.
                if (!TextUtils.isEmpty(password)) {
                    // Disabling the field and the visibility toggle keeps the submitted value from
                    // being edited or revealed while the connection goes on.
                    passwordEditText.setEnabled(false);
                    passwordLayout.setPasswordVisibilityToggleEnabled(false);
                    callback.onConfirm(password);

                    // The password is saved only when the save row is visible and its box is
                    // ticked, and only after the callback has received it.
                    if (isSaveChecked(baseView)) {
                        CredentialsStore.savePassword(dialogInfo.connection, dialogInfo.sessionId, password);
                    }
                } else {
                    passwordEditText.setError(activity.getString(R.string.required_field));
                }
            }
        };

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        };

        setDialogButtons(R.string.ok, R.string.cancel, okListener, cancelListener);
    }

    /**
     * Must run before setDialogButtons or showConnected, because it assigns both button fields.
     * Passing null shows the dialog without moving keyboard focus, as the connection-type,
     * fingerprint and log pages do.
     */
    private void showPromptDialog(@Nullable final EditText editText) {
        // The dialog is shown first because AlertDialog creates its buttons during show, and
        // getButton needs them.
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The built-in positive button is hidden for good; the themed custom button added below
        // takes its role.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(activity, R.color.accent));
        ViewGroup buttonPanel = (ViewGroup) negativeButton.getParent();
        // The custom button's id comes from a fixed string's hashCode, so later calls find the
        // button added earlier instead of adding another to the panel.
        Button customPositiveButton = buttonPanel.findViewById("custom_positive_button".hashCode());
        if (customPositiveButton == null) {
            customPositiveButton = new AppCompatButton(new ContextThemeWrapper(activity, R.style.buttonAccent));
            customPositiveButton.setId("custom_positive_button".hashCode());
            buttonPanel.addView(customPositiveButton);
        }
        positiveButton = customPositiveButton;

        // For a text prompt the keyboard is opened and the field is focused. The accessibility
        // events are posted so they fire after the field is laid out in the shown dialog.
        if (editText != null) {
            KeyboardUtils.showKeyboard(activity);
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            });
            editText.requestFocus();
        }
    }

    /**
     * A chaining host's address and username take precedence over the connection's. An empty
     * username is written as "[user]", so with address "srv1" and no user the label is formatted
     * from "[user]" and "srv1".
     */
    private void setHostLabel(TextView hostLabel) {
        String address;
        String userName;
        if (dialogInfo.chainingHost != null) {
            address = dialogInfo.chainingHost.getHost();
            userName = dialogInfo.chainingHost.getUsername();
        } else {
            address = dialogInfo.connection.getHost();
            userName = dialogInfo.connection.getSafeSshProperties().getUser();
        }

        if (TextUtils.isEmpty(userName)) {
            userName = "[user]";
        }

        hostLabel.setText(String.format(activity.getString(R.string.host_format), userName, address));
    }

    /**
     * Checking the toggle reveals the field's text and unchecking masks it again with a
     * PasswordTransformationMethod. When a pass lock is configured, the reveal waits for a PIN or
     * pattern check in another activity.
     */
    private void setupPassLockToggle(final ToggleButton passLockButton, final View promptView, final EditText editText) {
        passLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton toggleButton = (ToggleButton) v;
                if (toggleButton.isChecked()) {
                    if (PassLockSettings.isPassLockEnabled(activity)) {
                        // Stored so unlockPassField can find this prompt's toggle and field once
                        // the check has been passed.
                        pendingPassLockView = promptView;

                        KeyboardUtils.hideKeyboard(activity, editText);

                        // Starts from the PIN screen and switches to the pattern screen when a
                        // pattern lock is configured.
                        Intent intent = new Intent(activity, PinScreenActivity.class);
                        intent.setAction("pin_screen_action_confirm");

                        if (PassLockSettings.isPatternLockEnabled(activity)) {
                            intent = new Intent(activity, LockPatternActivity.class);
                            intent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
                        }

                        // we do not change pass transformation do it only after password confirmation
                        toggleButton.setChecked(false);

                        // Started for a result with request code 100; the activity handles the
                        // outcome.
                        activity.startActivityForResult(intent, 100);
                    } else {
                        // Without a pass lock the text is revealed at once by removing the
                        // transformation method.
                        passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
                        editText.setTransformationMethod(null);
                    }
                } else {
                    passLockButton.setBackgroundResource(R.drawable.btn_pass_lock);
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
    }

    /**
     * A null text id hides that button. The listeners replace whatever was set by an earlier
     * prompt, so each prompt's buttons act only on its own callback.
     */
    private void setDialogButtons(@Nullable Integer positiveButtonTextId, @Nullable Integer negativeButtonTextId,
                                  View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // Text changing
        updateButtonText(DialogInterface.BUTTON_POSITIVE, positiveButtonTextId);
        updateButtonText(DialogInterface.BUTTON_NEGATIVE, negativeButtonTextId);

        // Realise custom listeners
        positiveButton.setOnClickListener(okListener);
        negativeButton.setOnClickListener(cancelListener);
    }

    /**
     * Shows the host-key message with each newline doubled, so every line of the message is
     * followed by a blank line. Connect confirms with null and Cancel cancels; no value is
     * entered.
     */
    private void promptFingerprint(String message, final PromptCallback callback) {
        stateText.setText(activity.getString(R.string.requesting_fingerprint));

        View dialogView = rootView.findViewById(R.id.messageLayout);
        flipper.setDisplayedChild(flipper.indexOfChild(dialogView));

        TextView messageTextView = dialogView.findViewById(R.id.message);
        messageTextView.setText(message.replaceAll("\n", "\n\n"));

        showPromptDialog(null);
        setDialogButtons(R.string.connect, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onConfirm(null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    /**
     * Sets up the username field with suggestions off and a clear button. A text watcher switches
     * between the identity list and the save checkbox row.
     */
    private MaterialEditText setupAuthPrompt(View authPromptView) {
        final MaterialEditText authEditText = authPromptView.findViewById(R.id.authPromptEditText);
        authEditText.setOnEditorActionListener(editorActionListener);
        authEditText.setShowClearButton(true);
        final LinearLayout checkboxLayout = authPromptView.findViewById(R.id.checkbox_layout);

        authEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        authEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a change that inserts exactly one character, as from one key press, hides
                // the identity list and shows the save row; a change that inserts several
                // characters at once does not switch them.
                if (count == 1) {
                    identityListView.setVisibility(View.GONE);
                    checkboxLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the field is empty again the save row is hidden and the identity list comes
                // back, so picking an identity and typing a name never show together.
                if (TextUtils.isEmpty(s)) {
                    checkboxLayout.setVisibility(View.GONE);
                    identityListView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Recorded as the current field so updateKeyboardState acts on the username input.
        this.authEditText = authEditText;

        return authEditText;
    }

    /**
     * Unlike the other pages, this one can be dismissed by touching outside. Cancelling restores
     * the keyboard, dismisses the dialog, closes the activity without a transition animation and
     * sends code 9 to the receiver.
     */
    private void showConnectionTypeChoice(final View.OnClickListener connectionTypeChoiceListener) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateKeyboardState(true, dialogInfo.isTerminalSession);
                dismissDialog();

                activity.finish();
                activity.overridePendingTransition(0, 0);
                dialogInfo.receiver.send(9, null);
            }
        });

        stateText.setText(activity.getString(R.string.determining_connection_type));

        View connectionTypeLayout = rootView.findViewById(R.id.connection_type_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(connectionTypeLayout));

        ViewGroup sshLayout = connectionTypeLayout.findViewById(R.id.ssh_layout);
        ViewGroup telnetLayout = connectionTypeLayout.findViewById(R.id.telnet_layout);
        ViewGroup moshLayout = connectionTypeLayout.findViewById(R.id.mosh_layout);

        // With Mosh enabled, the SSH choice's caption is replaced by the Mosh title.
        if (dialogInfo.connection.getSafeSshProperties().isUseMosh()) {
            TextView sshMoshTextView = sshLayout.findViewById(R.id.ssh_mosh_text_view);
            sshMoshTextView.setText(R.string.mosh_dialog_title);
        }

        fillConnectionInfo(connectionTypeLayout);

        // All three choices share one listener, which can tell them apart by the clicked view.
        sshLayout.setOnClickListener(connectionTypeChoiceListener);
        telnetLayout.setOnClickListener(connectionTypeChoiceListener);
        moshLayout.setOnClickListener(connectionTypeChoiceListener);

        showPromptDialog(null);
        // Both buttons are hidden because a choice is made by tapping one of the rows.
        setDialogButtons(null, null, null, null);
    }

    /**
     * Reuses the password page with the message row shown.
     */
    private View createKeyboardInteractiveView(String message) {
        stateText.setText(activity.getString(R.string.keyboard_interactive_request));

        View authPromptView = rootView.findViewById(R.id.password_layout);
        View authPrompt = new PromptViewBuilder(authPromptView)
                .withHostname(true)
                .withMessage(true)
                .withAuthField(true).build();
        promptEditText = authPrompt.findViewById(R.id.authPromptEditText);
        yubikeyCodesView = authPrompt.findViewById(R.id.yubikey_codes_recycler_view);
        yubikeyLayout = authPrompt.findViewById(R.id.yubikey_layout);
        TextView messageView = authPrompt.findViewById(R.id.keyboard_interactive_message);
        // The message is compared exactly, including the trailing space; only that text switches
        // to the NFC verification message and enables the key code list.
        if (message.equals("Verification code: ")) {
            isVerificationCode = true;
            messageView.setText(R.string.nfc_verification_message);
        } else {
            messageView.setText(message);
        }

        // Posted: a key already plugged in answers once this prompt is shown, not while it is built.
        authPrompt.post(() -> ((SshUserInfoActivity) activity).requestUsbDevice());

        // Tapping the message opens the NFC dialog in the activity.
        messageView.setOnClickListener(view -> showNfcDialog(view));

        setHostLabel(authPrompt.findViewById(R.id.hostname_text_view));

        return authPrompt;
    }

    /**
     * The tap handler clears any existing selection before toggling the tapped position, so only
     * the tapped identity is selected at a time, and the username prompt confirms the first
     * selected position.
     */
    private void setupIdentityList(View authPromptView) {
        identityListView = authPromptView.findViewById(R.id.identity_list_view);
        mIdentityListAdapter = new IdentityListAdapter(activity, new IdentityListAdapter.IdentityClickListener() {
            @Override
            public void onIdentityClick(int position) {
                identityListView.requestFocus();

                if (mIdentityListAdapter.getSelectedItemCount() > 0) {
                    mIdentityListAdapter.clearSelections();
                }

                mIdentityListAdapter.toggleSelection(position);
                mIdentityListAdapter.notifyDataSetChanged();
            }
        });
        identityListView.setAdapter(mIdentityListAdapter);

        identityListView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * The save-username checkbox is offered only for a connection with a positive host id; a host
     * id that is null or 0 hides it.
     */
    private void setupSaveCheckBox(View authPromptView) {
        View authPrompt = new PromptViewBuilder(authPromptView)
                .withHostname(true)
                .withAuthField(true)
                .withIdentityList(true).build();

        TextView hostnameTextView = authPrompt.findViewById(R.id.hostname_text_view);
        CheckBox saveCheckBox = authPrompt.findViewById(R.id.checkbox);
        setHostLabel(hostnameTextView);
        if (dialogInfo.connection.getHostId() != null && dialogInfo.connection.getHostId() > 0) {
            saveCheckBox.setVisibility(View.VISIBLE);
            saveCheckBox.setHint(activity.getString(R.string.save_username));
        } else {
            saveCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to the log page and scrolls to the bottom after the text has been laid out, so the
     * newest line is in view.
     */
    private void showLog(String message) {
        View logLayout = rootView.findViewById(R.id.log_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(logLayout));

        final ScrollView scrollView = logLayout.findViewById(R.id.log_scroll_view);

        TextView textView = logLayout.findViewById(R.id.log_text_view);
        textView.setText(message);
        textView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        showPromptDialog(null);
    }

    /**
     * The field is cleared because the same page is reused across prompts, and the earlier value
     * would stay in it otherwise. The input type combines the password variation with the text
     * class so the input is masked.
     */
    private MaterialEditText setupPasswordField(View passwordPromptView) {
        MaterialEditText passwordEdit = passwordPromptView.findViewById(R.id.authPromptEditText);
        passwordEdit.setOnEditorActionListener(editorActionListener);
        passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordEdit.setText("");
        passwordEdit.setShowClearButton(false);

        // Recorded as the current field so updateKeyboardState acts on it.
        authEditText = passwordEdit;

        return passwordEdit;
    }

    /**
     * The built-in visibility toggle of the layout is switched off; unlockPassField reaches the
     * edit text through this layout.
     */
    private TextInputLayout setupPasswordLayout(View passwordPromptView) {
        TextInputLayout passwordLayout = passwordPromptView.findViewById(R.id.authPromptEditTextLayout);
        passwordLayout.setPasswordVisibilityToggleEnabled(false);
        return passwordLayout;
    }

    /**
     * The username page takes no secret, so its reveal toggle is hidden.
     */
    private ToggleButton hidePassLockButton(View passwordPromptView) {
        ToggleButton passLockButton = passwordPromptView.findViewById(R.id.pass_lock_button);
        passLockButton.setVisibility(View.GONE);
        return passLockButton;
    }

    private ToggleButton findPassLockButton(View promptView) {
        return promptView.findViewById(R.id.pass_lock_button);
    }

    /**
     * Shows the OS-specific icon for a Host and the alias, or the host when the alias is empty, in
     * the dialog header. Without a connection the activity is finished.
     */
    private void updateHostHeader() {
        if (dialogInfo.connection instanceof Host) {
            ImageView hostIconView = rootView.findViewById(R.id.host_icon);
            hostIconView.setImageDrawable(HostIconFactory.forOsModelType(((Host) dialogInfo.connection).getOsModelType()).getIcon(activity));
        }

        if (dialogInfo.connection != null) {
            final String host = dialogInfo.connection.getHost();
            final String hostName = !TextUtils.isEmpty(dialogInfo.connection.getAlias()) ? dialogInfo.connection.getAlias() : host;
            TextView aliasText = rootView.findViewById(R.id.alias);
            aliasText.setText(hostName);
        } else {
            new NullPointerException("DialogInfo = " + dialogInfo);
            activity.finish();
        }
    }

    /**
     * The negative button is declared with a null listener so the dialog has a negative button
     * whose parent panel can hold the custom positive button. The dialog cannot be cancelled by
     * back press or an outside touch until showConnectionTypeChoice allows it.
     */
    private void createDialog() {
        dialog = new AlertDialog.Builder(activity).setNegativeButton(R.string.no, null).create();
        dialog.setView(rootView);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    void dismissDialog() {
        dialog.dismiss();
    }

    public void showConnectionType(final View.OnClickListener connectionTypeChoiceListener) {
        showConnectionTypeChoice(connectionTypeChoiceListener);
    }

    public void promptIdentity(final PromptCallback<Parcelable> callback) {
        showUsernamePrompt(callback);
    }

    /**
     * Every prompt and status method reads dialogInfo, so this must run first; it also refreshes
     * the header and stops the indeterminate progress started by showConnectingWithProgress.
     */
    void setDialogInfo(DialogInfo newDialogInfo) {
        this.dialogInfo = newDialogInfo;
        updateHostHeader();
        stopProgress();
    }

    /**
     * Example: the first line "a" makes the log "a", and a later "b" makes it "a\nb".
     */
    public void appendLog(String logLine) {
        logText = logText == null ? logLine : logText + "\n" + logLine;

        View logLayout = rootView.findViewById(R.id.log_layout);
        // The view is refreshed only while the log page is displayed; otherwise the lines wait in
        // logText until showConnecting shows them.
        if (flipper.getDisplayedChild() == flipper.indexOfChild(logLayout)) {
            final ScrollView scrollView = logLayout.findViewById(R.id.log_scroll_view);

            TextView textView = logLayout.findViewById(R.id.log_text_view);
            textView.setText(logText);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Runs only while a keyboard-interactive verification-code prompt has been built; tapping a
     * listed key submits its code through setKeyboardResponse, as if it had been typed.
     */
    public void showKeyList(ArrayList<KeyItem> codes) {
        if (yubikeyCodesView != null && isVerificationCode) {
            KeyListAdapter keyListAdapter = new KeyListAdapter(activity, codes);
            keyListAdapter.setListener(new KeyItemListener() {
                @Override
                public void onKeyClick(KeyItem keyItem) {
                    setKeyboardResponse(keyItem.getCode());
                }
            });
            yubikeyCodesView.setLayoutManager(new LinearLayoutManager(activity));
            yubikeyCodesView.setAdapter(keyListAdapter);
            yubikeyLayout.setVisibility(View.VISIBLE);
            updateKeyboardState(true, dialogInfo.isTerminalSession);
        }
    }

    public void updateKeyboardState(boolean showKeyboard, boolean isTerminalSession) {
        KeyboardUtils.updateKeyboard(activity, authEditText, showKeyboard, isTerminalSession);
    }

        /**
         * Fills the prompt field so the user sees the code, confirms it through the stored
         * keyboard-interactive callback and hides the key list. Without both the field and the
         * callback nothing happens.
         */
        public void setKeyboardResponse (String keyboardResponse) {
            if (promptEditText != null && keyboardCallback != null) {
                promptEditText.setText(keyboardResponse);
                keyboardCallback.onConfirm(keyboardResponse);
                if (yubikeyLayout != null) {
                    yubikeyLayout.setVisibility(View.GONE);
                }
            }
        }

    /**
     * True only when logs are enabled for this connection and the log page is the displayed page.
     */
    public boolean isLogShown() {
        View logLayout = rootView.findViewById(R.id.log_layout);
        return dialogInfo.isShowLogs && flipper.getDisplayedChild() == flipper.indexOfChild(logLayout);
    }

    /**
     * Acts only while the dialog is showing: it switches to the connected host icon, shows the
     * empty page and hides both buttons.
     */
    public void showConnected() {
        if (dialog.isShowing()) {
            if (dialogInfo.connection instanceof Host) {
                ImageView hostIconView = rootView.findViewById(R.id.host_icon);
                hostIconView.setImageDrawable(HostIconFactory.forOsModelType(((Host) dialogInfo.connection).getOsModelType()).getConnectedIcon(activity));
            }

            stateText.setText(activity.getString(R.string.connected));
            flipper.setDisplayedChild(flipper.indexOfChild(rootView.findViewById(R.id.empty_layout)));
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
    }

    public void promptPassword(PromptCallback<String> promptCallback) {
        showPasswordPrompt(createPasswordView(), promptCallback);
    }

    /**
     * The save-password checkbox is requested only for a connection with a positive host id, the
     * same rule setupSaveCheckBox uses for usernames.
     */
    private View createPasswordView() {
        stateText.setText(activity.getString(R.string.requesting_password));

        View passwordView = rootView.findViewById(R.id.password_layout);
        View passwordPrompt = new PromptViewBuilder(passwordView)
                .withHostname(true)
                .withAuthField(true)
                .withSaveCheckbox(dialogInfo.connection.getHostId() != null && dialogInfo.connection.getHostId() > 0).build();

        TextView hostnameTextView = passwordPrompt.findViewById(R.id.hostname_text_view);
        CheckBox saveCheckBox = passwordPrompt.findViewById(R.id.checkbox);
        setHostLabel(hostnameTextView);
        saveCheckBox.setHint(activity.getString(R.string.save_password));

        return passwordPrompt;
    }

    public void promptPassphrase(PromptCallback<String> promptCallback) {
        showPassphrasePrompt(promptCallback);
    }

    /**
     * The passphrase page always gets a save checkbox. The key label is filled only for a chaining
     * host, from that host's SSH key label.
     */
    private void setupPassphraseFields(View passphraseView) {
        View passphrasePrompt = new PromptViewBuilder(passphraseView)
                .withHostname(true)
                .withKeyLabel(true)
                .withAuthField(true).withSaveCheckbox(true).build();

        TextView hostnameTextView = passphrasePrompt.findViewById(R.id.hostname_text_view);
        TextView keyTextView = passphrasePrompt.findViewById(R.id.keyTextView);
        CheckBox saveCheckBox = passphrasePrompt.findViewById(R.id.checkbox);
        setHostLabel(hostnameTextView);

        if (dialogInfo.chainingHost != null) {
            keyTextView.setText(dialogInfo.chainingHost.getSshKeyLabel());
        }

        saveCheckBox.setHint(activity.getString(R.string.save_passphrase));
    }

    /**
     * Follows the password flow but on the passphrase page, and saves the passphrase without the
     * session id.
     */
    private void showPassphrasePrompt(final PromptCallback<String> promptCallback) {
        stateText.setText(activity.getString(R.string.requesting_passphrase));

        final View baseView = rootView.findViewById(R.id.passphrase_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(baseView));

        final MaterialEditText passphraseEditText = setupPasswordField(baseView);
        final TextInputLayout passphraseLayout = setupPasswordLayout(baseView);
        final ToggleButton passLockButton = findPassLockButton(baseView);
        if (passLockButton != null) {
            setupPassLockToggle(passLockButton, baseView, passphraseEditText);
        }

        passphraseEditText.setEnabled(true);

        // Runs after setupPasswordField, so the hostname, key label and save row are set on the
        // already cleared field's page.
        setupPassphraseFields(baseView);

        passphraseEditText.setHint(activity.getString(R.string.pass_phrase));
        passphraseEditText.setFloatingLabelText(activity.getString(R.string.pass_phrase));

        showPromptDialog(passphraseEditText);

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passphrase = passphraseEditText.getText().toString();
                if (!TextUtils.isEmpty(passphrase)) {
                    passphraseEditText.setEnabled(false);
                    passphraseLayout.setPasswordVisibilityToggleEnabled(false);
                    promptCallback.onConfirm(passphrase);

                    if (isSaveChecked(baseView)) {
                        CredentialsStore.savePassphrase(dialogInfo.connection, passphrase);
                    }
                } else {
                    passphraseEditText.setError(activity.getString(R.string.required_field));
                }
            }
        };

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptCallback.onCancel();
            }
        };

        setDialogButtons(R.string.ok, R.string.cancel, okListener, cancelListener);
    }

    /**
     * A ticked box counts only when its row is visible; on the username page the row is hidden
     * while the field is empty.
     */
    private boolean isSaveChecked(View baseView) {
        LinearLayout checkboxLayout = baseView.findViewById(R.id.checkbox_layout);
        CheckBox saveCheckBox = baseView.findViewById(R.id.checkbox);
        return checkboxLayout.getVisibility() == View.VISIBLE && saveCheckBox.isChecked();
    }

    /**
     * Revokes the outside-touch cancel allowed by the connection-type page and replaces its cancel
     * listener with one that does nothing.
     */
    public void disableCancel() {
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
    }

    /**
     * The callback is stored before the view is built so setKeyboardResponse can use it once
     * hardware-key codes arrive.
     */
    public void promptKeyboardInteractive(PromptCallback<String> promptCallback) {
        keyboardCallback = promptCallback;
        showPasswordPrompt(createKeyboardInteractiveView(dialogInfo.message), promptCallback);
    }

    /**
     * Finishes a reveal that was held back for the pass-lock check: it sets the toggle, swaps its
     * icon, removes the masking from the pending page's field and reopens the keyboard.
     */
    public void unlockPassField() {
        if (pendingPassLockView != null) {
            ToggleButton passLockButton = findPassLockButton(pendingPassLockView);
            passLockButton.setChecked(true);

            passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
            TextInputLayout passwordLayout = setupPasswordLayout(pendingPassLockView);
            EditText editText = passwordLayout.getEditText();
            editText.setTransformationMethod(null);
            KeyboardUtils.showKeyboard(activity);
        }
    }

    private void showNfcDialog(View view) {
        ((SshUserInfoActivity) activity).showNfcDialog();

    }

    public void promptHostKey(PromptCallback promptCallback) {
        promptFingerprint(dialogInfo.message, promptCallback);
    }

    /**
     * Drops the pending page so a later unlockPassField does nothing, and reopens the keyboard
     * hidden before the check.
     */
    public void clearPassLockState() {
        pendingPassLockView = null;
        KeyboardUtils.showKeyboard(activity);
    }

    /**
     * Shows the failure message on the log page. OK confirms with null, and the negative button,
     * labelled retry, calls onCancel.
     */
    public void showConnectionFailed(final PromptCallback<Void> callback) {
        stateText.setText(activity.getString(R.string.connection_failed));
        showLog(dialogInfo.message);
        setDialogButtons(R.string.ok, R.string.retry_dialog_button_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onConfirm(null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    /**
     * Shows the accumulated log on the log page with only a cancel button.
     */
    public void showConnecting(final PromptCallback callback) {
        stateText.setText(activity.getString(R.string.connecting));
        showLog(logText);
        setDialogButtons(null, R.string.cancel, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    /**
     * The username page hides its reveal toggle because a username is not secret.
     */
    private void showUsernamePrompt(final PromptCallback<Parcelable> promptCallback) {
        stateText.setText(activity.getString(R.string.requesting_username));

        final View baseView = rootView.findViewById(R.id.username_layout);
        hidePassLockButton(baseView);
        flipper.setDisplayedChild(flipper.indexOfChild(baseView));

        setupSaveCheckBox(baseView);

        final MaterialEditText usernameEditText = setupAuthPrompt(baseView);
        usernameEditText.setEnabled(true);

        usernameEditText.setHint(activity.getString(R.string.username));
        usernameEditText.setFloatingLabelText(activity.getString(R.string.username));

        setupIdentityList(baseView);

        showPromptDialog(usernameEditText);

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected identity from the visible list wins over typed text and is confirmed
                // as it is, without saving.
                if (identityListView.getVisibility() == View.VISIBLE && mIdentityListAdapter.getSelectedItemCount() != 0) {
                    usernameEditText.setEnabled(false);
                    usernameEditText.setShowClearButton(false);
                    Identity selectedIdentity = mIdentityListAdapter.getIdentity(mIdentityListAdapter.getSelectedPositions().get(0));
                    promptCallback.onConfirm(selectedIdentity);
                } else {

                    String username = usernameEditText.getText().toString();
                    if (!TextUtils.isEmpty(username)) {
                        usernameEditText.setEnabled(false);
                        usernameEditText.setShowClearButton(false);
                        // A typed name becomes an Identity with only the username set.
                        Identity identity = new Identity(username, null, null, false);

                        // Unlike the password prompt, the username is saved before the callback
                        // runs.
                        if (isSaveChecked(baseView)) {
                            CredentialsStore.saveUsername(dialogInfo.connection, username);
                        }

                        promptCallback.onConfirm(identity);
                    } else {
                        usernameEditText.setError(activity.getString(R.string.required_field));
                    }
                }
            }
        };

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptCallback.onCancel();
            }
        };

        setDialogButtons(R.string.ok, R.string.cancel, okListener, cancelListener);
    }

    /**
     * Keeps the current page and only switches the progress bar to indeterminate; setDialogInfo
     * switches it back.
     */
    public void showConnectingWithProgress(final PromptCallback callback) {
        stateText.setText(activity.getString(R.string.connecting));
        progressBar.setIndeterminate(true);
        setDialogButtons(null, R.string.cancel, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        });
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    /**
     * Removes the layout listener added in resume and clears the field, so the next resume
     * registers a fresh one instead of a second one.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void pause() {
        if (rootView != null && layoutListener != null) {
            // From Jelly Bean on, the listener is removed with removeOnGlobalLayoutListener;
            // earlier releases only have removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
            layoutListener = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void resume() {
        if (layoutListener == null && rootView != null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    rootView.getWindowVisibleDisplayFrame(r);

                    int rootHeight = rootView.getRootView().getHeight();
                    // The keyboard height is estimated as the root view height minus the bottom of
                    // the visible frame. Example: height 2000 and frame bottom 1200 give 800,
                    // above 2000 * 0.15 = 300, so the keyboard counts as open.
                    int heightDiff = rootHeight - r.bottom;
                    View passLayout = rootView.findViewById(R.id.passphrase_layout);
                    View authLayout = rootView.findViewById(R.id.username_layout);
                    // invisibleView is shown only while the passphrase or username prompt is
                    // displayed and the soft keyboard covers more than 15% of the height; on
                    // every other screen it is hidden.
                    if (heightDiff > rootHeight * 0.15 &&
                            (flipper.getDisplayedChild() == flipper.indexOfChild(passLayout) ||
                                    flipper.getDisplayedChild() == flipper.indexOfChild(authLayout))) {
                        invisibleView.setVisibility(View.VISIBLE);
                    } else {
                        invisibleView.setVisibility(View.GONE);
                    }

                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void stopProgress() {
        progressBar.setIndeterminate(false);
    }

    /**
     * Any editor action, such as the keyboard's done key, clicks the custom positive button, so
     * submitting from the keyboard goes through the same OK handler as the button.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            positiveButton.performClick();
            return true;
        }
    };
}
