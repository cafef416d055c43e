package com.valmenex.terminal.transport.common.api;

import com.valmenex.terminal.transport.core.base.ShellTransport;

/**
 * A shell transport with only the connection options (proxy, jump host, charset).
 */
public interface BasicTransport extends ShellTransport {
}
