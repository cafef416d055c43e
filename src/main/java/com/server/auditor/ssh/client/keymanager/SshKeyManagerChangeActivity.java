/*
 * Drives the screen for creating, importing, viewing and editing an SSH key, and for exporting it
 * to a host, by email or to a file. onCreate reads the intent action. For a VIEW intent it first
 * imports the opened key file into the "ssh_key_extra" intent extra, and loadFromIntent then fills
 * the title, public key, private key and passphrase fields from that extra. Saving needs a
 * non-empty title and a private key that JSch can load with the typed passphrase. It checks for
 * duplicate titles, posts a new key or puts an edited one through the API adapter, broadcasts a
 * refresh, returns the model as the result and starts a full sync.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.share.KeyShareHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.ssh.TerminalLauncher;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.HostIntentParser;
import com.server.auditor.ssh.client.utils.PermissionUtils;
import com.server.auditor.ssh.client.utils.TextWatcherAdapter;
import com.server.auditor.ssh.client.utils.dialogs.DialogHelper;
import com.server.auditor.ssh.client.utils.stats.ItemCountReporter;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SshKeyManagerChangeActivity extends SshBaseFragmentActivity {

    private TextView keySizeText;
    private TextView fingerprintText;
    private LinearLayout passphraseLayout;
    private MaterialEditText keyTitleEditText;
    private MaterialEditText privateKeyEditText;
    private EditText publicKeyEditText;
    private EditText passphraseEditText;

    private SshKeyDBAdapter dbAdapter;
    private SshKeyApiAdapter apiAdapter;
    /**
     * Local database id of the key being edited; set only for the "edit" action and otherwise left
     * at 0.
     */
    private long keyDatabaseId;
    /**
     * Intent action ("new", "import", "edit" or Intent.ACTION_VIEW) that picks the title, the
     * menu, the duplicate check and whether saving posts or puts.
     */
    private String action;
    /**
     * Label the edited key had when loaded; saveKey compares against it so that an unchanged title
     * skips the duplicate check.
     */
    private String originalTitle;
    private FieldValidator keyTitleValidator;
    private FieldValidator privateKeyValidator;
    /**
     * Model held while the storage permission request is pending; used and then cleared in
     * onRequestPermissionsResult.
     */
    private SshKeyDBModel pendingExportModel;

    /**
     * handleViewIntent must run before loadFromIntent, because it writes the imported key into the
     * intent extras that loadFromIntent reads. The adapters are set up only when loadFromIntent
     * returns true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_add_public_key_dialog);
        String title = getString(R.string.add_new_key_title);
        action = getIntent().getAction();

        keyTitleEditText = findViewById(R.id.editForTitleOfPublicKey);

        publicKeyEditText = findViewById(R.id.editForPublicKey);

        privateKeyEditText = findViewById(R.id.editForPrivateKey);

        passphraseEditText = findViewById(R.id.editForPassPhrase);

        // Accessibility events of the passphrase field are left uninitialized
        passphraseEditText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            }
        });

        passphraseLayout = findViewById(R.id.passphrase_layout);
        keySizeText = findViewById(R.id.key_size_text);
        fingerprintText = findViewById(R.id.fingerprint_text);

        if ("edit".equals(action) || "import".equals(action)) {
            title = getResources().getString(R.string.edit_key_title);
        } else if ("new".equals(action) || Intent.ACTION_VIEW.equals(action)) {
            title = getResources().getString(R.string.add_new_key_title);
            // New and viewed keys hide the fingerprint and size details until a key is loaded.
            findViewById(R.id.additionalKeyDetailsLayout).setVisibility(View.GONE);
            if (Intent.ACTION_VIEW.equals(action)) {
                handleViewIntent();
            }
        }

        setupToolbar(title);
        if (loadFromIntent(getIntent())) {
            initAdapters();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ("new".equals(action) || "import".equals(action) || Intent.ACTION_VIEW.equals(action)) {
            getMenuInflater().inflate(R.menu.create_key_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.change_key_manager, menu);
        }
        // The first item of whichever menu was inflated is treated as the save item whose icon
        // alpha tracks field validity.
        watchFieldsForSave(menu.getItem(0));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, exports included, first requires both required fields to pass, which also
        // shows their errors. When they fail, the selection falls through to the superclass.
        if (validateFieldsForSave()) {
            switch (item.getItemId()) {
                case R.id.save_key:
                    saveKey(keyTitleEditText.getText().toString(),
                            publicKeyEditText.getText().toString(),
                            privateKeyEditText.getText().toString(),
                            passphraseEditText.getText().toString());
                    break;

                case R.id.export_to_host:
                    KeyShareHelper.exportToHost(this, buildModelFromFields(), keyDatabaseId);
                    break;

                case R.id.export_via_email:
                    KeyShareHelper.exportViaEmail(this, buildModelFromFields());
                    break;

                case R.id.export_to_file: {
                    if (PermissionUtils.hasStoragePermission(this)) {
                        KeyShareHelper.exportToFile(this, buildModelFromFields());
                    } else {
                        // Request code 10 links this request to the export in
                        // onRequestPermissionsResult.
                        pendingExportModel = buildModelFromFields();
                        PermissionUtils.requestStoragePermission(this, 10);
                    }
                    break;
                }

                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Exports only when the first grant result is granted for request 10. pendingExportModel
        // is cleared whatever the outcome.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 10) {
            KeyShareHelper.exportToFile(this, pendingExportModel);
        }

        pendingExportModel = null;
    }

    private void initAdapters() {
        this.dbAdapter = AppServices.getInstance().getSshKeyDBAdapter();
        this.apiAdapter = AppServices.getInstance().getSshKeyApiAdapter();
    }

    private void initValidators() {
        keyTitleValidator = new FieldValidator(keyTitleEditText);
        privateKeyValidator = new FieldValidator(privateKeyEditText);
    }

    /**
     * Prefers the stored record for keyDatabaseId, so an edited key is exported as saved rather
     * than as typed. Only when no record is found are the current field values used.
     */
    private SshKeyDBModel buildModelFromFields() {
        SshKeyDBModel model = dbAdapter.getItemByLocalId(keyDatabaseId);
        if (model == null) {
            model = new SshKeyDBModel(
                    keyTitleEditText.getText().toString(),
                    passphraseEditText.getText().toString(),
                    privateKeyEditText.getText().toString(),
                    publicKeyEditText.getText().toString()
            );
        }
        return model;
    }

    /**
     * Marks each empty field with the required_field error. Both validators run, so both fields
     * get their error even when the first one fails. Returns false until initValidators has run.
     */
    private boolean validateFieldsForSave() {
        if (keyTitleValidator == null || privateKeyValidator == null) return false;
        boolean a = keyTitleValidator.validate(R.string.required_field, SshKeyManagerChangeActivity::hasText);
        boolean b = privateKeyValidator.validate(R.string.required_field, SshKeyManagerChangeActivity::hasText);
        return a && b;
    }

    /**
     * Same check as validateFieldsForSave but silent, so it can run on every keystroke without
     * flashing errors.
     */
    private boolean areFieldsValid() {
        if (keyTitleValidator == null || privateKeyValidator == null) return false;
        boolean a = keyTitleValidator.isValid(SshKeyManagerChangeActivity::hasText);
        boolean b = privateKeyValidator.isValid(SshKeyManagerChangeActivity::hasText);
        return a && b;
    }

    private void setupToolbar(String subtitle) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(subtitle);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets the initial alpha, then recomputes it whenever the title or the private key changes.
     * Edits to the passphrase or public key do not trigger it.
     */
    private void watchFieldsForSave(final MenuItem saveItem) {
        updateSaveIconAlpha(saveItem);
        TextWatcherAdapter validationTextWatcher = new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveIconAlpha(saveItem);
            }
        };
        keyTitleEditText.addTextChangedListener(validationTextWatcher);
        privateKeyEditText.addTextChangedListener(validationTextWatcher);
    }

    /**
     * Full alpha needs a non-empty title and private key, and a private key that loads with the
     * current passphrase. For example, an encrypted key with a wrong passphrase makes loadKeyPair
     * throw, so the icon drops to the 50 alpha.
     */
    private void updateSaveIconAlpha(MenuItem saveItem) {
        // An empty public key field is passed as a one-byte array instead of the field's bytes.
        byte[] publicKeyBytes = TextUtils.isEmpty(publicKeyEditText.getText().toString())
                ? new byte[1] : publicKeyEditText.getText().toString().getBytes();
        if (areFieldsValid() && checkPrivateKey(passphraseEditText.getText().toString(), publicKeyBytes)) {
            saveItem.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
        } else {
            saveItem.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));
        }

    }

    private static boolean hasText(String string) {
        return !TextUtils.isEmpty(string);
    }

    /**
     * Silent check used for the icon alpha; validatePrivateKey is the variant that shows
     * error_invalid_key on the field.
     */
    private boolean checkPrivateKey(final String passPhrase, final byte[] publicKeyBytes) {
        return privateKeyValidator.isValid(keyString -> {
            try {
                // Any exception while reading the key, a passphrase that does not decrypt it
                // included, counts as an invalid key.
                loadKeyPair(keyString, publicKeyBytes, passPhrase);
            } catch (Exception e) {
                return false;
            }
            return true;
        });
    }

    private boolean validatePrivateKey(final String passPhrase, final byte[] publicKeyBytes) {
        return privateKeyValidator.validate(R.string.error_invalid_key, keyString -> {
            try {
                loadKeyPair(keyString, publicKeyBytes, passPhrase);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        });
    }

    /**
     * New, imported and viewed keys are always checked for a duplicate title. An edited key is
     * checked only when its title changed: original "prod" saved as "prod" skips the check, saved
     * as "prod2" runs it. A duplicate saves only after the dialog callback fires.
     */
    private void saveKey(final String keyTitle, final String publicKeyText, final String privateKeyText, final String passPhrase) {
        if (action.equals("new")
                || action.equals("import")
                || Intent.ACTION_VIEW.equals(action)
                || (action.equals("edit") && !originalTitle.equals(keyTitle))) {
            if (dbAdapter.isSshKeyExists(keyTitle)) {
                DialogHelper.showDuplicateKeyDialog(this, (dialog, which) -> saveKeyAfterConfirm(
                        keyTitle,
                        publicKeyText,
                        privateKeyText,
                        passPhrase,
                        dialog,
                        which));
            } else {
                createAndSaveKey(keyTitle, publicKeyText, privateKeyText, passPhrase);
            }
        } else {
            createAndSaveKey(keyTitle, publicKeyText, privateKeyText, passPhrase);
        }
    }

    /**
     * Confirming the duplicate dialog saves with the same four values captured when save was
     * pressed.
     */
    private void saveKeyAfterConfirm(final String keyTitle, final String publicKeyText, final String privateKeyText, final String passPhrase, DialogInterface dialog, int which) {
        createAndSaveKey(keyTitle, publicKeyText, privateKeyText, passPhrase);
    }

    /**
     * Re-validates the private key with its error shown and stops if it fails. A key that passes
     * is re-read to fill an empty public key, then the model is saved, announced and returned.
     */
    private void createAndSaveKey(final String keyTitle, final String publicKeyText, final String privateKeyText, final String passPhrase) {
        byte[] publicKeyBytes = TextUtils.isEmpty(publicKeyText) ? new byte[1] : publicKeyText.getBytes();
        if (!validatePrivateKey(passPhrase, publicKeyBytes)) {
            return;
        }
        String publicKey = publicKeyText;
        try {
            publicKey = publicKeyOf(loadKeyPair(privateKeyText, publicKeyBytes, passPhrase), publicKeyText);
        } catch (JSchException e) {
            // Not thrown: validatePrivateKey has just read the same key.
        }
        SshKeyDBModel newModel = new SshKeyDBModel(keyTitle, passPhrase, privateKeyText, publicKey);
        // Local wall-clock time to the second; the same string is stored on the model and passed
        // to saveModel.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        newModel.setDateTime(dateTime);
        saveModel(newModel, dateTime);
        // Tells SshKeysFragment listeners in this process to reload their key list.
        Intent refreshKeysIntent = new Intent(SshKeysFragment.ACTION_REFRESH_KEYS);
        LocalBroadcastManager.getInstance(SshKeyManagerChangeActivity.this).sendBroadcast(refreshKeysIntent);
        // The launching intent is reused as the result data with the new model in "extra_key".
        Intent data = getIntent();
        data.putExtra("extra_key", newModel);
        setResult(RESULT_OK, data);
        finish();
        // These run after finish() within the same call, so the count and the sync still happen as
        // the screen closes.
        ItemCountReporter.getInstance().reportItemCount("Keys", AppServices.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().size());
        AppServices.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * New, imported and viewed keys are posted. An edit takes its local id, server id and
     * updated-at time from the stored record and then puts the model. Any other action saves
     * nothing through the API.
     */
    private void saveModel(SshKeyDBModel modelToSave, String dateTime) {
        if (action.equals("new")
                || action.equals("import")
                || Intent.ACTION_VIEW.equals(action)) {
            apiAdapter.postItem(modelToSave);
        } else if (action.equals("edit")) {
            SshKeyDBModel previousModel = dbAdapter.getItemByLocalId(keyDatabaseId);
            modelToSave.setIdInDatabase(keyDatabaseId);
            modelToSave.setIdOnServer(previousModel.getIdOnServer());
            modelToSave.setDateTime(dateTime);
            modelToSave.setUpdatedAtTime(previousModel.getUpdatedAtTime());
            apiAdapter.putItem(modelToSave);
        }
    }

    /**
     * Re-binds the field views, then fills them from "ssh_key_extra" for edit, import and view.
     * Returns false only when one of those actions has no such extra, in which case validators are
     * not created. "new" skips loading and goes straight to validators.
     */
    private boolean loadFromIntent(Intent intent) {
        keyTitleEditText = findViewById(R.id.editForTitleOfPublicKey);
        publicKeyEditText = findViewById(R.id.editForPublicKey);
        privateKeyEditText = findViewById(R.id.editForPrivateKey);
        passphraseEditText = findViewById(R.id.editForPassPhrase);
        passphraseLayout = findViewById(R.id.passphrase_layout);
        keySizeText = findViewById(R.id.key_size_text);
        fingerprintText = findViewById(R.id.fingerprint_text);
        if ("edit".equals(action)
                || "import".equals(action)
                || Intent.ACTION_VIEW.equals(action)) {
            SshKeyDBModel model = intent.getParcelableExtra("ssh_key_extra");
            if (model == null) {
                return false;
            } else {
                String privateKey = model.getPrivateKey();
                if (!TextUtils.isEmpty(privateKey)) {
                    // Shows the passphrase field before the text is set when the stored private
                    // key is encrypted.
                    updatePassphraseVisibility(privateKey.getBytes());
                }
                keyTitleEditText.setText(model.getLabel());
                publicKeyEditText.setText(model.getPublicKey());
                privateKeyEditText.setText(privateKey);
                passphraseEditText.setText(model.getPassphrase());
                if ("edit".equals(action)) {
                    // A missing "idOfKeyOfDataBase" extra leaves the id at 0.
                    keyDatabaseId = intent.getLongExtra("idOfKeyOfDataBase", 0);
                    originalTitle = model.getLabel();
                }
                updateKeyInfo();
            }
        }
        initValidators();
        return true;
    }

    /**
     * file URIs are imported from their path. content URIs are first copied into the cache
     * directory under their display name, and other schemes are parsed as a host to connect to. A
     * missing URI shows open_file_failed and loads nothing.
     */
    private void handleViewIntent() {
        Uri intentData = getIntent().getData();
        if (intentData == null) {
            Toast.makeText(this, R.string.open_file_failed, Toast.LENGTH_LONG).show();
            return;
        }
        if (intentData.getScheme().equals("file")) {
            loadKeyFromPath(intentData.getPath());
        } else if (intentData.getScheme().equals("content")) {
            String fileName;
            Cursor cursor = null;
            try {
                // Reads the display name from the first row. A missing column, a null name or any
                // query error returns without a key, so loadFromIntent later finds no extra.
                cursor = getContentResolver().query(intentData, null, null, null, null);
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex < 0) {
                    cursor.close();
                    return;
                }
                fileName = cursor.getString(nameIndex);
                cursor.close();
                if (fileName == null) {
                    return;
                }
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(intentData);
                // Only the last path segment is used so the copy stays inside the cache directory
                File targetFile = new File(getCacheDir(), new File(fileName).getName());
                OutputStream os = new FileOutputStream(targetFile);
                // Copies the stream in 1024-byte chunks. A copy error is only logged and the
                // partial target file is still loaded below.
                try {
                    try {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                        os.flush();
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadKeyFromPath(targetFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any other scheme is treated as a host link; when it parses, a terminal session opens
            // and no key is loaded.
            Host host = HostIntentParser.parseHost(getIntent());
            if (host != null) {
                TerminalLauncher.connect(this, host);
            }
        }
    }

    private void loadKeyFromPath(String path) {
        if (TextUtils.isEmpty(path)) return;
        SshKeyFileImporter importer = new SshKeyFileImporter();
        try {
            SshKeyDBModel model = importer.importKey(path);
            Bundle bundle = new Bundle();
            bundle.putParcelable("ssh_key_extra", model);
            // Placing the model in the activity's own intent is what lets loadFromIntent pick it
            // up later in onCreate.
            getIntent().putExtras(bundle);
        } catch (Throwable throwable) {
            Toast.makeText(this, getString(R.string.import_failed), Toast.LENGTH_LONG).show();
            // Any failure, including an Error, shows import_failed and closes the screen.
            finish();
        }
    }

    /**
     * Fills the size, fingerprint and, when empty, the public key from the current fields. A key
     * that cannot be read or that stays encrypted hides the size and fingerprint rows.
     */
    private void updateKeyInfo() {
        String prvKey = privateKeyEditText.getText().toString();
        String passPhrase = passphraseEditText.getText().toString();
        String pubKey = publicKeyEditText.getText().toString();
        String fingerprint = "";
        int keySize = -1;

        try {
            // An encrypted key with no passphrase stays encrypted and keeps the size at -1.
            KeyPair keyPair = loadKeyPair(prvKey, pubKey.getBytes(), passPhrase);
            if (!keyPair.isEncrypted()) {
                keySize = keyPair.getKeySize();
            }
            fingerprint = keyPair.getFingerPrint();
            pubKey = publicKeyOf(keyPair, pubKey);

        } catch (JSchException e) {
            hideKeyInfoLayouts();
            e.printStackTrace();
        }

        try {
            // Size -1 means the key failed to load or is still encrypted. Throwing here sends both
            // cases to the catch that hides the rows instead of showing "-1".
            if (keySize == -1) {
                throw new IllegalArgumentException("Can not calculate key size");
            }
            keySizeText.setText(String.valueOf(keySize));
            fingerprintText.setText(fingerprint);
            // A typed public key is kept; only an empty field gets the derived one.
            if (TextUtils.isEmpty(publicKeyEditText.getText())) {
                publicKeyEditText.setText(pubKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            hideKeyInfoLayouts();
        }
    }

    /**
     * The private key as JSch reads it (with the public key, when one is typed), decrypted with
     * the passphrase when one is given. Throws when the key cannot be read or that passphrase does
     * not decrypt it; an encrypted key without a passphrase stays encrypted.
     */
    private static KeyPair loadKeyPair(String privateKey, byte[] publicKeyBytes, String passPhrase) throws JSchException {
        KeyPair keyPair = KeyPair.load(new JSch(), privateKey.getBytes(), publicKeyBytes);
        if (!TextUtils.isEmpty(passPhrase) && !keyPair.decrypt(passPhrase)) {
            throw new JSchException("Invalid passphrase");
        }
        return keyPair;
    }

    /** The public key typed, else the one derived from the key pair once it is decrypted. */
    private static String publicKeyOf(KeyPair keyPair, String publicKeyText) {
        return TextUtils.isEmpty(publicKeyText) && !keyPair.isEncrypted()
                ? SshKeyFileImporter.getPublicKey(keyPair) : publicKeyText;
    }

    /**
     * Removes the fingerprint and key size rows from the layout.
     */
    private void hideKeyInfoLayouts() {
        findViewById(R.id.fingerprintLayout).setVisibility(View.GONE);
        findViewById(R.id.keySizeLayout).setVisibility(View.GONE);
    }

    /**
     * Loads the key without a public key only to ask whether it is encrypted. Encrypted shows the
     * passphrase row and unencrypted hides it.
     */
    private void updatePassphraseVisibility(byte[] privateKeyBytes) {
        try {
            KeyPair keyPair = KeyPair.load(new JSch(), privateKeyBytes, null);
            if (keyPair.isEncrypted()) {
                if (passphraseLayout.getVisibility() != View.VISIBLE) {
                    passphraseLayout.setVisibility(View.VISIBLE);
                }
            } else {
                passphraseLayout.setVisibility(View.GONE);
            }
        } catch (JSchException e) {
            // Unparseable key: the passphrase layout is left unchanged
        }
    }
}
