package com.server.auditor.ssh.client.fragments.picker.host;

/** How a host picker filters its list: none yet, it offers everything its type allows. */
public class HostPickerOptions {
}
