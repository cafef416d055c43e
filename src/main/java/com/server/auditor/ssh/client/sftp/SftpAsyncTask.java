package com.server.auditor.ssh.client.sftp;

import android.os.AsyncTask;

/**
 * A step of a file client: run on the client's executor, its result and progress delivered on the
 * main thread.
 */
public abstract class SftpAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
