/*
 * Lets one log line pair be queued as a task and delivered to the terminal launcher later, on
 * whatever runs the task.
 */
package com.server.auditor.ssh.client.session.service.launchers;

import android.util.Pair;

/**
 * Runnable that hands its pair, unchanged, to TerminalSessionLauncher.postLogLine.
 */
public final class PairRunnable implements Runnable {

    private final Pair pair;

    public PairRunnable(Pair pair) {
        this.pair = pair;
    }

    @Override
    public final void run() {
        TerminalSessionLauncher.postLogLine(this.pair);
    }
}
