/*
 * Ties ApiAdapter's store-and-mark writes to SSH key rows and adds no behaviour of its own.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyApiAdapter extends ApiAdapter<SshKeyDBModel> {

    public SshKeyApiAdapter(SshKeyDBAdapter dbAdapter) {
        super(dbAdapter);
    }
}
