/*
 * Swaps local and remote ports on stored remote port-forwarding rules. apply reads every
 * port_forwarding row into a RuleDBModel and keeps those whose type equals "Remote Rule" ignoring
 * case. Only after the cursor is closed does it write each kept rule back, matched by its _id.
 */
package com.server.auditor.ssh.client.database.patches.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.patches.AbsPatch;

import java.util.ArrayList;
import java.util.List;

public class RemoteRulesPortMixPatch extends AbsPatch {
    @Override
    public void apply(SQLiteDatabase db, Context context) {
        List<RuleDBModel> models = new ArrayList<>();
        Cursor cursor = null;
        // The finally block closes the cursor even when building a RuleDBModel throws.
        try {
            cursor = db.query("port_forwarding", null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RuleDBModel model = new RuleDBModel(cursor);
                    if (model.getType().equalsIgnoreCase("Remote Rule")) {
                        models.add(model);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (models.size() > 0) {
            // remote rules were stored with local and remote ports swapped
            for (RuleDBModel mod : models) {
                // With local 8080 and remote 22, the rule becomes local 22 and remote 8080, and
                // the whole row is rewritten from toContentValues.
                int temp = mod.getRemotePort();
                mod.setRemotePort(mod.getLocalPort());
                mod.setLocalPort(temp);
                db.update("port_forwarding", mod.toContentValues(), "_id=?", new String[]{String.valueOf(mod.getIdInDatabase())});
            }
        }
    }
}
