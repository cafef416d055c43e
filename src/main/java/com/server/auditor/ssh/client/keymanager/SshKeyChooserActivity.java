/*
 * Lets the user walk the directories of external storage in a plain list and returns the tapped
 * file as a file: URI with RESULT_OK. The screen keeps a list of File entries parallel to the
 * displayed names, so a click position indexes straight into it. Opening a folder rebuilds both
 * lists from scratch.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.server.auditor.ssh.client.SshBaseFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain file chooser over external storage: folders open, a file is the result (its file: URI
 * as the result's data).
 */
public class SshKeyChooserActivity extends SshBaseFragmentActivity {
    private ListView mListView;
    /**
     * Same order as the adapter's names: entry n here is row n on screen, with the parent first
     * when there is one.
     */
    private final List<File> mEntries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = new ListView(this);
        setContentView(mListView);
        mListView.setOnItemClickListener((parent, view, position, id) -> onEntryClick(mEntries.get(position)));
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File directory) {
        setTitle(directory.getPath());
        mEntries.clear();
        List<String> names = new ArrayList<>();
        // The filesystem root has no parent, so it gets no ".." row.
        if (directory.getParentFile() != null) {
            mEntries.add(directory.getParentFile());
            names.add("..");
        }
        // listFiles gives null for an unreadable directory, so the list then holds only the ".."
        // row.
        File[] files = directory.listFiles();
        if (files != null) {
            // File sorts by pathname, so rows order as strings, with folders and files mixed.
            Arrays.sort(files);
            for (File file : files) {
                mEntries.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void onEntryClick(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
