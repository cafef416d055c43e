/*
 * Holds the access and secret keys, region and buckets of an import, using the activity-scoped
 * ViewModel that each step obtains. The keys are decrypted from preferences when the model is
 * built. AwsBucketsLoader later fills in the buckets and region, and AwsBucketsFragment observes
 * the buckets.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.encryption.StringEncryptor;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

import java.util.List;

/**
 * The AWS keys of an import, shared by its steps: filled from the saved keys when there are some;
 * the region and buckets they reach once loaded.
 */
public class AwsCredentialsViewModel extends ViewModel {
    private final MutableLiveData<String> accessKey = new MutableLiveData<>();
    private final MutableLiveData<String> secretKey = new MutableLiveData<>();
    private final MutableLiveData<String> region = new MutableLiveData<>();
    private final MutableLiveData<List<HostBucketWrapper>> buckets = new MutableLiveData<>();
    /**
     * A plain flag, not LiveData; this class only stores it and never writes it to preferences.
     */
    private boolean saveCredentials;

    public AwsCredentialsViewModel() {
        SharedPreferences preferences = AppServices.getInstance().getSharedPreferences();
        StringEncryptor encryptor = new StringEncryptor();
        // The keys are read only once, when the model is constructed. Keys forgotten later stay in
        // any model that already exists.
        accessKey.setValue(encryptor.decrypt(preferences.getString("key_access_s3", null)));
        secretKey.setValue(encryptor.decrypt(preferences.getString("key_secret_s3", null)));
    }

    public MutableLiveData<String> getAccessKey() {
        return accessKey;
    }

    public MutableLiveData<String> getSecretKey() {
        return secretKey;
    }

    public MutableLiveData<String> getRegion() {
        return region;
    }

    /** Null when S3 refused the keys. */
    public MutableLiveData<List<HostBucketWrapper>> getBuckets() {
        return buckets;
    }

    public boolean isSaveCredentials() {
        return saveCredentials;
    }

    public void setSaveCredentials(boolean saveCredentials) {
        this.saveCredentials = saveCredentials;
    }
}
