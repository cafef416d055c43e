/*
 * Adds a boolean is_use_agent_forwarding column to ssh_config; apply only delegates to the private
 * helper that runs the ALTER TABLE.
 */
package com.server.auditor.ssh.client.database.patches;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class AgentForwardingPatch extends AbsPatch {

    private void alterAgentForwardingColumns(SQLiteDatabase database) {
        // Rows that already exist receive the default value 1 for the new column.
        database.execSQL(String.format("alter table %s add column %s boolean default 1", "ssh_config", "is_use_agent_forwarding"));
    }

    @Override
    public void apply(SQLiteDatabase database, Context context) {
        alterAgentForwardingColumns(database);
    }

}
