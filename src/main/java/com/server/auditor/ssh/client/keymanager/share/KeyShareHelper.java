/*
 * Shares stored SSH keys: sends a key's public and private parts as file attachments through a
 * chooser, hands a key to file export or to the host-export screen, and loads key files into a
 * JSch instance. exportViaEmail sets the static cacheDir to the app's files directory before
 * calling writeCacheFile, which depends on that order. clearCache works on a separate
 * external-storage path, not on cacheDir.
 */
package com.server.auditor.ssh.client.keymanager.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.jcraft.jsch.JSch;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyExpActivity;
import com.server.auditor.ssh.client.utils.export.KeyExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.Validate;

public class KeyShareHelper {
    /**
     * Null until exportViaEmail first runs; writeCacheFile resolves names against it.
     */
    private static File cacheDir;
    private static final String cachePath = Environment.getExternalStorageDirectory()
            + File.separator
            + "Termius"
            + File.separator
            + "SshKeys"
            + File.separator
            + "Cache";

    /**
     * The URI is issued under the fixed authority, so the receiving app gets a content URI rather
     * than a raw path.
     */
    private static Uri getShareUri(File file) {
        return FileProvider.getUriForFile(TermiusApplication.getContext(), "com.server.auditor.ssh.client.fileprovider", file);
    }

    /**
     * An existing file of the same name is overwritten. When the write throws, the file is deleted;
     * callers check exists() before attaching.
     */
    private static File writeCacheFile(String fileName, byte[] data) {
        File file = new File(cacheDir, fileName);
        try {
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
        return file;
    }

    public static void clearCache() {
        File cacheDir = new File(cachePath);
        if (cacheDir.isDirectory()) {
            String[] children = cacheDir.list();
            // list() gives null on an I/O error; the method then returns without deleting the
            // directory.
            if (children == null) {
                return;
            }
            for (int i = 0; i < children.length; i++) {
                new File(cacheDir, children[i]).delete();
            }
        }
        // Succeeds on a directory only once it is empty, so one undeletable child leaves it in
        // place; a plain file at this path is deleted outright.
        cacheDir.delete();
    }

    public static void exportToFile(Context mContext, SshKeyDBModel model) {
        KeyExporter keyExporter = new KeyExporter(mContext, model);
        keyExporter.export();
    }

    public static void exportToHost(Context mContext, SshKeyDBModel model, long key_id) {
        // A null model throws here, before any intent is built.
        Validate.notNull(model);
        Intent expIntent = new Intent(mContext, SshKeyExpActivity.class);
        expIntent.putExtra("ssh_key_extra", model);
        expIntent.putExtra("idOfKeyOfDataBase", key_id);
        mContext.startActivity(expIntent);
    }

    public static boolean addIdentityFile(JSch jSch, File file){
        String keyfile = file.getAbsolutePath();
        boolean result = false;
        // Only files of a plausible key size are handed to JSch
        if (file.length() > 200 && file.length() <= 10000 && file.canRead()){
            try {
                jSch.addIdentity(keyfile);
                result = true;
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static void exportViaEmail(Context activity, SshKeyDBModel model) {
        if (!KeyExporter.canExport()) {
            return;
        }
        // Imported keys are labelled with their path: only its last part names the files.
        String fileName = new File(model.getLabel()).getName();
        ArrayList<Uri> attachments = new ArrayList<>();
        cacheDir = activity.getFilesDir();
        // Label "/sdcard/keys/id_rsa" yields attachments id_rsa.pub, then id_rsa; a failed write
        // drops that one, so the list may hold zero to two URIs.
        File file = writeCacheFile(fileName + ".pub", model.getPublicKey().getBytes());
        if (file.exists())
            attachments.add(getShareUri(file));
        file = writeCacheFile(fileName, model.getPrivateKey().getBytes());
        if (file.exists())
            attachments.add(getShareUri(file));
        Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type lets any app that accepts multiple streams be offered.
        mailIntent.setType("*/*");
        mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        activity.startActivity(Intent.createChooser(mailIntent, "Email:"));
    }
}
