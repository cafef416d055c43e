package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.terminal.transport.ssh.HostAppModel;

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

    /**
     * The first hop as the transport's jump host (address, port and credentials), or null for an
     * empty chain.
     */
    public HostAppModel toJTEModel() {
        if (mHostList == null || mHostList.isEmpty()) {
            return null;
        }
        Host host = mHostList.get(0);
        SshProperties ssh = host.getSafeSshProperties();
        SshKeyDBModel key = ssh.getSshKey();
        return new HostAppModel("ssh", host.getHost(), ssh.getPortOrDefaultValue(), ssh.getUser(),
                ssh.getIdentity() != null ? ssh.getIdentity().getPassword() : null,
                key != null ? key.getPrivateKey() : null, key != null ? key.getPublicKey() : null,
                key != null ? key.getPassphrase() : null, key != null ? key.getLabel() : null);
    }
}
