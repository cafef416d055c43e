package com.valmenex.terminal.transport.ssh.portforwarding;

/**
 * One port forwarding rule, as the app stores it.
 * <ul>
 * <li>local ("Local..."): boundAddress:localPort here goes to host:remotePort from the server;</li>
 * <li>remote ("Remote..."): boundAddress:remotePort on the server comes to host:localPort from
 * here;</li>
 * <li>dynamic ("Dynamic..."): a SOCKS5 proxy on boundAddress:localPort here, connecting from the
 * server.</li>
 * </ul>
 * A null or empty bound address means the loopback address.
 */
public interface IPFRule {
    String getType();

    String getBoundAddress();

    Integer getLocalPort();

    Integer getRemotePort();

    String getHost();
}
