package com.server.auditor.ssh.client.fragments.picker;

/** What a host picker is for. */
public final class HostPicker {
    private HostPicker() {
    }

    public enum HostPickerType {
        /** A file browser panel: saved hosts, this device and S3 buckets. */
        SFTP
    }
}
