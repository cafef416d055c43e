/*
 * Shows one panel of a remote or local file browser and lets the user select, open, transfer and
 * edit entries through an AbstractSftpClient. onCreateView builds the list, swipe refresh and host
 * picker. setSftpClient then installs an SftpView callback and the header controller, so the view
 * must exist first. A tap on a folder stores pendingChildName and calls connect();
 * onCurrentDirectory either navigates into that child or relists, and onFilesListed feeds
 * updateItems. Long clicks open a support ActionMode, whose menu items hand work to the client,
 * SftpDialogHandlers or the SftpOptionsHelper set through setFileOptionsHelper.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;
import com.valmenex.terminal.transport.files.listing.ListingOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseContainerFragment;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.picker.HostPicker.HostPickerType;
import com.server.auditor.ssh.client.fragments.hosts.HostPickerCallback;
import com.server.auditor.ssh.client.fragments.hosts.ItemClickListener;
import com.server.auditor.ssh.client.fragments.picker.host.HostChooserDialog;
import com.server.auditor.ssh.client.fragments.picker.host.HostChooserDialog.HostChosenListener;
import com.server.auditor.ssh.client.fragments.picker.host.HostPickerHelper;
import com.server.auditor.ssh.client.fragments.picker.host.HostPickerOptions;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.sftp.AbstractSftpClient;
import com.server.auditor.ssh.client.sftp.SftpFileListener;
import com.server.auditor.ssh.client.sftp.SftpOptionsHelper;
import com.server.auditor.ssh.client.sftp.SftpView;
import com.server.auditor.ssh.client.sftp.adapters.SftpFilesAdapter;
import com.server.auditor.ssh.client.sftp.adapters.SftpHeaderController;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.aws.s3.S3Session;
import com.server.auditor.ssh.client.sftp.ui.LoadingFragment;
import com.server.auditor.ssh.client.sftp.ui.SftpDialogHandlers;
import com.server.auditor.ssh.client.sftp.ui.SftpDialogHandlers.ActionType;
import com.server.auditor.ssh.client.ssh.terminal.views.recycler.ListDividerDecoration;
import com.server.auditor.ssh.client.utils.SelectionModeUtils;

import logging.core.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SftpBrowserFragment extends BaseContainerFragment
        implements ActionMode.Callback, HostPickerCallback {

    /**
     * Request code used both to launch SftpHostPickerActivity and to recognise its answer in
     * onActivityResult.
     */
    private static final int PICK_HOST_REQUEST_CODE = 9583;
    /**
     * Only compared in onActivityResult, where a match sets needsRefresh.
     */
    private static final int PICK_FROM_FILES_REQUEST_CODE = 457;

    /**
     * Delay given to the adapter for selection toggles; ANIMATION_DELAY_SHORT (zero) is used for
     * plain taps that open or enter an entry.
     */
    private static final int ANIMATION_DELAY_LONG = 300;
    private static final int ANIMATION_DELAY_SHORT = 0;

    /**
     * Rows of the current folder. The list is passed to the adapter's constructor, and updateItems
     * refills it in place instead of replacing it; navigateUp reads its first row to find "..".
     */
    private List<TerminalTransport> items = new ArrayList<>();

    private ImageView actionMenuHeader;
    private RecyclerView recyclerView;

    /**
     * Empty until the client reports a folder in onCurrentDirectory. Full paths are built as
     * currentPath + separator + name, for example "/home/u" + "/" + "notes.txt".
     */
    String currentPath = "";
    /**
     * Name of the child to enter once the client reports its folder. onClick and navigateUp set
     * it, onCurrentDirectory consumes it, and a listing error clears it.
     */
    private String pendingChildName;

    /**
     * Set in onRootDirectory and passed to the header together with currentPath after each
     * successful listing.
     */
    private String homePath;

    /**
     * Passed to every refresh call. loadHiddenSettings overwrites this default in onCreateView.
     */
    private ListingOptions hiddenMode = ListingOptions.Abc_show;

    SftpFilesAdapter fileAdapter;

    /**
     * Overlay shown while a listing, delete or folder creation runs; onFilesListed or an error in
     * showError hides it.
     */
    final LoadingFragment loadingDialog = new LoadingFragment();
    /**
     * Snapshot of the items last sent, kept so that onUploadResult can send them again while the
     * options helper still reports pending items.
     */
    private final List<TerminalTransport> selectedItems = new ArrayList<>();
    /**
     * Separate overlay for connection progress, set up in showConnectionProgress and hidden in
     * dismissConnectionProgress.
     */
    private final LoadingFragment connectionDialog = new LoadingFragment();
    final SftpDialogHandlers dialogHelper = new SftpDialogHandlers();

    AbstractSftpClient sftpClient;
    private SftpHeaderController actionMenuAdapter;
    ActionMode actionMode;
    private SftpOptionsHelper fileOptionsHelper;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from the moment onItemLongClick starts an action mode until its first toggle ends, so a
     * zero selection count then does not finish the mode that is just opening.
     */
    private boolean actionModeStarting;

    private boolean needsRefresh = false;
    /**
     * Passed to the host picker and required for the script and put-path menu items.
     */
    private boolean inTerminal;

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; while true, a tap toggles
     * selection instead of opening the entry.
     */
    private boolean inActionMode;
    /**
     * Set when onDirectoryChanged reports a change; cleared by a non-empty listing in updateItems
     * or by a listing error.
     */
    private boolean refreshPending;
    private HostPickerHelper hostPickerHelper;
    private HostChosenListener hostChosenListener;

    /**
     * Listener for the storage-class dialog. The positive button relists with the current hidden
     * mode and shows the swipe spinner, which onFilesListed stops. The negative button does
     * nothing.
     */
    private void handleRefreshDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                sftpClient.refresh(hiddenMode);
                swipeRefreshLayout.setRefreshing(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    public void setHostChosenListener(HostChosenListener hostChosenListener) {
        this.hostChosenListener = hostChosenListener;
    }

    /**
     * Makes a path usable as shell text. Letters, digits and the characters in "/._-,:@+%=" pass
     * through, CR and LF are wrapped in single quotes, and everything else gets a backslash. For
     * example, "/tmp/my file(1)" becomes "/tmp/my\ file\(1\)". isLetterOrDigit also accepts
     * non-ASCII letters, which pass through unchanged.
     */
    private String escapeSpaces(String string) {
        StringBuilder escaped = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '\n' || c == '\r') {
                escaped.append('\'').append(c).append('\'');
            } else if (Character.isLetterOrDigit(c) || "/._-,:@+%=".indexOf(c) >= 0) {
                escaped.append(c);
            } else {
                escaped.append('\\').append(c);
            }
        }
        return escaped.toString();
    }

    // Stretches the action mode bar to the toolbar's width via the private context view
    private void styleActionModeView(ActionMode actionMode) throws Exception {
        // The mode must be a StandaloneActionMode, or the cast throws. That exception, and any
        // from the reflective lookup of the private mContextView field, is caught and printed in
        // onCreateActionMode, which still creates the mode.
        StandaloneActionMode standaloneActionMode = (StandaloneActionMode) actionMode;
        Field contextViewField = StandaloneActionMode.class
                .getDeclaredField("mContextView");
        contextViewField.setAccessible(true);
        View contextView = (View) contextViewField
                .get(standaloneActionMode);
        FrameLayout.LayoutParams actionBarLayout = (FrameLayout.LayoutParams) contextView.getLayoutParams();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The width comes from the activity's R.id.toolbar at the moment the mode is created, and
        // the bar is anchored to the top right.
        actionBarLayout.width = toolbar.getWidth();
        actionBarLayout.gravity = Gravity.RIGHT | Gravity.TOP;
        contextView.setLayoutParams(actionBarLayout);
    }

    private void setupRecyclerView(View v) {
        // The fragment itself is the adapter's click callback, receiving onClick, onItemLongClick
        // and onCheckClick.
        fileAdapter = new SftpFilesAdapter(getActivity(), items, this);
        recyclerView = (RecyclerView) v.findViewById(R.id.sftp_recyclerView);
        recyclerView.setAdapter(fileAdapter);
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Button handler for the script dialog. Cancel hides the keyboard before dismissing. OK sends
     * the text as it stands in the box: the prefilled path is already escaped, but anything the
     * user types is sent without further escaping.
     */
    private void handleEditDialogClick(final EditText editTextDialog, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                ((InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(
                                editTextDialog.getWindowToken(), 0);
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                putPathToTerminal(editTextDialog.getText().toString());
                dialog.cancel();
                break;
        }
    }

    private void changeStorageClass(TerminalTransport item, StorageClass storageClass) {
        // The dialog opens with the class fetched for the item, and its buttons go to
        // handleRefreshDialogClick, so confirming relists the folder.
        dialogHelper.showStorageClassDialog(this,
                (dialog, which) -> handleRefreshDialogClick(dialog, which), null, item, storageClass);
    }

    /**
     * selectedItems holds adapter positions, each cast to Integer and mapped to an item when the
     * dialog answers, not when it opened. Nothing is deleted if the fragment is detached;
     * otherwise the loading overlay appears first and the outcome arrives in onDeleteResult.
     */
    private void handleDeleteConfirmed(List selectedItems, DialogInterface dialogInterface, int i) {
        if (!isAdded()) return;
        loadingDialog.show(getChildFragmentManager());

        final List<TerminalTransport> selected = new ArrayList<>();
        for (Object selectedItem : selectedItems) {
            selected.add(fileAdapter.getItem((Integer) selectedItem));
        }
        sftpClient.deleteFiles(selected);
    }


    /**
     * Only the first row can be the parent entry. A row named ".." at position 3 returns false.
     */
    private boolean isParentDirItem(int position) {
        return position == 0 && (fileAdapter.getItem(position).getName().equals("..")) ? true : false;
    }

    /**
     * Index 0 is the most recent editor and index 1 the one before it. A missing entry yields "",
     * which hides the matching menu item in onPrepareActionMode.
     */
    private String[] getLastEditors(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "sharedPreferenceSftpEditorsRate", Context.MODE_PRIVATE);

        return new String[]{
                prefs.getString("lastEditor", ""),
                prefs.getString("lastButOne", "")};
    }

    private void setupSwipeRefresh(View v) {
        swipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayoutSftp);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Only the recycler view starts the pull gesture. A pull relists through refreshSftp, and
        // onFilesListed stops the spinner.
        swipeRefreshLayout.setSwipeableChildren(R.id.sftp_recyclerView);
        swipeRefreshLayout.setOnRefreshListener(() -> refreshSftp());
    }

    private void putPathToTerminal(String path) {
        // When the client refuses the command, the failure is only logged and the user sees
        // nothing.
        if (!sftpClient.sendCommand(path)) {
            Logger.e("Can't put string path");
        }
    }

    private void openHostPicker(View v) {
        final Intent intent = new Intent(getActivity(), SftpHostPickerActivity.class);
        // The picker's answer comes back in onActivityResult under PICK_HOST_REQUEST_CODE.
        intent.putExtra("is_in_terminal", inTerminal);
        startActivityForResult(intent, PICK_HOST_REQUEST_CODE);
    }

    private void showScriptDialog(String path) {
        LinearLayout contentView = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.edit_text_dialog, null);
        final EditText editTextDialog = (EditText) contentView.findViewById(R.id.editTextDialog);
        // The box is prefilled with the escaped path the caller built, and the user may edit it
        // before OK.
        editTextDialog.setText(path);

        dialogHelper.showDialog(this, R.string.script,
                (dialog, id) -> handleEditDialogClick(editTextDialog, dialog, id), editTextDialog, contentView);
    }

    private void loadHiddenSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing preference counts as true, which selects Abc_show.
        hiddenMode = sharedPreferences.getBoolean("show_hidden_settings", true) ?
                ListingOptions.Abc_show : ListingOptions.Abc_hide;
    }

    /**
     * Callbacks the header controller invokes for its own menu actions. Paths built here use the
     * currentPath field at call time, except folder creation, which uses the folder the header
     * passes in.
     */
    private SftpFileListener createFileListener() {
        return new SftpFileListener() {
            @Override
            public void onHiddenModeChanged(ListingOptions mode) {
                // Selection is cleared and the action mode ended before relisting, because the
                // rows are about to change.
                fileAdapter.clearSelections();
                if (actionMode != null ) {
                    actionMode.finish();
                }
                setHiddenMode(mode);
            }

            @Override
            public void onCopyName(TerminalTransport item) {
                ((ClipboardManager) getActivity().getSystemService(
                        Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(
                        "Copied Text", item.getName()));
                Toast.makeText(getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPutPath(String name) {
                String fullPath = escapeSpaces(currentPath.concat(File.separator).concat(name));
                putPathToTerminal(fullPath);
            }

            // The parameter currentPath shadows the field. An empty box falls back to the default
            // folder name resource. The request is sent before the overlay is checked, so a
            // detached fragment still creates the folder but shows no overlay; the result reaches
            // onFolderCreated.
            final void createFolder(EditText editTextDialog, String currentPath) {
                final String defaultFolderName = getString(R.string.sftp_default_folder_name);

                final String newFolderName = !TextUtils.isEmpty(editTextDialog.getText().toString())
                        ? editTextDialog.getText().toString() : defaultFolderName;
                sftpClient.createFolder(currentPath.concat(File.separator).concat(newFolderName));

                if(!isAdded()) return;
                loadingDialog.show(getChildFragmentManager());
            }

            private void setOkListener(AlertDialog dialog, EditText editTextDialog, String currentPath) {
                // AlertDialog.getButton returns the button only after the dialog is shown, which
                // is why this runs from the show listener. Replacing the click listener makes
                // dismissal happen after createFolder.
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createFolder(editTextDialog, currentPath);
                        dialog.dismiss();
                    }
                });

            }

            private void setOkListenerOnShow(AlertDialog dialog, EditText editTextDialog, String currentPath, DialogInterface di) {
                // The DialogInterface argument is not used; the call only forwards to
                // setOkListener.
                setOkListener(dialog, editTextDialog, currentPath);
            }

            @Override
            public void onRunScript(String name) {
                String fullPath = escapeSpaces(currentPath.concat(File.separator).concat(name));
                showScriptDialog(fullPath);
            }

            @Override
            public void onNewFolder(String currentFolder) {
                LinearLayout contentView = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.edit_text_dialog, null);
                final EditText editText = (EditText) contentView.findViewById(R.id.editTextDialog);
                editText.setHint(R.string.folder_name_hint);

                // The show listener attaches the OK handler once the dialog's buttons exist.
                final AlertDialog dialog = dialogHelper.createDialog(getActivity(), contentView);
                dialog.setOnShowListener(di -> setOkListenerOnShow(dialog, editText, currentFolder, di));
                dialog.show();
            }
        };
    }

    private void refreshSftp() {
        // Does nothing before a client is attached, so an early pull gesture is ignored.
        if (sftpClient != null && hiddenMode != null) {
            sftpClient.refresh(hiddenMode);
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setHiddenMode(ListingOptions mode) {
        hiddenMode = mode;
        // With no client yet, the mode is only stored and applies to the first listing.
        if (sftpClient != null) {
            sftpClient.refresh(hiddenMode);
        }
    }

    public void setSftpClient(final AbstractSftpClient client) {
        this.sftpClient = client;
        this.sftpClient.setCallback(new SftpView() {

            @Override
            public void onError(int code) {
                // The parent fragment must be an SftpFragment, or the cast throws. It is told
                // about the connection so it can react to the error.
                final SftpFragment fragment = (SftpFragment) getParentFragment();
                fragment.onConnectionChanged(SftpBrowserFragment.this, SftpBrowserFragment.this.sftpClient.getConnection());
            }

            @Override
            public void onCurrentDirectory(String currentPath) {
                // A null path keeps the previous currentPath. With a pending child, the client
                // navigates to it, for example "/var" + "/" + "log" giving "/var/log". The name is
                // cleared only after that call. Otherwise the folder is relisted under the loading
                // overlay.
                if (!isAdded()) return;

                if (currentPath != null) {
                    SftpBrowserFragment.this.currentPath = currentPath;
                    actionMenuAdapter.setCurrentPath(currentPath);
                }
                if (pendingChildName != null) {
                    sftpClient.navigateTo(SftpBrowserFragment.this.currentPath
                            .concat(File.separator)
                            .concat(pendingChildName));
                    pendingChildName = null;
                } else {
                    sftpClient.refresh(hiddenMode);
                    loadingDialog.show(getChildFragmentManager());
                }
            }

            @Override
            public void onDeleteResult(String error, String path, View.OnClickListener actionListener) {
                // This branch depends on the path, not the error. A non-empty path opens the
                // action dialog, and an empty one goes to showError with that empty value.
                if (!TextUtils.isEmpty(path)) {
                    dialogHelper.showActionDialog(getActivity(), actionListener, path, error,
                            ActionType.remove);
                } else {
                    showError(path);
                }
            }

            @Override
            public void onFilesListed(List<TerminalTransport> items, String error) {
                // On error the rows are left as they were. The pending child is dropped, connect()
                // is called again and refreshPending is reset, even when the fragment is detached.
                if (!TextUtils.isEmpty(error)) {
                    if (isAdded()) Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    pendingChildName = null;
                    sftpClient.connect();
                    refreshPending = false;
                    return;
                }

                if (!isAdded()) return;

                updateItems(items);

                // The header button is shown again only when the overlay was actually visible.
                if (loadingDialog.isVisible()) {
                    loadingDialog.hide(getChildFragmentManager());
                    actionMenuHeader.setVisibility(View.VISIBLE);
                }

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                actionMenuAdapter.setDirectories(currentPath, homePath);
            }

            @Override
            public void onDirectoryChanged(boolean changed) {
                // Only a change reloads. refreshPending then stays true until
                // updateItems receives a non-empty listing or an error arrives.
                if (changed) {
                    sftpClient.connect();
                    refreshPending = true;
                }
            }

            @Override
            public void onRootDirectory(String path) {
                homePath = path;
                // The path is reset before reloading so the listing starts from a freshly resolved
                // path, and the new home path reaches the header in onFilesListed.
                sftpClient.resolveCurrentPath();
                sftpClient.connect();
            }

            @Override
            public void onDownloadResult(String error, String path, View.OnClickListener actionListener) {
                // A non-empty error means an item failed and the user chooses through a dialog.
                // Otherwise, the open options dialog, the selection snapshot and the pending items
                // are reset before the other panel lists its folder again.
                if (!TextUtils.isEmpty(error)) {
                    dialogHelper.showActionDialog(getActivity(), actionListener, path, error,
                            ActionType.transfer);
                } else {
                    // The options dialog is dismissed only if one exists, and then its reference
                    // is reset so it is not reused.
                    if (fileOptionsHelper.getDialog() != null) {
                        fileOptionsHelper.getDialog().dismiss();
                        fileOptionsHelper.resetDialog();
                    }
                    selectedItems.clear();
                    fileOptionsHelper.clearPending();
                    fileOptionsHelper.relistOtherPanel(SftpBrowserFragment.this);
                }
            }

            @Override
            public void onUploadResult(String error, String path, View.OnClickListener actionListener) {
                // Unlike onDownloadResult, this branch tests the path, not the error. On success,
                // a still-open options dialog is closed. While the options helper has pending
                // items, the selectedItems snapshot is sent again and kept. Otherwise the snapshot
                // is cleared. Both cases relist this panel, not the other one.
                if (!TextUtils.isEmpty(path)) {
                    dialogHelper.showActionDialog(getActivity(), actionListener, path, error,
                            ActionType.transfer);
                } else {
                    if (fileOptionsHelper.getDialog() != null && fileOptionsHelper.getDialog().isShowing()) {
                        fileOptionsHelper.getDialog().dismiss();
                        fileOptionsHelper.resetDialog();
                    }
                    if (fileOptionsHelper.hasPendingItems()) {
                        fileOptionsHelper.sendFiles(SftpBrowserFragment.this, selectedItems);
                    } else {
                        selectedItems.clear();
                    }

                    fileOptionsHelper.relistPanel(SftpBrowserFragment.this);
                }
            }

            @Override
            public void onFolderCreated(String errorMessage) {
                showError(errorMessage);
            }

            @Override
            public void onRenamed(String errorMessage) {
                showError(errorMessage);
            }

            @Override
            public void onPermissionsChanged(String errorMessage) {
                showError(errorMessage);
            }

            @Override
            public void onDisconnected(String path) {
                // The reported path is ignored; the list is emptied.
                updateItems(null);
            }

            private void showError(final String errorMessage) {
                // An empty message means success and triggers a refresh. A non-empty one is shown
                // as a toast and hides the loading dialog. onDeleteResult also sends empty
                // messages here, so those end in a refresh too.
                if (!TextUtils.isEmpty(errorMessage)) {
                    if (isAdded()) Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    if (loadingDialog.isVisible() && isAdded()) {
                        loadingDialog.hide(getChildFragmentManager());
                        actionMenuHeader.setVisibility(View.VISIBLE);
                    }
                } else {
                    sftpClient.refresh(hiddenMode);
                }
            }
        });

        // The header is built only once. If the view does not exist yet, the method returns here
        // before resolveCurrentPath, so no listing starts and the overlay stays hidden. Later
        // clients are only rebound to the existing header through setSftpSession.
        if (actionMenuAdapter == null) {
            if (getView() == null) return;

            actionMenuHeader = (ImageView) getView().findViewById(R.id.buttonActionMenuHeader);

            SftpHeaderController headerController;

            headerController = new SftpHeaderController(getActivity(),
                    (ViewGroup) actionMenuHeader.getParent().getParent(), hostPickerHelper, createFileListener(), this.sftpClient);

            actionMenuAdapter = headerController;
            actionMenuAdapter.setAdapter(fileAdapter);
        } else {
            actionMenuAdapter.setSftpSession(this.sftpClient);
        }

        // Resolving the path caches it; the first listing follows when the client reports its home
        // or current folder (onCurrentDirectory). The connection dialog is hidden before the
        // loading dialog is shown.
        this.sftpClient.resolveCurrentPath();
        dismissConnectionProgress();
        if(!isAdded()) return;
        loadingDialog.show(getChildFragmentManager());
    }

    public void setFileOptionsHelper(SftpOptionsHelper fileOptionsHelper) {
        this.fileOptionsHelper = fileOptionsHelper;
    }

    public void showConnectionProgress(URI address, long id, LoadingFragment.CancelListener cancelCallback, boolean cancelable) {
        dismissConnectionProgress();

        Bundle args = new Bundle();
        args.putBoolean("Cancelable", cancelable);
        if (address != null) {
            args.putString("Uri", address.getAuthority());
        }
        args.putLong("ConnectionId", id);

        connectionDialog.setArguments(args);
        if( actionMenuAdapter != null){
            // The header path is blanked while connecting, so it does not show the previous
            // folder.
            actionMenuAdapter.setCurrentPath("");
        }
        if (!isAdded()) return;
        // The cancel listener is attached after show() and is never attached while the fragment is
        // detached.
        connectionDialog.show(getChildFragmentManager());
        connectionDialog.setCancelListener(cancelCallback);
    }

    public void updateItems(Collection<TerminalTransport> fileList) {
        // Clearing first means a null collection leaves an empty list, which is how onDisconnected
        // empties the panel.
        items.clear();

        if (fileList != null) {
            items.addAll(fileList);
        }

        if (fileAdapter != null) {
            // Stale selections are dropped before the redraw. If none survive while an action mode
            // is open, clearSelection ends that mode.
            fileAdapter.removeStaleSelections();
            recyclerView.scrollToPosition(0);
            fileAdapter.setHighlightFirst(true);
            fileAdapter.notifyDataSetChanged();

            if (fileAdapter.getSelectedItemCount() == 0 && inActionMode) {
                clearSelection();
            }
        }

        // An empty listing leaves refreshPending set.
        if (!items.isEmpty() && refreshPending) {
            refreshPending = false;
        }
    }

    public void setInTerminal(boolean terminal) {
        inTerminal = terminal;
    }

    @Override
    public boolean onItemLongClick(int currentPosition, ItemClickListener listener) {
        // The parent entry cannot be selected and returns false. On a first long click the mode
        // starts, the item is selected, giving a count of 1, and the mode is invalidated. A second
        // long click on the same item deselects it, the count drops to 0 and the mode finishes.
        if (!isParentDirItem(currentPosition)) {
            fileAdapter.setAnimationDelay(ANIMATION_DELAY_LONG);
            if (!inActionMode) {
                actionModeStarting = true;
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(SftpBrowserFragment.this);
            }

            fileAdapter.toggleSelection(currentPosition);
            listener.onCheck(fileAdapter.isSelected(currentPosition), ANIMATION_DELAY_LONG);
            if (fileAdapter.getSelectedItemCount() == 0 && !actionModeStarting) {
                actionMode.finish();
            } else {
                actionMode.invalidate();
                actionModeStarting = false;
            }
            actionMenuAdapter.showSwitchHeader();
            return true;
        }
        return false;
    }

    public AbstractSftpClient getSftpClient() {
        // The read is synchronized on the fragment; setSftpClient writes the field without that
        // lock.
        synchronized (this) {
            return sftpClient;
        }
    }

    @Override
    public boolean onCheckClick(int currentPosition, ItemClickListener listener) {
        // A check-mark tap behaves like a long click, including starting the action mode.
        return onItemLongClick(currentPosition, listener);
    }

    public LoadingFragment getLoadingDialogManager() {
        return loadingDialog;
    }

    public void dismissConnectionProgress() {
        // Also before the overlay has a view: the first local connect ends that early.
        if (isAdded()) {
            connectionDialog.hide(getChildFragmentManager());
        }
    }

    /**
     * Finishing the mode runs onDestroyActionMode, which also clears selections. The explicit
     * clear covers the case where no mode was open.
     */
    public void clearSelection() {
        if (actionMode != null) {
            actionMode.finish();
        }

        if (fileAdapter != null && fileAdapter.getSelectedItemCount() > 0) {
            fileAdapter.clearSelections();
        }

        if (actionMenuAdapter != null) {
            actionMenuAdapter.showSwitchHeader();
        }
    }

    public ListingOptions getHiddenMode() {
        return hiddenMode;
    }

    public SftpHeaderController getActionMenuAdapter() {
        return actionMenuAdapter;
    }

    public boolean canShowHostPicker() {
        // Calling navigateUpTablet here has a side effect. On a non-tablet whose first row is a
        // ".." directory, it moves up one folder and returns true, so this check returns false. On
        // tablets it never navigates.
        return hostPickerHelper != null && !hostPickerHelper.isOpen() && !navigateUpTablet();
    }

    public boolean canShowHostPickerTablet() {
        // Uses navigateUp on every device, so whenever a parent entry exists this moves up and
        // reports false.
        return hostPickerHelper != null && !hostPickerHelper.isOpen() && !navigateUp();
    }

    public void hideHostPicker() {
        if (hostPickerHelper != null && hostPickerHelper.isOpen()) {
            hostPickerHelper.hide();
        }
    }

    protected boolean navigateUpTablet() {
        // Same as navigateUp, but only runs when the R.bool.isTablet resource is false.
        if (!getResources().getBoolean(R.bool.isTablet) && fileAdapter != null && items.size() > 0) {
            TerminalTransport preview = items.get(0);
            if (preview != null && preview.getName().equals("..") && (preview.isDirectory() || preview.isSymlink())) {
                pendingChildName = preview.getName();

                sftpClient.connect();
                actionMenuAdapter.showSwitchHeader();
                clearSelection();
                fileAdapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    protected boolean navigateUp() {
        if (fileAdapter != null && items.size() > 0) {
            TerminalTransport preview = items.get(0);
            if (preview != null && preview.getName().equals("..") && (preview.isDirectory() || preview.isSymlink())) {
                // Going up reuses the child-navigation path with the name "..", so
                // onCurrentDirectory requests the resolved path plus separator plus "..". The
                // name is stored before connect() is called.
                pendingChildName = preview.getName();

                sftpClient.connect();
                actionMenuAdapter.showSwitchHeader();
                clearSelection();
                fileAdapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Single-item actions use the first selected position. Delete and send use all positions.
        // With nothing selected, no action runs and the mode simply finishes.
        List<Integer> selected = fileAdapter.getSelectedPositions();
        if (selected.size() > 0) {
            TerminalTransport currentTransport;
            currentTransport = fileAdapter.getItem(selected.get(0));

            String[] editors = getLastEditors(getActivity());

            switch (item.getItemId()) {
                case R.id.change_storage_class:
                    if (currentTransport != null)
                        getSftpClient().fetchStorageClass(currentTransport.getName(), (storageClass) -> {
                            changeStorageClass(currentTransport, storageClass);
                        });
                    break;
                case R.id.copy_path:
                    ((ClipboardManager) getActivity().getSystemService(
                            Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(
                            "Copied Text", currentPath + File.separator + currentTransport.getName()));
                    Toast.makeText(getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.delete:
                    // The positions are handed over as they are now and turned into items only
                    // when the dialog answers.
                    dialogHelper.showDialog(this, R.string.sftp_delete_dialog_message,
                            (dialog, which) -> handleDeleteConfirmed(selected, dialog, which), null, null);
                    break;
                case R.id.edit_with_1st_editor: {
                    String fileName = currentTransport.getName();
                    String path = escapeSpaces(currentPath.concat(File.separator).concat(fileName));
                    // The editor names are the same ones onPrepareActionMode used for the item
                    // titles, so the item shown matches the editor used.
                    String editor = editors[0];

                    fileOptionsHelper.editWithEditor(this, path, editor);
                    break;
                }
                case R.id.edit_with_2nd_editor: {
                    String fileName = currentTransport.getName();
                    String path = escapeSpaces(currentPath.concat(File.separator).concat(fileName));
                    String editor = editors[1];

                    fileOptionsHelper.editWithEditor(this, path, editor);
                    break;
                }
                case R.id.edit_in_terminal: {
                    String fileName = currentTransport.getName();
                    String path = escapeSpaces(currentPath.concat(File.separator).concat(fileName));

                    fileOptionsHelper.editInTerminal(this, path);
                    break;
                }
                case R.id.permission:
                    // With more than one item selected this returns true without finishing the
                    // mode, so the selection stays.
                    if (selected.size() != 1) {
                        return true;
                    }
                    if (currentTransport != null) {
                        fileOptionsHelper.changePermissions(this, currentTransport);
                    }
                    break;
                case R.id.put_path: {
                    String path = currentTransport.getName();
                    putPathToTerminal(escapeSpaces(currentPath.concat(File.separator).concat(path)));
                    break;
                }
                case R.id.rename:
                    final String currentName = currentTransport.getName();
                    fileOptionsHelper.renameItem(this, currentName);
                    break;
                case R.id.script_path: {
                    String path = currentTransport.getName();
                    showScriptDialog(escapeSpaces(currentPath.concat(File.separator).concat(path)));
                    break;
                }
                case R.id.send:
                    List<TerminalTransport> items2Send = new ArrayList<>();
                    for (Integer integer : selected) {
                        items2Send.add(fileAdapter.getItem(integer));
                    }
                    // The snapshot kept in selectedItems lets onUploadResult resend pending
                    // items.
                    selectedItems.clear();
                    selectedItems.addAll(items2Send);
                    fileOptionsHelper.sendFiles(this, items2Send);
                    break;
                // An unknown item returns false without finishing the mode.
                default:
                    return false;
            }
        }
        mode.finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FROM_FILES_REQUEST_CODE) {
            // The flag is only cleared again in onResume.
            needsRefresh = true;
        } else if (requestCode == PICK_HOST_REQUEST_CODE) {
            // A "host" extra takes precedence over "bucket", which goes to the listener's bucket
            // side. A result with neither is ignored.
            if (data != null && data.hasExtra("host")) {
                hostChosenListener.onHostChosen((Host) data.getParcelableExtra("host"));
            } else if (data != null && data.hasExtra("bucket")) {
                ((HostChooserDialog.OnBucketChosenListener) hostChosenListener)
                        .onBucketChosen((HostBucketWrapper) data.getParcelableExtra("bucket"));
            }
        }
    }

    @Override
    public void onClick(int currentPosition, ItemClickListener listener) {
        // In action mode a tap toggles the row, ending the mode when the count reaches zero. A tap
        // on ".." only rebinds that row.
        if (inActionMode) {
            actionModeStarting = false;
            if (!isParentDirItem(currentPosition)) {
                fileAdapter.toggleSelection(currentPosition);
                listener.onCheck(fileAdapter.isSelected(currentPosition), ANIMATION_DELAY_LONG);
                if (fileAdapter.getSelectedItemCount() == 0) {
                    actionMode.finish();
                } else {
                    actionMode.invalidate();
                }
            } else {
                fileAdapter.notifyItemChanged(currentPosition);
            }
        } else {
            fileAdapter.setAnimationDelay(ANIMATION_DELAY_SHORT);
            TerminalTransport transport = fileAdapter.getItem(currentPosition);
            // Directories and symlinks are entered through pendingChildName, which
            // onCurrentDirectory consumes.
            if (transport.isDirectory() || transport.isSymlink()) {
                pendingChildName = transport.getName();
                sftpClient.connect();
            } else {
                // Files open through the options helper. Either way the header resets and any
                // selection is dropped.
                fileOptionsHelper.openFile(this, transport);
            }
            actionMenuAdapter.showSwitchHeader();
            fileAdapter.clearSelections();
            fileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // inActionMode is set before anything else so that taps during the mode toggle selection.
        inActionMode = true;
        mode.getMenuInflater().inflate(R.menu.sftp_contextual_menu, menu);
        SelectionModeUtils.apply(getActivity(), SelectionModeUtils.Mode.Selection);
        // The tab bar gets a transition background that fades in over 200 ms; onDestroyActionMode
        // reverses it over 100 ms. The cast requires that drawable resource to be a
        // TransitionDrawable.
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).startTransition(200);
        try {
            styleActionModeView(mode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.sftp_file_system_fragment, container, false);

        HostPickerType hostPickerType = HostPickerType.SFTP;

        // The listener is captured when the helper is built, so setHostChosenListener must run
        // before onCreateView for the picker to use it. onActivityResult reads the field directly.
        hostPickerHelper = new HostPickerHelper(getActivity(), getActivity().getSupportFragmentManager(), R.id.content_frame, hostPickerType, hostChosenListener);
        hostPickerHelper.setRootView((ViewGroup) v.findViewById(R.id.host_picker_root));
        hostPickerHelper.setOptions(new HostPickerOptions());
        v.findViewById(R.id.host_picker_root).setOnClickListener((view) -> openHostPicker(view));

        // The adapter and header button views created here must exist before setSftpClient can
        // build the header.
        setupRecyclerView(v);
        setupSwipeRefresh(v);

        // Loads the stored hidden mode, overwriting the field's default before any listing runs.
        loadHiddenSettings();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fileAdapter != null) {
            // Unregisters the adapter's listener once the fragment is destroyed.
            fileAdapter.unregisterListener();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        inActionMode = false;
        // Clears any remaining selections and redraws, then restores the normal selection styling.
        if (fileAdapter.getSelectedItemCount() > 0) {
            fileAdapter.clearSelections();
            fileAdapter.notifyDataSetChanged();
        }
        SelectionModeUtils.reset(getActivity());
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).reverseTransition(100);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int selectedCount = fileAdapter.getSelectedItemCount();
        List<Integer> selected = fileAdapter.getSelectedPositions();
        // Anything other than exactly one selection counts as a directory, which hides the edit
        // items. With two files selected, isDir is true and no edit item appears.
        boolean isDir = selected.size() == 1 ? fileAdapter.getItem(selected.get(0)).isDirectory() : true;

        String[] editors = getLastEditors(getActivity());
        String firstEditor = editors[0];
        String secondEditor = editors[1];

        // The mode title is the selection count, for example "3".
        mode.setTitle(Integer.toString(selectedCount));

        // A null connection is treated like a local host.
        boolean isLocalDir = sftpClient.getConnection() == null || sftpClient.getConnection().getHostType() == HostType.local;

        // Session id 0 (a bucket) hides permissions; any other id shows them. Rename is shown
        // for every session. Each applies only to a single selection.
        if (sftpClient.getSessionId() == 0) {
            menu.findItem(R.id.permission).setVisible(false);
            menu.findItem(R.id.rename).setVisible(selectedCount == 1);
        } else {
            menu.findItem(R.id.permission).setVisible(selectedCount == 1);
            menu.findItem(R.id.rename).setVisible(selectedCount == 1);
        }

        // Storage class is offered only for an S3Session with exactly one item selected.
        if (sftpClient instanceof S3Session) {
            menu.findItem(R.id.change_storage_class).setVisible(selectedCount == 1);
        } else {
            menu.findItem(R.id.change_storage_class).setVisible(false);
        }

        MenuItem firstMenuItem = menu.findItem(R.id.edit_with_1st_editor);
        MenuItem secondMenuItem = menu.findItem(R.id.edit_with_2nd_editor);

        // Titles are rebuilt on every prepare, so they follow the most recent editor preferences.
        firstMenuItem.setTitle("Edit with " + firstEditor);
        secondMenuItem.setTitle("Edit with " + secondEditor);

        menu.findItem(R.id.copy_path).setVisible(selectedCount == 1);
        // This device's files, and a bucket's (no connection, no terminal), never show edit items.
        menu.findItem(R.id.edit_in_terminal).setVisible(!isDir && !isLocalDir);
        firstMenuItem.setVisible(!isDir && !isLocalDir && !TextUtils.isEmpty(firstEditor));
        secondMenuItem.setVisible(!isDir && !isLocalDir && !TextUtils.isEmpty(secondEditor));

        // Terminal path items need a single selection and a panel opened from a terminal.
        menu.findItem(R.id.script_path).setVisible(selectedCount == 1 && inTerminal);
        menu.findItem(R.id.put_path).setVisible(selectedCount == 1 && inTerminal);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only resets the flag that a file-pick result set.
        if (needsRefresh) {
            needsRefresh = false;
        }
    }

    @Override
    public void onStop() {
        // Any action mode is ended and the selection dropped before the fragment stops.
        clearSelection();
        super.onStop();
    }

}
