package com.server.auditor.ssh.client.models;

import java.util.List;

/**
 * The jump hosts of an SSH config, first hop first.
 */
public class ChainingHost {
    private final List<Host> mHostList;

    public ChainingHost(List<Host> hostList) {
        mHostList = hostList;
    }

    public List<Host> getHostList() {
        return mHostList;
    }
}
