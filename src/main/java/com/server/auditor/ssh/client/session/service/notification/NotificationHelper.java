/*
 * The constructor fetches the NotificationManager and, on Android O and later, registers a
 * low-importance channel that the builder then targets. buildNotification fills the text from the
 * three counts and adds one action per SSH session id and per port forwarding id from the service.
 * Each action is a PendingIntent that sends the id back to the service under an action string.
 * cancel removes the notification by its fixed id.
 */
package com.server.auditor.ssh.client.session.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.session.service.SessionStorageService;

/**
 * The sessions notification: what is open, with an action that closes each terminal session and
 * stops each port forwarding rule (handled by the service's onStartCommand).
 */
public class NotificationHelper {
    /**
     * A single fixed id, so cancel and any later post always refer to the same notification.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "sessions";

    private final SessionStorageService service;
    private final NotificationManager manager;

    public NotificationHelper(SessionStorageService service) {
        this.service = service;
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.sessions_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void cancel() {
        manager.cancel(NOTIFICATION_ID);
    }

    public Notification buildNotification(NotificationType type, int terminals, int sftp, int portForwardings) {
        NotificationCompat.Builder builder = builder(service.getString(R.string.sessions_notification_text,
                terminals, sftp, portForwardings));
        for (int sessionId : service.getSshSessionIds()) {
            addCloseAction(builder, service.getActiveConnection(sessionId), sessionId);
        }
        for (int ruleId : service.getPortForwardingIds()) {
            builder.addAction(0, service.getString(R.string.sessions_notification_stop_rule, ruleId),
                    closeIntent("action_close_port_forwarding_rule", ruleId));
        }
        return builder.build();
    }

    private NotificationCompat.Builder builder(String text) {
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
    }

    private void addCloseAction(NotificationCompat.Builder builder, ActiveConnection connection, int sessionId) {
        // Falls back to the bare id, e.g. "12", when the service has no connection for it.
        String name = connection != null ? connection.getHeaderText() : String.valueOf(sessionId);
        builder.addAction(0, service.getString(R.string.sessions_notification_close, name),
                closeIntent("action_close_chosen_connection", sessionId));
    }

    private PendingIntent closeIntent(String action, int id) {
        // The id is widened to a long extra, so the receiver must read it with a long getter.
        Intent intent = new Intent(service, SessionStorageService.class).setAction(action)
                .putExtra("connection_close_item", (long) id);
        // The id doubles as the request code, so each id gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras. A session and a rule with the same number
        // share a request code, but their actions differ, so the intents stay distinct.
        return PendingIntent.getService(service, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
