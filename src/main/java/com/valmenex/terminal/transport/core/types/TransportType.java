/*
 * Names the four kinds of transport a connection can run over.
 */
package com.valmenex.terminal.transport.core.types;

public enum TransportType {
    SSH, Telnet, Local, MOSH
}
