package com.valmenex.terminal.transport.common.api;

/**
 * A shell transport that also carries environment, keep-alive and forwarding options, or a local
 * shell.
 */
public interface ExtendedTransport extends BasicTransport {
}
