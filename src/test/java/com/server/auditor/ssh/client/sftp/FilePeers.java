package com.server.auditor.ssh.client.sftp;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.shaded.org.eclipse.jetty.server.Request;
import org.gaul.shaded.org.eclipse.jetty.server.Server;
import org.gaul.shaded.org.eclipse.jetty.server.handler.HandlerWrapper;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.s3.domain.ObjectMetadata.StorageClass;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The peers of the file tests, on loopback ports chosen at run time. */
public final class FilePeers {
    /**
     * Credentials the SFTP peer accepts, which the tests also store in the app's identity table.
     */
    public static final String USER = "user", PASSWORD = "secret";
    /**
     * Keys the S3 proxy checks request signatures against; clients must use both.
     */
    public static final String ACCESS_KEY = "AKIDFILES", SECRET_KEY = "files-secret";

    /** An SFTP server (MINA SSHD) whose file system is the given folder, with a shell; USER logs in with PASSWORD. */
    public static SshServer sftpServer(File root) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 asks the system for a free port, and getPort gives the real one after start.
        server.setPort(0);
        // The host key is generated when the server starts, so a client sees a key it does not
        // know on its first connection.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any other user name or password is refused.
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // SFTP paths resolve inside root, so "/" on the client is the folder itself.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        // Shell sessions run an interactive /bin/sh on the machine running the tests.
        server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        server.start();
        return server;
    }

    /** s3proxy over a folder, taking ACCESS_KEY and SECRET_KEY; a copy's storage class is kept too (s3proxy keeps it on puts only). */
    public static S3Proxy s3() throws Exception {
        Properties properties = new Properties();
        // Blobs are kept as files under a new temporary directory on each call, so each proxy
        // starts empty.
        properties.setProperty("jclouds.filesystem.basedir", Files.createTempDirectory("s3").toString());
        BlobStore store = ContextBuilder.newBuilder("filesystem").credentials("files", "files")
                .overrides(properties).build(BlobStoreContext.class).getBlobStore();
        // Port 0 again; the bound port comes from proxy.getPort() once the proxy has started.
        S3Proxy proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY).build();
        // Reads the proxy's private Jetty server by reflection so that a wrapping handler can be
        // placed in front of its own.
        Server server = org.robolectric.util.ReflectionHelpers.getField(proxy, "server");
        HandlerWrapper storageClasses = new HandlerWrapper() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws java.io.IOException, jakarta.servlet.ServletException {
                // The request is handled first. Afterwards the wrapper acts only on a copy that
                // succeeded with status 200 and carried a storage class header.
                super.handle(target, base, request, response);
                String storageClass = request.getHeader("x-amz-storage-class");
                if (request.getHeader("x-amz-copy-source") != null && storageClass != null && response.getStatus() == 200) {
                    // The target has the form /bucket/key. Dropping the leading slash and
                    // splitting once turns "/photos/trip/day1.jpg" into ["photos",
                    // "trip/day1.jpg"], so slashes inside the key are kept.
                    String[] object = target.substring(1).split("/", 2);
                    Blob blob = store.getBlob(object[0], object[1]);
                    // Writes the copied blob again with the same bytes and user metadata but the
                    // requested tier, so a later metadata read reports that class. valueOf throws
                    // for a class name the enum lacks.
                    store.putBlob(object[0], store.blobBuilder(object[1])
                            .payload(blob.getPayload().openStream().readAllBytes())
                            .userMetadata(blob.getMetadata().getUserMetadata())
                            .tier(StorageClass.valueOf(storageClass).toTier()).build());
                }
            }
        };
        // The wrapper takes over the existing handler chain and replaces it on the server before
        // start.
        storageClasses.setHandler(server.getHandler());
        server.setHandler(storageClasses);
        proxy.start();
        // Waits until the proxy reports STARTED before it is handed out.
        await(() -> "STARTED".equals(proxy.getState()));
        return proxy;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 1000 rounds of an idle and a 10 ms sleep, about 10 s. The condition is
        // tested before each round, so a condition that already holds returns at once.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle and check, so a condition that never held fails the test instead of
        // returning quietly.
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
