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
     * The last hop as the transport's jump host (address, port and credentials), each hop reached
     * through the one before it; null for an empty chain.
     */
    public HostAppModel toJTEModel() {
        if (mHostList == null || mHostList.isEmpty()) {
            return null;
        }
        HostAppModel jump = null;
        for (Host host : mHostList) {
            SshProperties ssh = host.getSafeSshProperties();
            SshKeyDBModel key = ssh.getSshKey();
            HostAppModel hop = new HostAppModel("ssh", host.getHost(), ssh.getPortOrDefaultValue(), ssh.getUser(),
                    ssh.getIdentity() != null ? ssh.getIdentity().getPassword() : null,
                    key != null ? key.getPrivateKey() : null, key != null ? key.getPublicKey() : null,
                    key != null ? key.getPassphrase() : null, key != null ? key.getLabel() : null);
            hop.setJumpHost(jump);
            jump = hop;
        }
        return jump;
    }
}
