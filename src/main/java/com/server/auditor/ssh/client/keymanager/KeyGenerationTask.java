/*
 * Generates an SSH key pair on a background thread and, when generation succeeds, turns it into a
 * new key record that is posted through the API adapter before a full sync starts. The constructor
 * only stores the inputs; doInBackground does all the work, so the task must be executed for
 * anything to happen. Failure, whether an exception or a false result from the generator, ends
 * with the task cancelled and no record posted.
 */
package com.server.auditor.ssh.client.keymanager;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.valmenex.terminal.utils.errors.ErrorReporter;
import com.valmenex.terminal.transport.ssh.keygen.KeyType;
import com.valmenex.terminal.transport.ssh.keygen.SshKeyGenerator;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.text.SimpleDateFormat;

public class KeyGenerationTask extends AsyncTask<Void, Void, Void> {

    private String keyLabel;
    private String keyPassphrase;
    private KeyType keyType;
    private Integer keySize;
    private boolean savePassphrase;

    KeyGenerationTask(
            String keyLabel,
            String keyPassphrase,
            Integer keySize,
            KeyType keyType,
            boolean savePassphrase
    ) {
        this.keyLabel = keyLabel;
        this.keyPassphrase = keyPassphrase;
        this.keySize = keySize;
        this.keyType = keyType;
        this.savePassphrase = savePassphrase;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    protected Void doInBackground(Void... params) {
        final StringBuffer privateBuffer = new StringBuffer();
        final StringBuffer publicBuffer = new StringBuffer();

        // keySize is unboxed here, outside the try, so a null keySize throws NullPointerException
        // instead of cancelling the task.
        final int size = keySize;

        boolean result = false;

        try {
            SshKeyGenerator generator = new SshKeyGenerator(size, keyType, keyPassphrase);
            result = generator.generate(publicBuffer, privateBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.getInstance().getLogger().logException(e);
            // After the catch, result is still false, so the else branch below cancels the task a
            // second time.
            cancel(true);
        }

        if (result) {
            String privateKey = privateBuffer.toString();
            String publicKey = publicBuffer.toString();
            // Timestamp in device-local time, e.g. "2024-05-01 13:07:42" style, stored with the
            // record as its creation time.
            String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new java.util.Date());

            SshKeyDBModel key;
            // The passphrase is kept in the record only when savePassphrase is true; otherwise
            // null is stored and the private key stays usable only with the passphrase typed in
            // again.
            key = new SshKeyDBModel(
                    keyLabel,
                    savePassphrase ? keyPassphrase : null,
                    privateKey,
                    publicKey,
                    currentDateTimeString);

            // Post ssh key model item to synced database
            AppServices.getInstance().getSshKeyApiAdapter().postItem(key);

            // Start full sync
            AppServices.getInstance().getSyncServiceHelper().startFullSync();

        } else {
            cancel(true);
        }

        return null;
    }
}
