/*
 * Shows the connection prompts of one session as an activity: handleIntent turns each incoming
 * intent's action and extras into a DialogInfo, and SshUserInfoViewManager shows the matching
 * screen. User answers go back as numbered codes, with optional Bundles, through the DialogInfo's
 * ResultReceiver, and finishSession closes the screen and sends the final code. The activity also
 * reads one-time codes from a YubiKey, over NFC through the nordpol tag dispatcher calling
 * tagDiscovered or over USB through connectUsbDevice. It computes them in onOathRequested and puts
 * them into the response field or a list. Connection log events arrive over the EventBus between
 * onCreate and onDestroy.
 */
package com.server.auditor.ssh.client.session;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import logging.core.Logger;

import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.events.ConnectionLogsEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.yubikey.KeyItem;
import com.server.auditor.ssh.client.yubikey.NfcDisabledDialog;
import com.server.auditor.ssh.client.yubikey.NfcEnabledDialog;
import com.server.auditor.ssh.client.yubikey.NoNfcDialog;
import com.server.auditor.ssh.client.yubikey.OathResultListener;
import com.server.auditor.ssh.client.yubikey.OathStore;
import com.server.auditor.ssh.client.yubikey.YubiKeyOathDevice;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletMissingException;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletSelectException;
import com.server.auditor.ssh.client.yubikey.exceptions.ApplicationErrorException;
import com.server.auditor.ssh.client.yubikey.exceptions.UnsupportedAppletException;
import com.server.auditor.ssh.client.yubikey.usb.OathDevice;
import com.server.auditor.ssh.client.yubikey.usb.UsbOathDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class SshUserInfoActivity extends AppCompatActivity implements OathResultListener, nordpol.android.OnDiscoveredTagListener {

    /**
     * Static fallback that handleIntent uses when an intent has no connection; it is shared by all
     * instances and never assigned in this class.
     */
    public static DialogInfo defaultDialogInfo;
    private long startTime;
    private SshUserInfoViewManager viewManager;
    /**
     * Current prompt state, replaced on every handled intent; prompt callbacks and delayed
     * runnables read this field, so they act on whichever intent arrived last.
     */
    private DialogInfo dialogInfo;
    /**
     * Remembered USB key: set when one is attached or picked by requestUsbDevice, and cleared on
     * detach or when opening it fails.
     */
    private UsbDevice usbDevice;
    private OathStore preferenceStore;
    /**
     * Set to this activity in onCreate, so OATH results loop back into onOathRequested.
     */
    private OathResultListener resultListener;

    /**
     * Lets onResume hand the launching intent to the NFC dispatcher only on the first resume.
     */
    private boolean firstResume = true;
    private nordpol.android.TagDispatcher nfcManager;
    /**
     * onResume sets both flags from the dispatcher state and showNfcDialog reads them; both stay
     * false until the first resume.
     */
    private boolean nfcAvailable = false;
    private boolean nfcPresent = false;

    private UsbManager usbManager;
    private BroadcastReceiver usbDetachReceiver;

    /**
     * Turns one intent into the current prompt. Bring-to-front, NDEF and USB-attached actions only
     * close the activity. Any other action is read together with its extras: a missing Bundle
     * stops handling, and a missing connection falls back to defaultDialogInfo.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            new NullPointerException("Intent can't be null.");
            return;
        }
        if ("action_simply_bring_to_front".equals(intent.getAction()) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) ||
                UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            finish();
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                new NullPointerException("Bundle can't be null. Action = " + getIntent().getAction());
                return;
            }

            String action = intent.getAction();
            // Absent keys default to an empty message, false flags and session id -1.
            String message = bundle.getString("message", "");
            boolean isTerminalSession = bundle.getBoolean("isTerminalSession", false);
            boolean isShowLogs = bundle.getBoolean("isShowLogs", false);
            Connection connection = bundle.getParcelable("extra_host_id");
            int sessionId = bundle.getInt("extra_session_id", -1);
            ResultReceiver receiver = bundle.getParcelable("handler");
            HostAppModel chainingHost = bundle.getParcelable("chaining_host");

            dialogInfo = new DialogInfo(connection, sessionId, chainingHost, action, message, isTerminalSession, isShowLogs, receiver);
            if (connection == null) {
                new NullPointerException("Bundle in SshUserInfo is corrupted; \nBundle = "
                        + bundle + "\n DialogInfo = " + dialogInfo);
                dialogInfo = defaultDialogInfo;
            }

            // The view manager gets the new DialogInfo before any of the screens below is shown.
            viewManager.setDialogInfo(dialogInfo);
            if ("show_connection_logs".equals(dialogInfo.action)) {
                showConfirmation();
            } else if ("action_success".equals(dialogInfo.action)) {
                viewManager.showConnected();
                // Success shows the connected state for one second, then finishes through
                // finishSession(false), which sends code 7.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishSession(false);
                    }
                }, 1000);
            } else {
                // Prompts wait 2000 ms while the log view is showing and run at once otherwise; an
                // unrecognised action shows nothing.
                int delay = 0;
                if (viewManager.isLogShown()) {
                    delay = 2000;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity began finishing during the delay, code 9 is sent instead
                        // of a prompt being shown.
                        if (isFinishing()) {
                            dialogInfo.receiver.send(9, null);
                        } else if ("action_prompt_connection_type".equals(dialogInfo.action)) {
                            promptConnectionType();
                        } else if ("action_prompt_username".equals(dialogInfo.action)) {
                            promptUsername();
                        } else if ("action_prompt_password".equals(dialogInfo.action)) {
                            promptPassword();
                        } else if ("action_prompt_passphrase".equals(dialogInfo.action)) {
                            promptPassphrase();
                        } else if ("action_prompt_keyboard_interactive".equals(dialogInfo.action)) {
                            promptKeyboardInteractive();
                        } else if ("action_prompt_yes_no".equals(dialogInfo.action)) {
                            promptYesNo();
                        } else if ("action_failed".equals(dialogInfo.action)) {
                            handleFailure();
                        }
                    }
                }, delay);
            }
        }
    }

    /**
     * Opens the USB key, wraps it with the stored OATH settings and runs processOtp, which ends in
     * onOathRequested. A failure to open shows a toast and forgets the device, so the next
     * requestUsbDevice scans again. An opened driver is always closed in finally.
     */
    private void connectUsbDevice(UsbDevice usbDevice) {
        UsbOathDriver driver = null;
        try {
            driver = UsbOathDriver.open(usbManager, usbDevice);
            OathDevice oathDevice = new OathDevice(preferenceStore, driver);
            processOtp(oathDevice);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.tag_error, Toast.LENGTH_SHORT).show();
            this.usbDevice = null;
        } finally {
            if (driver != null) {
                driver.close();
            }
        }
    }

    /**
     * Zero codes only logs. Exactly one code goes straight into the keyboard response. Two or more
     * become a list of code/label items for the user to pick from. Each map is read by its code
     * and label keys.
     */
    private void showOtpCodes(List<Map<String, String>> codes) {
        int ncodes = codes.size();
        ArrayList<KeyItem> kitems = new ArrayList<KeyItem>();
        if (ncodes == 0) {
            Logger.debug("YubiKey is not contains auth data");
        } else if (ncodes == 1) {
            String code = codes.get(0).get("code");
            viewManager.setKeyboardResponse(code);
        } else {
            for (int i = 0; i < codes.size(); i++) {
                Map<String, String> c = codes.get(i);
                kitems.add(new KeyItem(c.get("code"), c.get("label")));
            }
            viewManager.showKeyList(kitems);
        }
    }

    /**
     * Updates the keyboard state and dismisses the dialog before finishing, with no exit
     * animation. Afterwards the receiver gets code 9 on cancel and code 7 otherwise.
     */
    private void finishSession(boolean cancel) {
        viewManager.updateKeyboardState(cancel, dialogInfo.isTerminalSession);
        viewManager.dismissDialog();
        finish();
        overridePendingTransition(0, 0);
        if (cancel) {
            dialogInfo.receiver.send(9, null);
        } else {
            dialogInfo.receiver.send(7, null);
        }
    }

    /**
     * Unlocks a locked device first, then hands it to resultListener. Exceptions here are printed
     * and not rethrown, so a failed read shows no toast.
     */
    private void processOtp(OathDevice device) {
        try {
            if (device.isLocked()) {
                device.unlock();
            }
            resultListener.onOathRequested(device);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViewManager() {
        viewManager = new SshUserInfoViewManager(this, getLayoutInflater());
    }


    /**
     * All option views share one listener. Mosh is sent as ssh plus a use_mosh flag, and any other
     * view id keeps ssh. The choice goes out as code 10 with the type name, after cancel is
     * disabled, and the connecting screen follows.
     */
    private void promptConnectionType() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                viewManager.disableCancel();
                ConnectionType connectionType = ConnectionType.ssh;

                switch (v.getId()) {
                    case R.id.ssh_layout:
                        connectionType = ConnectionType.ssh;
                        break;
                    case R.id.telnet_layout:
                        connectionType = ConnectionType.telnet;
                        break;
                    case R.id.mosh_layout:
                        connectionType = ConnectionType.ssh;
                        bundle.putBoolean("use_mosh", true);
                        break;
                }

                bundle.putString("connection_type", connectionType.name());
                dialogInfo.receiver.send(10, bundle);
                showConfirmation();
            }
        };

        viewManager.showConnectionType(listener);
    }

    private void promptUsername() {
        // Cancel only finishes, with code 9. Confirm sends the chosen identity under the identity
        // key as code 5, then shows the connecting screen.
        PromptCallback callback = new PromptCallback<Parcelable>() {
            @Override
            public void onCancel() {
                finishSession(true);
            }

            @Override
            public void onConfirm(@Nullable Parcelable value) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("identity", value);
                dialogInfo.receiver.send(5, bundle);
                showConfirmation();
            }
        };
        viewManager.promptIdentity(callback);
    }

    /**
     * Cancel sends code 2, and finishSession(true) then adds code 9. Confirm sends the password as
     * code 3 and then code 1, in that order, before returning to the connecting screen.
     */
    private void promptPassword() {
        PromptCallback callback = new PromptCallback<String>() {
            @Override
            public void onCancel() {
                dialogInfo.receiver.send(2, null);
                finishSession(true);
            }

            @Override
            public void onConfirm(@Nullable String value) {
                Bundle bundle = new Bundle();
                bundle.putString("password", value);
                dialogInfo.receiver.send(3, bundle);

                dialogInfo.receiver.send(1, null);
                showConfirmation();
            }
        };
        viewManager.promptPassword(callback);
    }


    /**
     * Same flow as promptPassword, but the value is sent under the passphrase key with code 4.
     */
    private void promptPassphrase() {
        PromptCallback callback = new PromptCallback<String>() {
            @Override
            public void onCancel() {
                dialogInfo.receiver.send(2, null);
                finishSession(true);
            }

            @Override
            public void onConfirm(@Nullable String value) {
                Bundle bundle = new Bundle();
                bundle.putString("passphrase", value);
                dialogInfo.receiver.send(4, bundle);
                dialogInfo.receiver.send(1, null);
                showConfirmation();
            }
        };
        viewManager.promptPassphrase(callback);
    }

    /**
     * Keyboard-interactive answers reuse the password key but are sent as code 8, followed by code
     * 1; showOtpCodes fills this response through setKeyboardResponse.
     */
    private void promptKeyboardInteractive() {
        PromptCallback callback = new PromptCallback<String>() {
            @Override
            public void onCancel() {
                dialogInfo.receiver.send(2, null);
                finishSession(true);
            }

            @Override
            public void onConfirm(@Nullable String value) {
                Bundle bundle = new Bundle();
                bundle.putString("password", value);

                dialogInfo.receiver.send(8, bundle);
                dialogInfo.receiver.send(1, null);
                showConfirmation();
            }
        };
        viewManager.promptKeyboardInteractive(callback);
    }

    /**
     * Host-key question: accepting sends only code 1, while declining sends code 2 and then code 9
     * through finishSession.
     */
    private void promptYesNo() {
        PromptCallback callback = new PromptCallback<Void>() {
            @Override
            public void onCancel() {
                dialogInfo.receiver.send(2, null);
                finishSession(true);
            }

            @Override
            public void onConfirm(@Nullable Void value) {
                dialogInfo.receiver.send(1, null);
                showConfirmation();
            }
        };
        viewManager.promptHostKey(callback);
    }

    /**
     * Shown for a failure that carries a message: cancel sends code 6 and returns to the
     * connecting screen, while confirm finishes with code 7.
     */
    private void promptRetry() {
        PromptCallback callback = new PromptCallback<Void>() {
            @Override
            public void onCancel() {
                dialogInfo.receiver.send(6, null);
                showConfirmation();
            }

            @Override
            public void onConfirm(@Nullable Void value) {
                finishSession(false);
            }
        };
        viewManager.showConnectionFailed(callback);

    }

    /**
     * The connecting screen acts only on cancel, which finishes with code 9; isShowLogs picks the
     * log view over the plain progress view.
     */
    private void showConfirmation() {
        PromptCallback callback = new PromptCallback<Void>() {
            @Override
            public void onCancel() {
                finishSession(true);
            }

            @Override
            public void onConfirm(@Nullable Void value) {

            }
        };
        if (dialogInfo.isShowLogs) {
            viewManager.showConnecting(callback);
        } else {
            viewManager.showConnectingWithProgress(callback);
        }
    }

    /**
     * A failure with a null or empty message closes at once with code 7; otherwise the retry
     * prompt shows the message.
     */
    private void handleFailure() {
        if (dialogInfo.message == null || dialogInfo.message.isEmpty()) {
            finishSession(false);
        } else {
            promptRetry();
        }
    }

    /**
     * Reuses the remembered device if there is one. Otherwise it scans a copy of the attached
     * devices and connects the first one that already has permission, in whatever order the map
     * yields. If no device is permitted, nothing happens.
     */
    public void requestUsbDevice() {
        if (usbDevice == null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Collection<UsbDevice> values = deviceList.values();
            for (UsbDevice device : new ArrayList<UsbDevice>(values)) {
                if (usbManager.hasPermission(device)) {
                    // Set before connecting, so that a device that fails to open is forgotten.
                    usbDevice = device;
                    connectUsbDevice(device);
                    break;
                }
            }
        } else {
            connectUsbDevice(usbDevice);
        }
    }

    @Override
    public void tagDiscovered(Tag tag) {
        // Posts the work to the main looper, so toasts and view updates run on the UI thread
        // whatever thread reports the tag.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    YubiKeyOathDevice device = null;
                    try {
                        // Wraps the tag as an OATH device using the stored settings; a locked
                        // device is unlocked before resultListener reads its codes.
                        device = new YubiKeyOathDevice(preferenceStore, nordpol.android.AndroidCard.get(tag));

                        if (device.isLocked()) {
                            device.unlock();
                        }

                        resultListener.onOathRequested(device);
                    } catch (ApplicationErrorException ex) {
                        // An applet error response is forwarded to the listener with its raw bytes
                        // and write flag; each of the other failures only shows a toast and logs.
                        resultListener.onCommandResponse(preferenceStore, ex.getResponse(), ex.isWrite());
                    } catch (AppletSelectException ex) {
                        Toast.makeText(SshUserInfoActivity.this, R.string.tag_error, Toast.LENGTH_SHORT).show();
                        Log.e("yubioath", "AppletSelectException in handler", ex);
                    } catch (IOException e) {
                        Toast.makeText(SshUserInfoActivity.this, R.string.tag_error, Toast.LENGTH_SHORT)
                                .show();
                        Log.e("yubioath", "IOException in handler", e);
                    } catch (AppletMissingException ex) {
                        Toast.makeText(SshUserInfoActivity.this, R.string.applet_missing, Toast.LENGTH_SHORT
                        ).show();
                        Log.e("yubioath", "AppletMissingException in handler", ex);
                    } catch (UnsupportedAppletException ex) {
                        Toast.makeText(SshUserInfoActivity.this, R.string.unsupported_applet_version, Toast.LENGTH_SHORT
                        ).show();
                        Log.e("yubioath", "UnsupportedAppletException in handler", ex);
                    } finally {
                        // The card is closed even after a failure, and an error while closing gets
                        // its own toast.
                        try {
                            if (device != null) device.close();
                        } catch (IOException e) {
                            Toast.makeText(SshUserInfoActivity.this, R.string.tag_error, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                }
            }
        });
    }

    @Override
    public void onOathRequested(OathDevice device) throws IOException {
        // Picks the time step for the codes: 30-second windows with a 10-second look-ahead. For
        // example, at second 50 the step is (50+10)/30 = 2, the next window, while at second 49 it
        // is 59/30 = 1. So from second 20 of each window onward, the next step's code is used.
        long now = System.currentTimeMillis() / 1000;
        long challenge = (now + 10) / 30;
        List<Map<String, String>> codes = device.calculateCodes(challenge);
        showOtpCodes(codes);
    }

    @Override
    public void onCommandResponse(OathStore store, byte[] response, boolean write) {

    }

    /**
     * Removes any shown dialog tagged "dialog", then picks one by NFC state: no hardware, hardware
     * switched off, or enabled. Before the first onResume both flags are false, so the no-NFC
     * dialog is shown.
     */
    public void showNfcDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment dialog;
        if (nfcPresent) {
            if (nfcAvailable) {
                dialog = new NfcEnabledDialog();
            } else {
                dialog = new NfcDisabledDialog();
            }
        } else {
            dialog = new NoNfcDialog();
        }
        dialog.show(ft, "dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 is handled: RESULT_OK unlocks the password field and
        // RESULT_CANCELED clears its lock state; other results are ignored.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                viewManager.unlockPassField();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                viewManager.clearPassLockState();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * initViewManager has to run before handleIntent, which writes to the view manager. The OATH
     * store, NFC dispatcher and USB manager are only created after handleIntent returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViewManager();
        handleIntent(getIntent());
        EventBus.getInstance().register(this);

        startTime = System.currentTimeMillis();

        resultListener = this;
        // OATH settings persist in the private NEO_STORE preferences file.
        SharedPreferences preferences = getSharedPreferences("NEO_STORE", Context.MODE_PRIVATE);
        preferenceStore = new OathStore(preferences);

        nfcManager = nordpol.android.TagDispatcher.get(this, this, false, false, true, false, true);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // A detach only clears the remembered device, so the next request scans again; the
        // receiver is unregistered in onDestroy.
        usbDetachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    if (usbDevice != null) {
                        usbDevice = null;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbDetachReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        unregisterReceiver(usbDetachReceiver);
    }

    /**
     * Routes later intents. NFC tech intents go to the dispatcher, which reports tags to this
     * listener. A USB attach connects at once when permitted and asks for permission otherwise.
     * Bring-to-front is ignored here, and any other intent becomes a new prompt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            nfcManager.interceptIntent(intent);
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            // The attached device is remembered even without permission, so a later
            // requestUsbDevice reuses it instead of scanning.
            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice != null) {
                if (usbManager.hasPermission(usbDevice)) {
                    connectUsbDevice(usbDevice);
                } else {
                    PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
                    usbManager.requestPermission(usbDevice, pi);
                }
            }
        } else if (!"action_simply_bring_to_front".equals(intent.getAction())) {
            handleIntent(intent);
        }
    }

    /**
     * FLAG_SECURE is set while paused and cleared in onResume, which keeps the window contents out
     * of screenshots and the recent-apps preview during that time; exclusive NFC dispatch is
     * released here.
     */
    @Override
    public void onPause() {
        super.onPause();
        nfcManager.disableExclusiveNfc();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Hands the launching intent to the dispatcher once, so a tag that started the activity is
        // still read.
        if (firstResume) {
            nfcManager.interceptIntent(getIntent());
            firstResume = false;
        }

        // The dispatcher state sets the flags that showNfcDialog reads; every result other than
        // the two named cases counts as enabled.
        switch (nfcManager.enableExclusiveNfc()) {
            case NOT_AVAILABLE:
                Logger.debug(getString(R.string.no_nfc));
                nfcAvailable = false;
                nfcPresent = false;
                break;
            case AVAILABLE_DISABLED:
                nfcAvailable = false;
                nfcPresent = true;
                break;
            default:
                nfcAvailable = true;
                nfcPresent = true;
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Turns off the enter animation, in line with finishSession's exit without animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Receives log events while registered, from onCreate to onDestroy, and appends each one to
     * the log view.
     */
    @Subscribe
    public void onUpdateConnectionLogs(ConnectionLogsEvent connectionLogsEvent) {
        viewManager.appendLog(connectionLogsEvent.connection);
    }

    /**
     * Answer hooks for each prompt screen; T is the type of the confirmed value, and that value
     * may be null.
     */
    public interface PromptCallback<T> {
        void onCancel();

        void onConfirm(@Nullable T value);
    }
}
