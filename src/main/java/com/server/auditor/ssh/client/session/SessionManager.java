/*
 * Calls that change sessions go through call(), which runs them on the bound service or queues
 * them in pending until onServiceConnected runs them in order; getters instead answer at once with
 * null or an empty result while unbound. Terminal sessions are reserved before they are opened:
 * reserveSessionId stores a connection under a new id, getConnection finds it there, and
 * openSession removes it as it hands the session to the service. Snippet executions are kept here,
 * not in the service.
 */
package com.server.auditor.ssh.client.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.SparseArray;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.service.ConnectionHolder;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.SnippetExecution;
import com.server.auditor.ssh.client.ssh.options.SshSessionOptions;
import com.valmenex.terminal.sessions.PortForwardingSession;
import com.valmenex.terminal.sessions.SftpSession;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's way to its sessions: the one client of SessionStorageService. It binds the service
 * when first used; requests made before the binding is up run once it is. A terminal session's
 * id is also the id of its ActiveConnection.
 */
public final class SessionManager {
    private interface ServiceCall {
        void run(SessionStorageService service);
    }

    private static SessionManager instance;

    private final Context context;
    private final List<ServiceCall> pending = new ArrayList<>();
    /**
     * Holds connections from reserveSessionId until their openSession call runs; an id reserved
     * but never opened stays here.
     */
    private final SparseArray<ActiveConnection> reserved = new SparseArray<>();
    /**
     * Kept in memory by this object, so they are lost when getInstance makes a new manager.
     */
    private final SparseArray<SnippetExecution> snippetExecutions = new SparseArray<>();
    private SessionStorageService service;
    /**
     * Ids count from 1 for each manager and are not handed out twice by it.
     */
    private int nextSessionId = 1;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder leaves service null, so queued calls keep waiting.
            if (binder instanceof SessionStorageService.LocalBinder) {
                service = ((SessionStorageService.LocalBinder) binder).getService();
                // A copy is iterated so the loop stays valid if a call touches pending; with
                // service already set, a nested call() runs at once rather than queueing.
                for (ServiceCall call : new ArrayList<>(pending)) {
                    call.run(service);
                }
                pending.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, calls queue again and getters report nothing until the service
            // reconnects.
            service = null;
        }
    };

    private SessionManager(Context context) {
        this.context = context;
        context.bindService(new Intent(context, SessionStorageService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static synchronized SessionManager getInstance() {
        Context context = TermiusApplication.getContext();
        // The application context is compared by identity; a different one gets a fresh manager
        // with its own binding, counter and maps.
        if (instance == null || instance.context != context) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    private void call(ServiceCall call) {
        if (service != null) {
            call.run(service);
        } else {
            pending.add(call);
        }
    }

    /** A new session id with a copy of the connection stored under it. */
    public int reserveSessionId(Connection connection) {
        // The first reservation returns 1, the next 2.
        int sessionId = nextSessionId++;
        reserved.put(sessionId, new ActiveConnection(connection, sessionId));
        return sessionId;
    }

    public Connection getConnection(int sessionId) {
        ActiveConnection reservedConnection = reserved.get(sessionId);
        // Null if the id is neither reserved nor known to a bound service.
        return reservedConnection != null ? reservedConnection : getActiveConnection(sessionId);
    }

    public void openSession(Connection connection, SshSessionOptions options, int sessionId, SessionCallback callback,
                            boolean isForceInteract, boolean isTestSession) {
        call(service -> {
            // Steps run in order: the reservation goes, the service gets the session entry, then
            // its callback, so getCallback can find it once startSshSession runs. The connection
            // must be an ActiveConnection, such as the one getConnection returned.
            reserved.remove(sessionId);
            service.allocateTerminalSession(sessionId, (ActiveConnection) connection);
            service.registerCallback(sessionId, callback);
            service.startSshSession(connection, options, sessionId, callback, isForceInteract, isTestSession);
        });
    }

    /** The id the connection's session runs under, its entry made again if it was closed. */
    public int findSessionId(Connection connection) {
        // The connection's long id is narrowed to int; the entry is remade only while bound, and
        // while unbound the id is returned anyway.
        int sessionId = (int) connection.getId();
        if (service != null && service.getConnectionHolder(sessionId) == null) {
            service.allocateTerminalSession(sessionId, (ActiveConnection) connection);
        }
        return sessionId;
    }

    public void closeSession(int sessionId, boolean isForce) {
        call(service -> service.closeSshSession(sessionId, isForce));
    }

    /** Shows the session's changed connection and tells its opener. */
    public void updateSession(int sessionId) {
        call(service -> {
            service.updateConnectionNotification(sessionId);
            // No callback may be registered for the id, in which case only the notification is
            // updated.
            SessionCallback callback = service.getCallback(sessionId);
            if (callback != null) {
                callback.onSessionInteraction(sessionId);
            }
        });
    }

    public ActiveConnection getActiveConnection(int sessionId) {
        return service != null ? service.getActiveConnection(sessionId) : null;
    }

    public List<ActiveConnection> getActiveConnections() {
        // A new empty list each time while unbound.
        return service != null ? service.getActiveConnections() : new ArrayList<>();
    }

    public TerminalSession getTerminalSession(int sessionId) {
        return service != null ? (TerminalSession) service.getTerminalSession(sessionId) : null;
    }

    public String getSessionsDescription() {
        // Unbound, it reports "[]", as for no sessions.
        return service != null ? service.getSshSessionIds().toString() : "[]";
    }

    public PortForwardingSession getPortForwardingSession(long id) {
        return service != null ? service.getPortForwarding(id) : null;
    }

    /** Forwards the rule over an SSH connection to the host; its session id is the rule's local id. */
    public void startPortForwarding(Connection connection, IPFRule rule, long ruleId) {
        // Port forwarding is keyed by the long rule id, not by an int session id.
        call(service -> service.startPortForwarding(connection, rule, ruleId));
    }

    public void stopPortForwarding(long ruleId) {
        call(service -> service.closePortForwarding(ruleId));
    }

    public SftpSession getSftpSession(int sessionId) {
        return service != null ? service.getSftpSession(sessionId) : null;
    }

    public void openSftpSession(Connection connection, int sessionId, SessionCallback callback) {
        call(service -> service.startSftpConnection(connection, sessionId, callback));
    }

    public void closeSftpSessions() {
        call(SessionStorageService::stopSftpSessions);
    }

    public SnippetExecution getSnippetExecution(int sessionId) {
        // Snippet executions need no service, so they work before binding.
        return snippetExecutions.get(sessionId);
    }

    public void putSnippetExecution(int sessionId, SnippetExecution snippetExecution) {
        snippetExecutions.put(sessionId, snippetExecution);
    }
}
