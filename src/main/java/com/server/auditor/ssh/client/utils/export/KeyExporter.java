/*
 * Saves an SSH key model to external storage and reports the outcome in a long Toast. export first
 * checks that storage is mounted and that the folder exists or can be made. It then writes the
 * private key file, and writes the public key file only when there is one. Any IOException along
 * the way gives the single failure toast.
 */
package com.server.auditor.ssh.client.utils.export;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a key's two files, "<label>" and "<label>.pub", to the SshKeys folder of external storage
 * and tells the user where they went.
 */
public class KeyExporter {
    private final Context mContext;
    private final SshKeyDBModel mModel;

    public KeyExporter(Context context, SshKeyDBModel model) {
        mContext = context;
        mModel = model;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, which is the writable state; a
     * read-only mount does not count.
     */
    public static boolean canExport() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getExportDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "SshKeys");
    }

    public void export() {
        File dir = getExportDirectory();
        // getName keeps only the last path segment of the label, so a label such as "work/server"
        // is saved as "server" directly inside the export folder.
        String name = new File(mModel.getLabel()).getName();
        try {
            // The short-circuit means mkdirs is tried only when storage is mounted. Failing either
            // check goes through the same catch as a failed write, so the user sees one message
            // either way.
            if (!canExport() || !(dir.isDirectory() || dir.mkdirs())) {
                throw new IOException("External storage is not writable");
            }
            // The private key is written first. If that write fails, no .pub file is written; if
            // the .pub write fails, the private file is already on disk.
            write(new File(dir, name), mModel.getPrivateKey());
            if (mModel.getPublicKey() != null) {
                write(new File(dir, name + ".pub"), mModel.getPublicKey());
            }
            Toast.makeText(mContext, mContext.getString(R.string.export_to_file_done, dir.getPath()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(mContext, R.string.export_to_file_failed, Toast.LENGTH_LONG).show();
        }
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // getBytes uses the platform default charset. The try-with-resources block closes the
            // stream even when write throws.
            out.write(text.getBytes());
        }
    }
}
