package com.server.auditor.ssh.client.session.service.notification;

/**
 * What changed when the sessions notification is refreshed.
 */
public enum NotificationType {
    NOTIFICATION_NONE,
    NOTIFICATION_START_CONNECTION,
    NOTIFICATION_START_SFTP_SESSION,
    NOTIFICATION_START_PORT_FORWARDING,
    NOTIFICATION_STOP_PORT_FORWARDING,
    NOTIFICATION_CONNECTION_CLOSED,
    NOTIFICATION_DESTROY_SERVICE
}
