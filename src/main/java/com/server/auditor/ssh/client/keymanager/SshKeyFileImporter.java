/*
 * Loads a private key file, and its ".pub" sibling when one exists, into an SshKeyDBModel.
 * importKeyPair first lets JSch validate the key, then reads the private file strictly, so
 * IOException propagates, and the public file leniently. When no public text is available, it
 * derives a one-line OpenSSH public key from an unencrypted private key via getPublicKey. The
 * label defaults to the file path, and the stored passphrase is always empty.
 */
package com.server.auditor.ssh.client.keymanager;

import android.text.TextUtils;
import android.util.Base64;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SshKeyFileImporter {
    private String readFile(File file) throws IOException{
        byte[] bytes = readBytes(file);
        // Bytes are decoded with the platform default charset.
        return new String(bytes);
    }

    private String readFileSafely(File file) {
        try {
            byte[] bytes = readBytes(file);
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure, including a missing ".pub" file, yields an empty string, which
            // makes importKeyPair derive the public key instead.
            return "";
        }
    }

    private byte[] readBytes(File file) throws IOException{
        InputStream is = new FileInputStream(file);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Copies the file in 1 KB chunks until read returns -1 at end of file.
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }
        os.flush();
        os.close();
        is.close();
        return os.toByteArray();
    }

    /** The key's public half as one OpenSSH line ("type base64"). */
    static String getPublicKey(KeyPair keyPair) {
        return keyPair.getKeyTypeString() + " " + Base64.encodeToString(keyPair.getPublicKeyBlob(), Base64.NO_WRAP);
    }

    public SshKeyDBModel importKey(
            String privateKeyFile
    ) throws JSchException, IOException {
        return importKeyPair(privateKeyFile, null);
    }

    SshKeyDBModel importKeyPair(
            String privateKeyFile,
            String newKeyLabelString
    ) throws JSchException, IOException {
        // For importKeyPair("/sdcard/id_rsa", null), the label is "/sdcard/id_rsa" and the public
        // file looked for is "/sdcard/id_rsa.pub".
        final String labelString = TextUtils.isEmpty(newKeyLabelString) ? privateKeyFile : newKeyLabelString;
        final String publicKeyFile = privateKeyFile + ".pub";
        final String privateKey;
        final String publicKey;
        final String keyPassphrase = "";

        File privateFile = new File(privateKeyFile);
        File publicFile = new File(publicKeyFile);

        final JSch jsch = new JSch();

        // When the ".pub" file is absent, JSch loads the private key alone. Either call throws
        // JSchException for an unusable key, before any file content is read.
        if(!publicFile.isFile()) {
               jsch.addIdentity(privateKeyFile);
        } else {
            // An empty passphrase is passed when the ".pub" file exists.
            jsch.addIdentity(privateKeyFile, publicKeyFile, new byte[0]);
        }

        privateKey = readFile(privateFile);
        publicKey = readFileSafely(publicFile);

        String pk = publicKey;

        if (TextUtils.isEmpty(pk)) {
            // An encrypted private key cannot yield its public half without a passphrase, so pk
            // then stays empty and an empty public key is stored.
            KeyPair k = KeyPair.load(new JSch(), privateKey.getBytes(), null);
            if (!k.isEncrypted()) {
                pk = getPublicKey(k);
                if (!TextUtils.isEmpty(pk)) {
                    // Line breaks are stripped so the stored public key is a single line.
                    pk = pk.replace("\n", "");
                    pk = pk.replace("\r", "");
                }
            }
        }

        return new SshKeyDBModel(
                labelString,
                keyPassphrase,
                privateKey,
                TextUtils.isEmpty(pk) ? "" : pk);
    }
}
