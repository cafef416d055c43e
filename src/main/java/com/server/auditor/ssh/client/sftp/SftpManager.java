/*
 * Creates file clients for three kinds of target and hands them to a SftpConnectionListener. Local
 * connections get a new session over LocalTransport, and S3 buckets get a session over S3Transport
 * wrapped in S3Session. For ssh or telnet connections, a connected SftpSession from SessionManager
 * is reused, or one is opened asynchronously with the outcome reported to the listener later.
 * Remote clients also get the terminal session found by the caller's session id, for running
 * commands.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.Activity;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.terminal.sessions.SftpSession;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.common.base.BaseSession;
import com.valmenex.terminal.transport.local.LocalTransport;
import com.valmenex.terminal.transport.s3.S3Transport;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.aws.AwsEndpoint;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.session.SessionCallback;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.sftp.aws.s3.S3Session;
import com.server.auditor.ssh.client.utils.UriUtils;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.net.URI;

public class SftpManager {
    private Activity activity;

    /**
     * Shared by all instances and built once when the class loads.
     */
    public static final URI localUri = UriUtils.getLocalUri();
    public static final Connection localConnection = new Host(localUri.getHost(), "Local",
            new LocalProperties("/system/bin/sh"));
    private TerminalSession terminalSession;

    public SftpManager(Activity activity) {
        logging.core.Logger.info("create new SFTP manager");
        this.activity = activity;
        // The activity is required because it runs UI-thread callbacks and loads strings.
        if (this.activity == null) {
            throw new NullPointerException();
        }
    }

    private void trackConnectionEstablished() {
        AnalyticsTracker.getInstance().trackEvent("Connection Established", "Type", "SFTP");
    }

    private void connectLocal(final Connection connection, final SftpConnectionListener listener) {
        SftpSession session = createLocalSession();
        // The client's session id is the connection's id.
        listener.onConnected(new ConnectedSftpClient(session, connection.getId(), connection));
    }

    private void connectRemote(final SftpConnectionListener listener, final Connection connection, long sessionId) {
        // SessionManager keys sessions by int, so the long ids are cast.
        SftpSession session = SessionManager.getInstance().getSftpSession((int) connection.getId());
        try {
            // Cleared first, so a failed lookup leaves null rather than the session from an
            // earlier call.
            this.terminalSession = null;
            this.terminalSession = SessionManager.getInstance().getTerminalSession((int) sessionId);
        }catch (Exception e){
            e.printStackTrace();
        }
        // A connected session is reused at once; otherwise a new one is opened and the listener
        // hears back through the callback.
        if (session != null && session.isConnected()) {
            ConnectedSftpClient client =  new ConnectedSftpClient(session, connection.getId(), connection, terminalSession);
            listener.onConnected(client);
            trackConnectionEstablished();
        } else {
            SessionManager.getInstance().openSftpSession(connection, (int) connection.getId(), new SessionCallback() {

                @Override
                public void onSessionStarted(final BaseSession sshSession) {
                    // sshSession is cast to SftpSession, so openSftpSession must deliver that
                    // type.
                    final ConnectedSftpClient client =
                            new ConnectedSftpClient((SftpSession) sshSession, connection.getId(), connection, terminalSession);

                    // Only the success path is moved to the UI thread. onSessionFailed and onSessionClosed
                    // reach the listener on whatever thread SessionManager uses.
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    listener.onConnected(client);
                                    trackConnectionEstablished();
                                }
                            });
                }

                @Override
                public void onSessionFailed(int reason) {
                    listener.onConnectionFailed(activity.getString(R.string.toast_wireless_connecint_failed));
                }

                @Override
                public void onSessionClosed(BaseSession sshSession) {
                    listener.onDisconnected();
                }
            });
        }
    }

    public void connectS3(BasicAWSCredentials credentials, Bucket bucket, SftpConnectionListener listener) {
        // Both key parts must be non-empty; otherwise the listener gets a failure message and no
        // client is created.
        if (!TextUtils.isEmpty(credentials.getAWSAccessKeyId())
                && !TextUtils.isEmpty(credentials.getAWSSecretKey())) {
            AmazonS3Client client = AwsEndpoint.configure(new AmazonS3Client(credentials));
            SftpSession session = createS3Session(client, bucket);
            // S3Session wraps the session together with the bucket name as the client.
            listener.onConnected(new S3Session(session, bucket.getName()));
            trackConnectionEstablished();
        } else {
            listener.onConnectionFailed("Sorry, connection failed");
        }
    }

    public void connect(final Connection connection, long sessionId, final SftpConnectionListener listener) {
        // Both arguments are checked before any work starts.
        if (connection == null) {
            throw new IllegalArgumentException("URI cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("SftpConnectionListener cannot be null");
        }

        // Connection types not listed here match no case, and the listener is never called.
        switch (connection.getType()) {
            case ssh:
            case both_ssh_telnet:
            case telnet:
                connectRemote(listener, connection, sessionId);
                break;
            case local:
                // Local clients are created and reported on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectLocal(connection, listener);
                    }
                });
                break;
        }
    }

    private SftpSession createLocalSession() {
        LocalTransport localTransport = new LocalTransport();
        return new SftpSession(localTransport);
    }

    private SftpSession createS3Session(AmazonS3Client client, Bucket bucket) {
        S3Transport s3Transport = new S3Transport(client, bucket);
        return new SftpSession(s3Transport);
    }



    public void closeSessions(boolean onlyConnected) {
        // With false, nothing is closed.
        if (onlyConnected) {
            SessionManager.getInstance().closeSftpSessions();
        }
    }
}
