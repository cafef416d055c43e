/*
 * Carries out the file options for the two SftpBrowserFragment panels under one SftpFragment. A
 * send takes two steps. sendFiles stores the items in pending and asks the source client for their
 * size, and only the confirm button calls transfer. transfer then takes pending, clears it and
 * starts a download or upload, with a Monitor feeding the progress dialog. Rename, permissions and
 * the editor choice share one text prompt, and the editor choice is kept in shared preferences as
 * the last editor and the one before it. The dialog and pending fields carry state between these
 * steps and the callers that read or reset them.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.sftp.fragments.SftpBrowserFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.sftp.ui.SftpDialogHandlers;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The panels' file options: sending items to the other panel (asked with their size, copied with
 * a progress dialog that can cancel), renaming, permissions, a file's size, and editing a file in a
 * terminal tab with the editors last used.
 */
public class SftpOptionsHelper {
    /**
     * The progress dialog of the running transfer, or null; callers reach it through getDialog and
     * resetDialog.
     */
    private ProgressDialog dialog;
    /**
     * Holds the items set by sendFiles until the send is confirmed, and is null when nothing
     * waits; transfer and the Cancel button both clear it.
     */
    private List<TerminalTransport> pending;

    public Dialog getDialog() {
        return dialog;
    }

    public void resetDialog() {
        dialog = null;
    }

    /** Items that wait for the send to be confirmed. */
    public boolean hasPendingItems() {
        return pending != null;
    }

    public void clearPending() {
        pending = null;
    }

    /**
     * A client without a connection is never counted as this device.
     */
    private static boolean isLocal(AbstractSftpClient client) {
        return client.getConnection() != null && client.getConnection().getHostType() == HostType.local;
    }

    /**
     * Gives the confirm message its target name: the host name when there is no connection, else
     * the alias, or the host when the alias is empty.
     */
    private static String titleOf(AbstractSftpClient client) {
        if (client.getConnection() == null) {
            return client.getHostName();
        }
        String alias = client.getConnection().getAlias();
        return TextUtils.isEmpty(alias) ? client.getConnection().getHost() : alias;
    }

    /**
     * Expects the panel's parent to be an SftpFragment with panels at indexes 0 and 1; 1 - index
     * turns 0 into 1 and 1 into 0.
     */
    private static SftpBrowserFragment otherPanel(SftpBrowserFragment panel) {
        SftpFragment parent = (SftpFragment) panel.getParentFragment();
        return parent.getPanel(1 - parent.indexOf(panel));
    }

