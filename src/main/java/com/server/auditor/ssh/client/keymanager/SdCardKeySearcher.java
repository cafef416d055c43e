/*
 * Walks the whole external storage tree recursively on a background thread and collects the
 * absolute paths of files that KeyShareHelper.addIdentityFile accepts with the shared JSch
 * instance. When the walk ends, onPostExecute hands the list to the listener on the main thread.
 * setListener rejects null, and a search that ends with no listener set delivers nothing. Results
 * build up in one list owned by the instance, which the listener receives directly.
 */
package com.server.auditor.ssh.client.keymanager;

import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.jcraft.jsch.JSch;
import com.server.auditor.ssh.client.keymanager.share.KeyShareHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SdCardKeySearcher {
    /**
     * Written only from the background walk and read in onPostExecute after it completes, so the
     * two never overlap for one search.
     */
    private final List<String> foundKeyPaths = new ArrayList<String>();
    private SearchResultListener listener;
    private final JSch jsch = new JSch();

    SdCardKeySearcher() {
    }

    void startSearch() {
        new SdCardSearchTask().execute();
    }

    void setListener(SearchResultListener searchResultListener) {
        if (searchResultListener == null) {
            throw new NullPointerException("IOnSDSearchFinished listener is null");
        }
        listener = searchResultListener;
    }

    private class SdCardSearchTask extends AsyncTask<Void, Void, Void> {
        @Nullable
        @Override
        protected Void doInBackground(Void... params) {
            File externalStorage = Environment.getExternalStorageDirectory();
            scanDirectory(externalStorage.getAbsoluteFile());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onSearchComplete(result);
        }

        private void scanDirectory(File directory) {
            // listFiles returns null for unreadable directories or non-directories; those are
            // skipped silently.
            File[] fileList = directory.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    if (!file.isDirectory()) {
                        // A file counts as a key only when this call returns true; its path is
                        // then recorded in directory walk order.
                        if (KeyShareHelper.addIdentityFile(jsch, file)) {
                            String path = file.getAbsolutePath();
                            foundKeyPaths.add(path);
                        }
                    } else {
                        // Recursion depth follows the directory depth of external storage.
                        scanDirectory(file);
                    }
                }
            }
        }

        private void onSearchComplete(Void result) {
            if (listener != null) {
                listener.onSearchFinished(foundKeyPaths);
            }
        }
    }
}
