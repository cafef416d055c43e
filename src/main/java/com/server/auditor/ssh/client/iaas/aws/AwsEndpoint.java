package com.server.auditor.ssh.client.iaas.aws;

import android.text.TextUtils;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.server.auditor.ssh.client.app.AppServices;

/**
 * Where the S3 clients go: AWS itself, or the S3-compatible server whose base URL the preference
 * "s3_endpoint" holds (e.g. http://127.0.0.1:9000), addressed by path.
 */
public final class AwsEndpoint {
    public static final String KEY_S3_ENDPOINT = "s3_endpoint";

    private AwsEndpoint() {
    }

    public static AmazonS3Client configure(AmazonS3Client client) {
        String endpoint = AppServices.getInstance().getSharedPreferences().getString(KEY_S3_ENDPOINT, null);
        if (!TextUtils.isEmpty(endpoint)) {
            client.setEndpoint(endpoint);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return client;
    }
}
