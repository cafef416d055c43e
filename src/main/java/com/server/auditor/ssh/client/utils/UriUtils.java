package com.server.auditor.ssh.client.utils;

import java.net.URI;

public final class UriUtils {
    private UriUtils() {
    }

    /** The address of this device as a connection: local://localhost. */
    public static URI getLocalUri() {
        return URI.create("local://localhost");
    }
}
