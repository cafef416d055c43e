package com.server.auditor.ssh.client.session.service;

/**
 * A startup snippet run in a session, and the exit status it reported.
 */
public class SnippetExecution {
    private int sessionId;
    private Integer result;

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setResult(Integer result) {
        this.result = result;
    }
}
