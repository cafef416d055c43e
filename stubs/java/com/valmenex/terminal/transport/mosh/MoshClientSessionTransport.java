package com.valmenex.terminal.transport.mosh;

import com.server.auditor.ssh.client.ssh.transport.factories.mosh.MoshStubTransportFactory;

/**
 * STAND-IN for the mosh client (the mosh protocol over UDP), which no served package provides.
 * It lets the app's mosh path run: it "connects" at once, shows one line saying that it stands
 * in for mosh, drops what is typed and ends when it is closed.
 */
public class MoshClientSessionTransport extends MoshStubTransportFactory.StubTransport {

    /** Posted when a mosh session is paused or resumed. */
    public static class OnPauseResumeMoshEvent {
    }

    private final String host;
    private final int port;

    public MoshClientSessionTransport(String host, int port, String key) {
        super("[mosh stand-in: mosh-server " + host + ":" + port + " answered; this build has no mosh client]\r\n");
        this.host = host;
        this.port = port;
    }

    @Override
    public void connect() {
        log(INFO, "mosh stand-in for " + host + ":" + port);
    }
}
