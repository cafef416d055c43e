/*
 * Runs one shared sequence of file operations through SftpSession over three transports: the local
 * file system, an SFTP server from FilePeers and an S3 proxy from FilePeers. checkFileOperations
 * uploads, lists, sizes, expands, navigates, creates, deletes, renames, optionally changes modes
 * and downloads. Each call that reports success is expected to return an empty string. A proxied
 * SftpProgressMonitor adds every counted byte to one running total, which is checked after the
 * uploads.
 */
package com.valmenex.terminal.sessions;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.Bucket;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.FilePeers;
import com.valmenex.terminal.sessions.base.callbacks.listeners.SessionEventListener;
import com.valmenex.terminal.transport.files.listing.ListingOptions;
import com.valmenex.terminal.transport.local.LocalTransport;
import com.valmenex.terminal.transport.s3.S3Transport;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;
import com.valmenex.terminal.transport.ssh.sftp.SftpClient;

import org.apache.sshd.server.SshServer;
import org.gaul.s3proxy.S3Proxy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The file operations of SftpSession over its three file systems: an SFTP server, this device and an
 * S3 bucket (each peer on a loopback port).
 */
@RunWith(RobolectricTestRunner.class)
public class SftpSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AtomicLong counted = new AtomicLong();
    /**
     * Only count has an effect: it adds its argument to counted and returns true while the total
     * is above 0. Every other call returns null, which suits the monitor's void methods.
     */
    private final SftpProgressMonitor monitor = (SftpProgressMonitor) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SftpProgressMonitor.class}, (proxy, method, args) ->
                    method.getName().equals("count") ? counted.addAndGet((Long) args[0]) > 0 : null);

    /** Uploads base/docs/a.txt and base/big.bin, then sizes, changes and downloads them. */
    private void checkFileOperations(SftpSession session, String base, boolean modes) throws Exception {
        File local = tmp.newFolder();
        Files.write(new File(local, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(local, "big.bin").toPath(), new byte[100]);
        // With base "/" the prefix becomes "", so paths read "/docs" rather than "//docs".
        String root = base.equals("/") ? "" : base;
        // docs must exist after this call, since a.txt is uploaded into it next.
        assertEquals("", session.upload(null, true, root + "/docs", monitor));
        assertEquals("", session.upload(local + "/a.txt", false, root + "/docs/", monitor));
        assertEquals("", session.upload(local + "/big.bin", false, root + "/", monitor));
        // The total is 5 bytes of "hello" plus the 100-byte file, so the directory step adds
        // nothing to it.
        assertEquals(105, counted.get());

        ArrayList<TerminalTransport> listed = new ArrayList<>();
        assertEquals("", session.listFiles(ListingOptions.Size_hide, listed, base));
        // The parent entry is dropped so that it is neither sized nor expanded.
        listed.removeIf(entry -> entry.getName().equals(".."));
        assertEquals(105, session.calculateSize(base, listed));
        List<String> paths = new ArrayList<>();
        session.expandFiles(base, listed).forEach(entry -> paths.add(entry.getPath()));
        // Paths come back relative to base, with a directory listed before its contents.
        assertEquals(Arrays.asList("docs", "docs/a.txt", "big.bin"), paths);

        // "docs/.." resolves back to base, and a directory that does not exist gives null.
        assertEquals(base, session.changeDirectory(root + "/docs/.."));
        assertNull(session.changeDirectory(root + "/missing"));
        assertEquals("", session.createDirectory(root + "/empty"));
        assertEquals("", session.delete(base, "empty", true));
        assertEquals("", session.rename(base, "big.bin", "large.bin"));
        if (modes) {
            assertEquals("", session.changePermissions(base, "large.bin", 0600));
            listed.clear();
            session.listFiles(ListingOptions.Size_show, listed, base);
            // Checks the last listed entry, taken to be large.bin; 0600 is octal, 384 in decimal.
            assertEquals(0600, listed.get(listed.size() - 1).getPermissions());
        }

        File out = tmp.newFolder();
        assertEquals("", session.download(base, "docs", true, out.getPath(), monitor));
        assertEquals("", session.download(base, "docs/a.txt", false, out.getPath(), monitor));
        // After both downloads, a.txt must sit at docs/a.txt under out with its text intact.
        assertEquals("hello", new String(Files.readAllBytes(new File(out, "docs/a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deviceFiles() throws Exception {
        SftpSession session = new SftpSession(new LocalTransport());
        // The canonical path has no symlinks or relative parts, so it can equal the path
        // changeDirectory returns for "docs/..".
        checkFileOperations(session, tmp.newFolder().getCanonicalPath(), true);
    }

    @Test
    public void sftpServer() throws Exception {
        SshServer server = FilePeers.sftpServer(tmp.newFolder());
        try {
            SftpSession session = new SftpSession(new SftpClient("127.0.0.1", server.getPort(), FilePeers.USER,
                    FilePeers.PASSWORD, null, null, null, null, null, 10, 0, 0));
            AtomicReference<String> state = new AtomicReference<>();
            // Records only the name of the first listener method called, because compareAndSet
            // keeps later events from overwriting it.
            session.setSessionListener((SessionEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{SessionEventListener.class}, (proxy, method, args) -> {
                        state.compareAndSet(null, method.getName());
                        return null;
                    }));
            session.connect();
            // The first event is awaited rather than assumed to have arrived when connect returns.
            FilePeers.await(() -> state.get() != null);
            assertEquals("onConnected", state.get());
            assertEquals("/", session.getHomePath());
            // The session's home is "/", so paths are built without a prefix.
            checkFileOperations(session, "/", true);
        } finally {
            server.stop(true);
        }
    }

    @Test
    public void s3Bucket() throws Exception {
        S3Proxy proxy = FilePeers.s3();
        try {
            AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(FilePeers.ACCESS_KEY, FilePeers.SECRET_KEY));
            client.setEndpoint("http://127.0.0.1:" + proxy.getPort());
            // Path-style access puts the bucket name in the URL path, which a bare IP endpoint
            // needs in place of a bucket host name.
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            client.createBucket("files");
            SftpSession session = new SftpSession(new S3Transport(client, new Bucket("files")));
            // Passing false skips the permission step for the bucket.
            checkFileOperations(session, "/", false);
        } finally {
            proxy.stop();
        }
    }
}
