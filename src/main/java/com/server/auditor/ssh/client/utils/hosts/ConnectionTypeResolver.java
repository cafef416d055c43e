/*
 * Works out which connection types a group's hosts use, from the database through AppServices. The
 * group's own SSH config and each host's SSH or telnet config set two flags. The pair of flags is
 * then mapped to one ConnectionType value.
 */
package com.server.auditor.ssh.client.utils.hosts;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

/**
 * How the hosts of a group are reached: SSH (their own config or the group's), telnet, both or
 * neither.
 */
public final class ConnectionTypeResolver {
    private ConnectionTypeResolver() {
    }

    public static ConnectionType resolve(long groupId) {
        AppServices services = AppServices.getInstance();
        GroupDBModel group = services.getGroupDBAdapter().getItemByLocalId(groupId);
        // A missing group (null) does not stop the scan; only the hosts then count. The group can
        // add SSH but never telnet.
        boolean ssh = group != null && group.getSshConfigId() != null;
        boolean telnet = false;
        // The |= keeps a flag true once any host sets it. For example, a group with an SSH config
        // plus one telnet-only host gives both_ssh_telnet.
        for (HostDBModel host : services.getHostsDBAdapter().getItemsListByGroupId(groupId)) {
            ssh |= host.getSshConfigId() != null;
            telnet |= host.getTelnetConfigId() != null;
        }
        // No group config and no hosts with configs, including an empty group, gives none.
        return ssh && telnet ? ConnectionType.both_ssh_telnet
                : ssh ? ConnectionType.ssh : telnet ? ConnectionType.telnet : ConnectionType.none;
    }
}