    /**
     * Copies the items of this panel's folder into the other panel's folder: a download when the
     * other panel shows this device, else an upload from this device.
     */
    public void sendFiles(SftpBrowserFragment from, List<TerminalTransport> items) {
        Context context = from.getActivity();
        SftpBrowserFragment to = otherPanel(from);
        AbstractSftpClient source = from.getSftpClient();
        AbstractSftpClient target = to.getSftpClient();
        // The other panel has no client yet, so there is nowhere to send to.
        if (target == null) {
            Toast.makeText(context, R.string.sftp_choose_other_panel, Toast.LENGTH_LONG).show();
            return;
        }
        // If the target is this device, the send is a download from the source; otherwise the
        // source must be this device for an upload. Two remote panels are refused.
        boolean download = isLocal(target);
        if (!download && !isLocal(source)) {
            Toast.makeText(context, R.string.sftp_send_between, Toast.LENGTH_LONG).show();
            return;
        }
        // Stores a copy of the items, and builds the confirm dialog in the size callback with the
        // item count, their total size and the target's title.
        pending = new ArrayList<>(items);
        source.calculateSize(from.getCurrentPath(), pending, size -> new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.sftp_send_question, items.size(),
                        Formatter.formatShortFileSize(context, size), titleOf(target)))
                .setPositiveButton(R.string.ok, (d, which) -> transfer(from, to, download))
                .setNegativeButton(R.string.cancel, (d, which) -> clearPending())
                .show());
    }

    private void transfer(SftpBrowserFragment from, SftpBrowserFragment to, boolean download) {
        // Takes pending and clears it first, so hasPendingItems is false while the copy runs.
        List<TerminalTransport> items = pending;
        clearPending();
        Monitor monitor = new Monitor();
        // Keeps the same dialog in the field for getDialog and in the monitor, which moves its
        // bar.
        dialog = monitor.progress = new ProgressDialog(from.getActivity());
        dialog.setTitle(R.string.sftp_transferring);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar counts percent, the unit Monitor.count posts.
        dialog.setMax(100);
        // Back and touches outside do not close it; only Cancel sets the monitor's flag, and the
        // copy sees it at its next count call.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, from.getString(R.string.cancel), (d, which) -> monitor.cancelled = true);
        dialog.show();
        // A download runs on the source client and an upload on the target client. Each gets the
        // source folder, the items, the target folder and the monitor.
        if (download) {
            from.getSftpClient().downloadFiles(from.getCurrentPath(), items, to.getCurrentPath(), monitor);
        } else {
            to.getSftpClient().uploadFiles(from.getCurrentPath(), items, to.getCurrentPath(), monitor);
        }
    }

    /** After a download: the other panel, which got the files, lists its folder again. */
    public void relistOtherPanel(SftpBrowserFragment panel) {
        SftpBrowserFragment other = otherPanel(panel);
        // Setting the hidden mode to its current value makes the panel list its folder again.
        other.setHiddenMode(other.getHiddenMode());
    }

    /** After an upload: this panel, which got the files, lists its folder again. */
    public void relistPanel(SftpBrowserFragment panel) {
        panel.setHiddenMode(panel.getHiddenMode());
    }

    /**
     * Shows a text field filled with text; on OK the entered text goes to onOk with its leading
     * and trailing spaces trimmed.
     */
    private void prompt(SftpBrowserFragment panel, int title, String text, Consumer<String> onOk) {
        LinearLayout content = (LinearLayout) LinearLayout.inflate(panel.getActivity(), R.layout.edit_text_dialog, null);
        EditText editText = content.findViewById(R.id.editTextDialog);
        editText.setText(text);
        new SftpDialogHandlers().showDialog(panel, title,
                (d, which) -> onOk.accept(editText.getText().toString().trim()), editText, content);
    }

    public void renameItem(SftpBrowserFragment panel, String name) {
        prompt(panel, R.string.sftp_rename, name, newName -> {
            // An empty name or the unchanged name does nothing.
            if (!TextUtils.isEmpty(newName) && !newName.equals(name)) {
                panel.getSftpClient().rename(name, newName);
            }
        });
    }

    /** Asks for the new mode in octal, the current one filled in. */
    public void changePermissions(SftpBrowserFragment panel, TerminalTransport entry) {
        // Fills the field in octal, e.g. mode 420 shows as 644. The answer is read back in base 8,
        // so 755 gives 493. Text that is not octal, such as 8 or 7a, only shows a hint.
        prompt(panel, R.string.sftp_permissions, Integer.toOctalString(entry.getPermissions()), mode -> {
            try {
                panel.getSftpClient().changePermissions(entry.getName(), Integer.parseInt(mode, 8));
            } catch (NumberFormatException e) {
                Toast.makeText(panel.getActivity(), R.string.sftp_permissions_hint, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Shows a file's size. */
    public void openFile(SftpBrowserFragment panel, TerminalTransport entry) {
        Context context = panel.getActivity();
        panel.getSftpClient().calculateSize(panel.getCurrentPath(), Collections.singletonList(entry),
                size -> new AlertDialog.Builder(context)
                        .setTitle(entry.getName())
                        .setMessage(context.getString(R.string.sftp_size, Formatter.formatShortFileSize(context, size)))
                        .setPositiveButton(R.string.ok, null)
                        .show());
    }

    /** Runs the editor on the file in a terminal tab, and remembers it as the last editor used. */
    public void editWithEditor(SftpBrowserFragment panel, String path, String editor) {
        // Keeps two keys, the last editor and the one before it. Picking a new editor shifts them,
        // e.g. last vi then nano gives lastButOne vi and lastEditor nano; picking the last editor
        // again writes nothing.
        SharedPreferences editors = panel.getActivity().getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE);
        String last = editors.getString("lastEditor", "");
        if (!editor.equals(last)) {
            editors.edit().putString("lastButOne", last).putString("lastEditor", editor).apply();
        }
        SftpFragment parent = (SftpFragment) panel.getParentFragment();
        // Builds a command that runs the editor on the path and then exits the shell, e.g. nano
        // /etc/hosts; exit, and opens it on the host of this panel's index.
        parent.openSftpInTab(editor + " " + path + "; exit", parent.indexOf(panel));
    }

    /** Asks which editor to run, the last one used filled in. */
    public void editInTerminal(SftpBrowserFragment panel, String path) {
        // Falls back to vi when no editor has been used yet.
        String last = panel.getActivity().getSharedPreferences("sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE)
                .getString("lastEditor", "vi");
        prompt(panel, R.string.sftp_editor, last, editor -> {
            // An empty answer runs nothing.
            if (!TextUtils.isEmpty(editor)) {
                editWithEditor(panel, path, editor);
            }
        });
    }

    /** Counts the bytes copied into the progress dialog; cancel stops after the current chunk. */
    private static final class Monitor implements SftpProgressListener {
        /**
         * Posts dialog updates to the main looper, so count may run on any thread.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        private ProgressDialog progress;
        /**
         * Is volatile because the Cancel button sets it on the main thread while count reads it,
         * possibly on another thread.
         */
        private volatile boolean cancelled;
        private long total;
        private long done;
        /**
         * Holds the last percent posted; it starts at -1 so the first count always posts.
         */
        private int shown = -1;

        @Override
        public void onTotalBytes(long total) {
            this.total = total;
        }

        @Override
        public void init(int op, String src, String dest, long max) {
        }

        @Override
        public boolean count(long count) {
            done += count;
            // Gives the percent of total done, e.g. 512 of 2048 bytes gives 25; a zero or unknown
            // total shows 100. Multiplying before dividing keeps integer division from rounding
            // each step down to 0.
            int percent = total > 0 ? (int) (done * 100 / total) : 100;
            // Posts only when the percent changes, so a copy in many small chunks does not flood
            // the main thread.
            if (percent != shown) {
                shown = percent;
                main.post(() -> progress.setProgress(percent));
            }
            // Returning false tells the copy to stop.
            return !cancelled;
        }

        @Override
        public void end() {
        }

        @Override
        public void onTransferEnd() {
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
