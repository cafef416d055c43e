package com.server.auditor.ssh.client.database.patches.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.database.patches.AbsPatch;
import com.server.auditor.ssh.client.utils.settings.ShellPathResolver;

public class DefaultLocalConnection extends AbsPatch {

  @Override
  public void apply(SQLiteDatabase database, Context context) {
    // Only the local_config row count is read; the cursor is closed before any write.
    Cursor cursor = database.query("local_config", null, null, null, null, null, null);
    int localConfCount = cursor.getCount();
    cursor.close();

    // A local_config row is inserted only when local_config is empty; otherwise nothing is written.
    if (localConfCount == 0) {
      LocalConfigDBModel dbModel = new LocalConfigDBModel(null, null, null, null, null, null);
      // The shell path comes from ShellPathResolver for "bash_bin"; all other fields stay null.
      dbModel.setLocalShellPath(ShellPathResolver.resolve(context, "bash_bin"));
      database.insert("local_config", null, dbModel.toContentValues());
    }
  }
}
