package com.server.auditor.ssh.client.interfaces;

import android.content.ContentValues;

/**
 * A row model that gives its columns for an insert or update.
 */
public interface ContentValuesConvertible {
    ContentValues toContentValues();
}
