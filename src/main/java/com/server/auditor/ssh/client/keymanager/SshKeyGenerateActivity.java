/*
 * Collects a label, key type, size and passphrase for a new key pair and hands them to
 * KeyGenerationTask, which runs in the background. Picking a type fills in its default size. When
 * the task finishes, a local broadcast tells the keys list to reload and the form closes. A
 * cancelled task shows an error and re-enables the button.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.valmenex.terminal.transport.ssh.keygen.KeyType;

/**
 * The key generation form (label, type, size, passphrase): starts KeyGenerationTask, which stores
 * the new pair; the form closes when it is stored.
 */
public class SshKeyGenerateActivity extends SshBaseFragmentActivity {
    // Default size of each KeyType, in its order: RSA, DSA, ECDSA.
    private static final int[] DEFAULT_SIZES = {2048, 1024, 256};

    private EditText mLabel;
    private Spinner mType;
    private EditText mSize;
    private EditText mPassphrase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_key_generate);
        mLabel = findViewById(R.id.generate_key_label);
        mType = findViewById(R.id.generate_key_type);
        mSize = findViewById(R.id.generate_key_size);
        mPassphrase = findViewById(R.id.generate_key_passphrase);
        mType.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, KeyType.values()));
        mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Indexes DEFAULT_SIZES by spinner position, which works because the spinner lists
                // KeyType.values() in declaration order; position 2 (ECDSA) sets 256. The user can
                // still edit the size afterwards.
                mSize.setText(String.valueOf(DEFAULT_SIZES[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.generate_key_button).setOnClickListener(v -> generate());
    }

    private void generate() {
        // The label is checked in its own statement so both fields are always validated and both
        // can show their error, rather than || stopping after the first failure.
        boolean labelValid = new FieldValidator(mLabel).validate(R.string.required_field, s -> !TextUtils.isEmpty(s));
        if (!new FieldValidator(mSize).validate(R.string.required_field, s -> !TextUtils.isEmpty(s)) || !labelValid) {
            return;
        }
        // Disabled while the task runs so a second tap cannot start another generation;
        // onCancelled turns it back on.
        findViewById(R.id.generate_key_button).setEnabled(false);
        new KeyGenerationTask(mLabel.getText().toString(), mPassphrase.getText().toString(),
                Integer.valueOf(mSize.getText().toString()), (KeyType) mType.getSelectedItem(), true) {
            @Override
            protected void onPostExecute(Void result) {
                // Sends ACTION_REFRESH_KEYS, which SshKeysFragment listens for, so the list shows
                // the new key before this screen closes.
                LocalBroadcastManager.getInstance(SshKeyGenerateActivity.this)
                        .sendBroadcast(new Intent(SshKeysFragment.ACTION_REFRESH_KEYS));
                finish();
            }

            @Override
            protected void onCancelled() {
                Toast.makeText(SshKeyGenerateActivity.this, R.string.generate_key_failed, Toast.LENGTH_LONG).show();
                findViewById(R.id.generate_key_button).setEnabled(true);
            }
        }.execute();
    }
}
