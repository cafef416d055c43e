/*
 * Callback receiving the absolute paths of key files found by a storage search.
 */
package com.server.auditor.ssh.client.keymanager;

import java.util.List;

public interface SearchResultListener {
    void onSearchFinished(List<String> paths);
}
