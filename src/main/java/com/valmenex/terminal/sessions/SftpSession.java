package com.valmenex.terminal.sessions;

import com.valmenex.terminal.sessions.common.base.BaseSession;
import com.valmenex.terminal.transport.common.api.Transport;

/**
 * A file transfer session over its transport (its file operations belong to the file browser's
 * part, not in the build yet).
 */
public class SftpSession extends BaseSession {

    public SftpSession(Transport transport) {
        super(transport);
    }

    @Override
    protected void run() {
        try {
            transport.connect();
            connected = true;
        } catch (Exception e) {
            connected = false;
        }
    }
}
