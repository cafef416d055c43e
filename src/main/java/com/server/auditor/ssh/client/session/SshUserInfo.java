/*
 * Two threads share the state here: JSch's connecting thread calls the UserInfo methods and blocks
 * in ask() on the answers queue, while the screen's replies reach onAnswer on the main thread
 * through the receiver. Yes and no travel through the queue; typed strings are stored in volatile
 * fields that getPassword, getPassphrase and promptKeyboardInteractive read after the answer;
 * choices are passed on to the callback. The shown, cancelled and connectedPending flags decide
 * whether a question is asked at all and when the connect listener is told.
 */
package com.server.auditor.ssh.client.session;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.events.ConnectionLogsEvent;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationHelper;
import com.server.auditor.ssh.client.utils.EventBus;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The prompts of a connection (JSch's password, passphrase, keyboard-interactive and host key
 * questions, the connection type and identity choices, progress, success and failure): each one
 * opens the connection flow screen (SshUserInfoActivity) with its action, and the screen's answers
 * come back as codes through a ResultReceiver. JSch's questions wait on the connecting thread for
 * the answer.
 */
public class SshUserInfo implements UserInfo, UIKeyboardInteractive {

    /** The user's choices on the screen. */
    public interface SshUserInfoCallback {
        void onIdentitySelected(Identity identity);

        void onRetry();

        void onConnectionTypeSelected(ConnectionType connectionType, boolean useMosh);

        void onCancel();
    }

    public interface ConnectListener {
        void onConnected();
    }

