/*
 * Collects an AWS access key, secret key and region, keeps them in a view model scoped to the host
 * activity, and checks the keys by listing S3 buckets on a background thread before replacing
 * itself with the buckets screen. Text edits push values into the view model, and view-model
 * observers push values back into the fields only when they differ, so the two directions do not
 * loop. When the save switch is on, both keys are encrypted into shared preferences after a
 * successful check. The options menu, which can forget saved keys, is enabled only when such keys
 * already exist.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.encryption.StringEncryptor;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.fragments.picker.host.HostChooserDialog;
import com.server.auditor.ssh.client.iaas.aws.AwsBucketsLoader;
import com.server.auditor.ssh.client.iaas.aws.AwsEndpoint;
import com.server.auditor.ssh.client.utils.TextWatcherAdapter;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public class AwsImportFragment extends BaseFragment {
    private TextView regionText;
    private MaterialEditText accessKeyEdit;
    private MaterialEditText secretKeyEdit;
    private FieldValidator accessKeyValidator;
    private FieldValidator secretKeyValidator;
    private SharedPreferences prefs;
    private AwsCredentialsViewModel credentialsViewModel;
    private SwitchCompat saveCredentialsSwitch;
    /**
     * Set only through newInstance and handed unchanged to the buckets fragment; it is not put in
     * the arguments Bundle.
     */
    private HostChooserDialog importSource;

    public static AwsImportFragment newInstance(HostChooserDialog source) {
        AwsImportFragment fragment = new AwsImportFragment();
        fragment.importSource = source;
        return fragment;
    }

    /**
     * The bucket count is not used by the caller: listing buckets serves as a probe, and any
     * exception it throws reaches onVerificationFailed through the Rx error path.
     */
    private static Integer countBuckets(BasicAWSCredentials awsCredentials) throws Exception {
        AmazonS3Client s3Client = AwsEndpoint.configure(new AmazonS3Client(awsCredentials));
        return s3Client.listBuckets().size();
    }

    private void loadBuckets() {
        AwsBucketsLoader awsBucketsLoader = new AwsBucketsLoader(getActivity());
        awsBucketsLoader.start();
    }

    /**
     * Setting the fields to null fires their text watchers, which also write empty strings into
     * the view model, so the cleared state reaches both the UI and the shared model.
     */
    private void onForgetConfirmed(final MenuItem forgetMenuItem, DialogInterface dialog, int which) {
        AwsCredentialsDialogs.forgetCredentials();
        dialog.dismiss();
        updateSaveSwitchVisibility();
        accessKeyEdit.setText(null);
        secretKeyEdit.setText(null);
        forgetMenuItem.setVisible(false);
    }

    private void onSaveCredentialsChanged(CompoundButton buttonView, boolean isChecked) {
        credentialsViewModel.setSaveCredentials(isChecked);
    }

    /**
     * The Integer is the ignored bucket count; credentials are saved before navigation so they are
     * stored even if openBucketsScreen skips the transaction.
     */
    private void onCredentialsVerified(Integer noop) throws Exception {
        saveCredentials();
        openBucketsScreen();
    }

    /**
     * Writes only when the shown text differs: an empty region shows the choose-region prompt, and
     * a value such as "us-east-1" replaces the prompt once, with later identical values leaving
     * the view untouched.
     */
    private void updateRegionText(String region) {
        String defaultText = getString(R.string.choose_region);
        if (TextUtils.isEmpty(region) && !defaultText.equals(regionText.getText().toString())) {
            regionText.setText(R.string.choose_region);
        } else if (!TextUtils.isEmpty(region) && !regionText.getText().toString().equals(region)) {
            regionText.setText(region);
        }
    }

    private void onVerificationFailed(Throwable throwable) throws Exception {
        // Every failure of the bucket listing, whatever its cause, marks both key fields as
        // invalid.
        timber.log.Timber.e(throwable);
        // The fields' context, since the user may have left the screen (detaching this fragment).
        accessKeyEdit.setError(accessKeyEdit.getContext().getString(R.string.aws_s3_access_key_invalid));
        secretKeyEdit.setError(secretKeyEdit.getContext().getString(R.string.aws_s3_secret_token_invalid));
    }

    private void addActionButtons() {
        // The container belongs to the activity's layout, not this fragment's view; if it is
        // absent, no action buttons or save switch are created.
        ViewGroup container = getActivity().findViewById(R.id.import_action_container);
        if (container != null) {
            LayoutInflater li = LayoutInflater.from(container.getContext());
            // Clearing first keeps repeated calls from stacking a second copy of the buttons.
            container.removeAllViews();
            View viewBuckets = li.inflate(R.layout.aws_view_buckets_action_layout, container, true);
            saveCredentialsSwitch =
                    viewBuckets.findViewById(R.id.save_credentials_switch);
            // The switch starts from the view model so its state survives this fragment being
            // recreated within the same activity.
            saveCredentialsSwitch.setChecked(credentialsViewModel.isSaveCredentials());
            saveCredentialsSwitch.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> onSaveCredentialsChanged(buttonView, isChecked));

            viewBuckets.findViewById(R.id.view_buckets_button).setOnClickListener(v -> onViewBucketsClicked(v));
        }
    }

    private void onViewBucketsClicked(View v) {
        verifyCredentials();
    }

    private void onAccessKeyChanged(String accessKey) {
        // The equality check breaks the loop: typing updates the view model, whose observer calls
        // back here with the same string, and skipping setText avoids moving the cursor and
        // re-firing the watcher.
        if (!accessKeyEdit.getText().toString().equals(accessKey)) {
            accessKeyEdit.setText(accessKey);
            updateSaveSwitchVisibility();
        }
    }

    /**
     * The switch is visible while either key is empty and hidden once both hold text; for example,
     * access key "A" with an empty secret keeps it visible.
     */
    private void updateSaveSwitchVisibility() {
        String accessKey = credentialsViewModel.getAccessKey().getValue();
        String secretKey = credentialsViewModel.getSecretKey().getValue();
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)) {
            saveCredentialsSwitch.setVisibility(View.VISIBLE);
        } else {
            saveCredentialsSwitch.setVisibility(View.GONE);
        }
    }

    private void onRegionClicked(View v) {
        loadBuckets();
    }

    private void onSecretKeyChanged(String secretKey) {
        if (!secretKeyEdit.getText().toString().equals(secretKey)) {
            secretKeyEdit.setText(secretKey);
            updateSaveSwitchVisibility();
        }
    }

    /**
     * Reached from verifyCredentials only when a key is empty, so an empty region alone does not
     * stop the bucket request.
     */
    private void validateFields() {
        accessKeyValidator.validate(R.string.required_field, (s) -> isAccessKeyPresent(s));
        secretKeyValidator.validate(R.string.required_field, (s) -> isSecretPresent(s));
        String region = credentialsViewModel.getRegion().getValue();
        if (TextUtils.isEmpty(region)) {
            Toast.makeText(getActivity(), R.string.incorrect_region, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isSecretPresent(String s) {
        return !TextUtils.isEmpty(s);
    }

    private static boolean isAccessKeyPresent(String s) {
        return !TextUtils.isEmpty(s);
    }

    private void saveCredentials() {
        // Nothing is written when the switch is off; the preference names are the same two that
        // onCreate checks to enable the forget menu.
        if (credentialsViewModel.isSaveCredentials()) {
            StringEncryptor encryptor = new StringEncryptor();
            String accessKeyEncrypted = encryptor.encrypt(credentialsViewModel.getAccessKey().getValue());
            String secretEncrypted = encryptor.encrypt(credentialsViewModel.getSecretKey().getValue());
            // apply() commits the edit to memory at once and writes to disk asynchronously.
            prefs
                    .edit()
                    .putString("key_access_s3", accessKeyEncrypted)
                    .putString("key_secret_s3", secretEncrypted)
                    .apply();
        }
    }

    private void verifyCredentials() {
        String accessKey = credentialsViewModel.getAccessKey().getValue();
        String secret = credentialsViewModel.getSecretKey().getValue();
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secret)) {
            validateFields();
        } else {
            // Old error marks are cleared before each new attempt so only the latest result is
            // shown.
            accessKeyEdit.setError(null);
            secretKeyEdit.setError(null);
            BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secret);
            // The listing runs on the io scheduler and both outcomes are delivered on the main
            // thread, where the fields and fragment transaction may be touched.
            io.reactivex.Observable
                    .just(credentials)
                    .map((awsCredentials) -> countBuckets(awsCredentials))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((unused) -> onCredentialsVerified(unused), (error) -> onVerificationFailed(error));
        }
    }

    private void openBucketsScreen() {
        // The network result can arrive after the user has left; committing a transaction once
        // state is saved throws, so navigation happens only while the fragment is at least
        // STARTED.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Replacing keeps the shared view model alive, since it belongs to the activity
                // rather than to this fragment.
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, AwsBucketsFragment.newInstance(importSource))
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addActionButtons();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppServices.getInstance().getSharedPreferences();
        // Either saved key is enough to offer the forget option.
        boolean hasCredentials =
                prefs.contains("key_access_s3") ||
                        prefs.contains("key_secret_s3");
        setHasOptionsMenu(hasCredentials);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.aws_import_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aws_import_layout, container, false);

        accessKeyEdit = view.findViewById(R.id.editForAccessKey);
        secretKeyEdit = view.findViewById(R.id.editForSecretKey);
        View regionLayout = view.findViewById(R.id.regionLayout);
        regionLayout.setOnClickListener(v -> onRegionClicked(v));

        regionText = view.findViewById(R.id.regionTextView);

        // Scoped to the activity, so the keys and region persist across fragment replacement and
        // prefill the fields below.
        credentialsViewModel = ViewModelProviders
                .of(getActivity())
                .get(AwsCredentialsViewModel.class);

        // The fields are filled before the watchers are attached, so this initial fill does not
        // echo back into the view model.
        accessKeyEdit.setText(credentialsViewModel.getAccessKey().getValue());
        secretKeyEdit.setText(credentialsViewModel.getSecretKey().getValue());

        accessKeyEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                // Editing a field drops its error mark from a previous failed check.
                accessKeyEdit.setError(null);
                credentialsViewModel.getAccessKey().setValue(s.toString());
            }
        });

        secretKeyEdit.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                secretKeyEdit.setError(null);
                credentialsViewModel.getSecretKey().setValue(s.toString());
            }
        });

        // Observers are bound to the fragment's lifecycle and deliver the current value on
        // registration, which the equality checks in the handlers then ignore.
        credentialsViewModel.getAccessKey().observe(this, s -> onAccessKeyChanged(s));
        credentialsViewModel.getSecretKey().observe(this, s -> onSecretKeyChanged(s));
        credentialsViewModel.getRegion().observe(this, s -> updateRegionText(s));

        return wrapView(view);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.forget_aws_credentials) {
            // The menu item is passed along so it can be hidden once the credentials are
            // forgotten.
            AwsCredentialsDialogs.showForgetDialog(getActivity(), (d, which) -> onForgetConfirmed(item, d, which));
            return true;
        }

        // Returning false leaves other menu items to other handlers.
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here because the edit fields only exist after onCreateView has run.
        accessKeyValidator = new FieldValidator(accessKeyEdit);
        secretKeyValidator = new FieldValidator(secretKeyEdit);
    }
}
