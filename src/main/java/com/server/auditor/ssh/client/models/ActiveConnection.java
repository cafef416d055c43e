/*
 * A Host copy that also carries how a session went: its connection status, an error message and
 * the shell history commands it read. It parcels those three after the Host fields, storing the
 * status as its enum name so that null survives.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

/**
 * A connection while a session runs on it: how it ended and the shell history it read.
 */
public class ActiveConnection extends Host {
    public static final Parcelable.Creator<ActiveConnection> CREATOR = new Parcelable.Creator<ActiveConnection>() {
        @Override
        public ActiveConnection createFromParcel(Parcel in) {
            return new ActiveConnection(in);
        }

        @Override
        public ActiveConnection[] newArray(int size) {
            return new ActiveConnection[size];
        }
    };
    private ConnectionStatus mConnectionStatus;
    private String mErrorMessage;
    private List<String> mHistoryCommands;

    public ActiveConnection(Connection connection) {
        super(connection);
    }

    /**
     * A copy that stands for the session with this id (its id is the session id).
     */
    public ActiveConnection(Connection connection, long sessionId) {
        super(connection);
        // Overwrites the copied id with the session id; mHostId still names the saved host.
        mId = sessionId;
    }

    protected ActiveConnection(Parcel in) {
        super(in);
        // Read in the order writeToParcel writes them, after super's fields; a null name means no
        // status.
        String status = in.readString();
        mConnectionStatus = status != null ? ConnectionStatus.valueOf(status) : null;
        mErrorMessage = in.readString();
        // createStringArrayList returns null when a null list was written.
        mHistoryCommands = in.createStringArrayList();
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setHistoryCommands(List<String> historyCommands) {
        mHistoryCommands = historyCommands;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Stored by enum name, and valueOf on the way back throws for a name that is no longer a
        // ConnectionStatus constant.
        dest.writeString(mConnectionStatus != null ? mConnectionStatus.name() : null);
        dest.writeString(mErrorMessage);
        dest.writeStringList(mHistoryCommands);
    }
}