    private final Context context;
    private final Connection connection;
    private final SshUserInfoCallback callback;
    private final int sessionId;
    private final boolean isTerminalSession;
    private boolean isShowLogs;
    /**
     * Holds yes/no answers for the question being waited on; ask clears it first so an answer left
     * over from an earlier question does not count.
     */
    private final BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built on the main handler, so every reply is handled on the main thread in the order it was
     * sent.
     */
    private final ResultReceiver receiver = new ResultReceiver(mainHandler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            onAnswer(resultCode, resultData);
        }
    };
    /**
     * Set by show(), cleared when the screen reports closing (7) or cancel (9).
     */
    private volatile boolean shown;
    /**
     * Once a cancel arrives it is never cleared, so every later question of this object is
     * answered no without a screen.
     */
    private volatile boolean cancelled;
    private volatile boolean connectedPending;
    private volatile ConnectListener connectListener;
    private volatile String password;
    private volatile String passphrase;
    private volatile String response;

    /**
     * Opens prompts with the terminal and log flags off.
     */
    public SshUserInfo(SessionStorageService service, Connection connection, SessionTracker tracker,
                       SshUserInfoCallback callback, int sessionId) {
        this(service, connection, callback, sessionId, false, false);
    }

    public SshUserInfo(SessionStorageService service, Connection connection, NotificationHelper notificationHelper,
                       SshUserInfoCallback callback, Integer sessionId, boolean isTerminalSession, boolean isShowLogs) {
        this(service, connection, callback, sessionId, isTerminalSession, isShowLogs);
    }

    private SshUserInfo(Context context, Connection connection, SshUserInfoCallback callback, int sessionId,
                        boolean isTerminalSession, boolean isShowLogs) {
        this.context = context;
        this.connection = connection;
        this.callback = callback;
        this.sessionId = sessionId;
        this.isTerminalSession = isTerminalSession;
        this.isShowLogs = isShowLogs;
    }

    private void onAnswer(int code, Bundle data) {
        switch (code) {
            case 1:
            case 2:
                // Code 1 is yes, 2 is no.
                answers.offer(code == 1);
                break;
            case 3:
                password = data.getString("password");
                break;
            case 4:
                passphrase = data.getString("passphrase");
                break;
            case 5:
                callback.onIdentitySelected((Identity) data.getParcelable("identity"));
                break;
            case 6:
                callback.onRetry();
                break;
            case 7:
                // the screen closed after success or a failure
                shown = false;
                // A success screen has just closed, so the listener hears of the connection now.
                if (connectedPending) {
                    connectedPending = false;
                    notifyListener();
                }
                break;
            case 8:
                response = data.getString("password");
                break;
            case 9:
                // cancelled: this question and any later one of the connection are answered no
                shown = false;
                cancelled = true;
                // The false releases a question already waiting; if none waits, the next ask
                // clears it but then finds cancelled set and answers no itself.
                answers.offer(false);
                callback.onCancel();
                break;
            case 10:
                callback.onConnectionTypeSelected(ConnectionType.valueOf(data.getString("connection_type")),
                        data.getBoolean("use_mosh", false));
                break;
        }
    }

    private void show(String action, String message) {
        shown = true;
        // NEW_TASK is needed because the context can be a service, not an activity; the receiver
        // goes along so the screen can reply.
        Intent intent = new Intent(context, SshUserInfoActivity.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("message", message)
                .putExtra("isTerminalSession", isTerminalSession)
                .putExtra("isShowLogs", isShowLogs)
                .putExtra("extra_host_id", connection)
                .putExtra("extra_session_id", sessionId)
                .putExtra("handler", receiver);
        context.startActivity(intent);
    }

    /** Asks on the screen and waits (on the connecting thread) for yes or no. */
    private boolean ask(String action, String message) {
        answers.clear();
        // Decided on the main thread, after the answers the screen has already sent: a cancel comes
        // as "no" then "cancel", and the question that follows the "no" must see the cancel.
        mainHandler.post(() -> {
            if (cancelled) {
                answers.offer(false);
            } else {
                show(action, message);
            }
        });
        try {
            // Blocks until the main thread offers an answer, so ask must not run on the main
            // thread itself, or it would never return.
            return answers.take();
        } catch (InterruptedException e) {
            // An interrupt keeps the thread's interrupt flag set and counts as no.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void notifyListener() {
        // Read once into a local so a notifyDisconnected in between cannot null it after the
        // check.
        ConnectListener listener = connectListener;
        if (listener != null) {
            listener.onConnected();
        }
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /** Shows the connection log on the screen while connecting. */
    public void enableLogging() {
        // Set before show so this intent and all later ones carry the flag.
        isShowLogs = true;
        show("show_connection_logs", null);
    }

    public void chooseConnectionType() {
        show("action_prompt_connection_type", null);
    }

    public void requestIdentity() {
        show("action_prompt_username", null);
    }

    public void showError(String message) {
        show("action_failed", message);
    }

    /**
     * The connection is up: with the screen shown, it shows success first and the connect listener
     * is told when it has closed; otherwise at once.
     */
    public void notifyConnected() {
        // Example: after a password prompt shown is still true, so success is shown and
        // onConnected waits for code 7; with no prompt ever shown it is called at once.
        if (shown) {
            connectedPending = true;
            show("action_success", null);
        } else {
            notifyListener();
        }
    }

    public void notifyDisconnected() {
        // With both cleared, a later code 7 from the success screen tells no one.
        connectedPending = false;
        connectListener = null;
    }

    @Override
    public String getPassphrase() {
        // Whatever code 4 last stored, null if none arrived.
        return passphrase;
    }

    @Override
    public String getPassword() {
        // Whatever code 3 last stored, null if none came; a screen that sends it before yes has it
        // set by the time promptPassword returns, as both arrive in order on the main thread.
        return password;
    }

    @Override
    public boolean promptPassword(String message) {
        return ask("action_prompt_password", message);
    }

    @Override
    public boolean promptPassphrase(String message) {
        return ask("action_prompt_passphrase", message);
    }

    @Override
    public boolean promptYesNo(String message) {
        return ask("action_prompt_yes_no", message);
    }

    @Override
    public void showMessage(String message) {
        // Only posts a log event on the main thread; no screen is opened and nothing waits.
        mainHandler.post(() -> EventBus.getInstance().post(new ConnectionLogsEvent(message)));
    }

    @Override
    public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt,
                                              boolean[] echo) {
        // Only the first prompt is shown, after the instruction: instruction "Verify" and prompts
        // ["Code:"] give "Verify\nCode:".
        String message = (instruction != null && !instruction.isEmpty() ? instruction + "\n" : "")
                + (prompt.length > 0 ? prompt[0] : "");
        if (!ask("action_prompt_keyboard_interactive", message)) {
            // On no, null is returned instead of any answers.
            return null;
        }
        String[] responses = new String[prompt.length];
        // Every prompt gets the same typed response from code 8.
        Arrays.fill(responses, response);
        return responses;
    }
}
