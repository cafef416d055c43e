/*
 * Answers whether a label is taken among SSH keys that are not deleted, on top of the generic
 * adapter bound to the ssh_key table.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyDBAdapter extends DBAdapter<SshKeyDBModel> {

    public SshKeyDBAdapter(SQLiteOpenHelper helper) {
        // Hands the base adapter the table name and a SshKeyDBModel constructor reference, which
        // it uses to make models.
        super(helper, "ssh_key", SshKeyDBModel::new);
    }

    /**
     * Whether a key that is not deleted has this label.
     */
    public boolean isSshKeyExists(String label) {
        // Status goes in as a string because the selection arguments are strings; a label held
        // only by deleted rows gives false.
        return !query("label=? and status!=?", label, String.valueOf(BaseDBModel.STATUS_DELETED)).isEmpty();
    }
}
