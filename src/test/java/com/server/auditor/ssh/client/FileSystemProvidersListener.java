package com.server.auditor.ssh.client;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * Loads the JVM's file system providers once, before any test, with this class loader as the
 * thread's. Robolectric loads them first from inside its sandbox otherwise, where the SFTP
 * provider of the test SSH server fails to start and the sandbox's native runtime with it.
 */
public class FileSystemProvidersListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}
