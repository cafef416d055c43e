/*
 * Drives importing SSH keys from external storage through a chain of dialogs. showImportWayDialog
 * checks that storage is mounted and offers two ways, picking a file in SshKeyChooserActivity or
 * searching storage; the highlighted index is kept in importMode and acted on only when OK is
 * pressed. The search way calls the listener set by setSearchListener, which is expected to reach
 * searchSdCard. That shows a progress dialog, runs SdCardKeySearcher, then shows a multi-choice
 * list of found files. One chosen file goes to SshKeyManagerChangeActivity for review, while
 * several are saved directly, followed by a refresh broadcast and a full sync.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KeyImportHelper {
    /**
     * May be null; onImportWayChosen then starts the chooser from the context, which must be an
     * Activity in that case.
     */
    private final Fragment fragment;
    private Context context;

    /**
     * Index of the selected import way: 0 opens the file chooser, 1 starts a storage search,
     * matching the item order in showImportWayDialog. It survives between dialog openings, so the
     * last choice is preselected next time.
     */
    private int importMode = 0;

    public KeyImportHelper(Context context, Fragment fragment) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
        this.fragment = fragment;
    }

    public static void searchSdCard(final Fragment fragment) {
        final ProgressDialogWrapper progressDialog = new ProgressDialogWrapper(fragment.getString(R.string.searching_progress_dialog_message));
        progressDialog.show(fragment.getContext());
        // A fragment destroyed before the search ends (e.g. on rotation) dismisses the dialog.
        fragment.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            void release() {
                progressDialog.dismiss();
            }
        });
        SdCardKeySearcher searcher = new SdCardKeySearcher();
        // The callback runs on the main thread after the background search, possibly after the
        // fragment has gone away.
        searcher.setListener(foundKeyPaths -> showSearchResults(fragment, progressDialog, foundKeyPaths));
        searcher.startSearch();
    }

    private static void showSearchResults(
            final Fragment fragment,
            ProgressDialogWrapper progressDialog,
            List<String> foundKeyPaths
    ) {
        // The search finishes asynchronously. If the fragment was detached in the meantime,
        // nothing is shown; a destroyed fragment has dismissed the progress dialog already.
        if (fragment.isAdded()) {
            progressDialog.dismiss();
            showKeyChoices(fragment, foundKeyPaths);
        }
    }

    private static void showKeyChoices(final Fragment fragment, final List<String> foundKeyPaths) {
        if (showErrorIfEmpty(fragment.getActivity(), foundKeyPaths)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.dialog_choose_key));
        // Every item starts unchecked; the array length must equal the number of display items.
        boolean[] checkStates = new boolean[foundKeyPaths.size()];
        CharSequence[] displayBuffer = foundKeyPaths.toArray(new CharSequence[foundKeyPaths.size()]);
        // Collects the selected paths in the order they were ticked; the toggle and OK handlers
        // share this list.
        final List<String> checkedKeyPaths = new ArrayList<String>();
        builder.setMultiChoiceItems(displayBuffer, checkStates, (di, which, isChecked) -> {
            toggleKeySelection(checkedKeyPaths, foundKeyPaths, di, which, isChecked);
        });
        builder.setNegativeButton(R.string.cancel, (di, which) -> {
            dismissDialog(di, which);
        });
        builder.setPositiveButton(R.string.ok, (di, which) -> {
            importSelectedKeys(checkedKeyPaths, fragment, di, which);
        });
        builder.create().show();
    }

    /** Opens the key file in the change activity (request 1105) to be reviewed before it is saved. */
    static void reviewImport(Fragment fragment, String path) {
        try {
            // importKey throws for a file JSch cannot load or that cannot be read; any such
            // failure ends in the toast below.
            SshKeyDBModel entity = new SshKeyFileImporter().importKey(path);
            Intent intent = new Intent(fragment.getActivity(), SshKeyManagerChangeActivity.class);
            intent.setAction("import");

            Bundle bundle = new Bundle();
            bundle.putParcelable("ssh_key_extra", entity);
            intent.putExtras(bundle);

            fragment.startActivityForResult(intent, 1105);
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(
                    fragment.getActivity(),
                    fragment.getString(R.string.import_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static void importSelectedKeys(final List<String> checkedKeyPaths, final Fragment fragment, DialogInterface di, int which) {
        di.dismiss();
        // OK with nothing ticked just closes the dialog.
        if (checkedKeyPaths.isEmpty()) return;

        SshKeyFileImporter importer = new SshKeyFileImporter();
        // A single selection is not saved here; it goes through the review screen, so no broadcast
        // or sync is started on this path.
        if (checkedKeyPaths.size() == 1) {
            reviewImport(fragment, checkedKeyPaths.get(0));
        } else {
            for (String path : checkedKeyPaths) {
                try {
                    // importKey uses the file path as the label, so the existence check below
                    // compares paths. With /sdcard/a and /sdcard/b ticked and /sdcard/a already
                    // stored, only /sdcard/b is posted.
                    SshKeyDBModel entity = importer.importKey(path);
                    //Add import date
                    entity.setDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    if (!AppServices.getInstance().getSshKeyDBAdapter().isSshKeyExists(entity.getLabel())) {
                        AppServices.getInstance().getSshKeyApiAdapter().postItem(entity);
                    }
                } catch (Exception e) {
                    // A file that fails to load is skipped and the loop goes on with the rest.
                    e.printStackTrace();
                }
            }

            // Sent once after the loop, even when every file was skipped, so the key list reloads.
            Intent intent = new Intent(SshKeysFragment.ACTION_REFRESH_KEYS);
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);

            AppServices.getInstance().getSyncServiceHelper().startFullSync();
        }
    }

    private static void toggleKeySelection(List<String> checkedKeyPaths, List<String> foundKeyPaths, DialogInterface dialog, int which, boolean isChecked) {
        if (isChecked) {
            // Only ticking adds a path; unticking removes one occurrence, and the contains check
            // below skips the removal when the path is absent.
            checkedKeyPaths.add(foundKeyPaths.get(which));
        } else if (checkedKeyPaths.contains(foundKeyPaths.get(which))) {
            checkedKeyPaths.remove(foundKeyPaths.get(which));
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns true, after showing a toast, when the search found nothing, so the caller shows no
     * empty choice dialog.
     */
    private static boolean showErrorIfEmpty(Context context, List<String> foundKeyPaths) {
        boolean isEmpty = foundKeyPaths.isEmpty();
        if (isEmpty) {
            Toast.makeText(context, context.getString(
                    R.string.list_ssh_key_file_name_is_empty),
                    Toast.LENGTH_LONG).show();
        }
        return isEmpty;
    }

    private void onImportWayChosen(DialogInterface di, int which) {
        if (importMode == 0) {
            Intent i = new Intent(context, SshKeyChooserActivity.class);
            i.setAction(Intent.ACTION_MAIN);

            if (fragment == null) {
                ((Activity) context).startActivityForResult(i, SshKeysFragment.REQUEST_CHOOSE_FILE);
            } else {
                fragment.startActivityForResult(i, SshKeysFragment.REQUEST_CHOOSE_FILE);
            }
        } else if (importMode == 1) {
            // The listener must have been set through setSearchListener before this branch can
            // run.
            searchListener.onStartSearch();
        }

    }

    public interface StartSearchListener {
        void onStartSearch();
    }

    private StartSearchListener searchListener;

    public void setSearchListener(StartSearchListener listener) {
        searchListener = listener;
    }

    private boolean isSdCardMounted() {
        // Only the exact MEDIA_MOUNTED state passes; a read-only mount or missing storage makes
        // showImportWayDialog show a toast and return.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public void showImportWayDialog() {
        if (!isSdCardMounted()) {
            Toast.makeText(
                    context,
                    context.getString(R.string.sd_card_not_available),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_import_way));

        builder.setSingleChoiceItems(
                new CharSequence[]{
                        context.getString(R.string.import_file_manager),
                        context.getString(R.string.import_search_sd_card)
                },
                importMode,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicking an item only records the index; the dialog stays open until OK
                        // or Cancel.
                        importMode = which;
                    }
                });

        builder.setPositiveButton(R.string.ok, (di, which) -> {
            onImportWayChosen(di, which);
        });

        // A null listener means Cancel just closes the dialog and leaves importMode as last
        // highlighted.
        builder.setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }
}
