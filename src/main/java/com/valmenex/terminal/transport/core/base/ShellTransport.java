package com.valmenex.terminal.transport.core.base;

import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.core.types.TerminalType;

import java.io.IOException;
import java.io.InputStream;

/**
 * A transport with an interactive shell: what the peer prints is read from getInputStream(), and
 * what is typed goes to write().
 */
public interface ShellTransport extends Transport {
    /** Valid once connect() returned; ends (-1) when the shell is gone. */
    InputStream getInputStream() throws IOException;

    void write(byte[] data) throws IOException;

    /** Applies to the next connect(). */
    void setTerminalType(TerminalType terminalType);

    void setLogLineListener(LoggingTransport.LogLineListener listener);

    String getErrorMessage();
}
