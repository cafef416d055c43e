package com.server.auditor.ssh.client.interfaces;

/**
 * A screen shown in the app's content frame, titled by a string resource.
 */
public interface SnippetExecutionCallbacks {
    int getTitleRes();
}
