/*
 * Drives a file panel: each public action packs an operation code and its arguments into a new
 * SftpTask and hands it to one shared executor. The task's background step calls the SftpSession,
 * and its result step reports to the SftpView set through setCallback. Back/forward navigation
 * lives in pathHistory and historyIndex: CD results append to it, LS only switches directory, and
 * a failed LIST_FILES listing steps back and drops an entry. Copy and delete tasks pause on a
 * shared lock after a failed item until a skip, skip-all, retry or cancel click wakes them.
 * setCallback must be called before any task finishes.
 */
package com.server.auditor.ssh.client.sftp;

import android.text.TextUtils;
import android.view.View;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.sessions.SftpSession;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.files.listing.ListingOptions;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractSftpClient {
    public interface StorageClassCallback {
        void onStorageClassGet(StorageClass storageClass);
    }

    /**
     * Set by calculateSize before its task is submitted and read when the SIZE_CALCULATION task
     * finishes; a later call replaces it.
     */
    protected SftpCallback sizeCallback;
    /**
     * Receives final task results and per-item failure prompts from SftpTask.
     */
    protected SftpView callback;
    /**
     * Read by LIST_FILES when the task runs, and kept so reconnect can repeat the last refresh;
     * null until refresh is first called.
     */
    protected ListingOptions listingOptions;
    /**
     * Index into pathHistory of the directory being shown. It is moved by goBack/goForward, CD
     * results and failed LIST_FILES listings.
     */
    protected int historyIndex = 0;
    /**
     * Runs every SftpTask of this client; built in the constructor.
     */
    protected Executor executor;

    /**
     * Visited directories, oldest first, indexed by historyIndex. It is seeded by the first CWD or
     * ROOT result when empty and extended by CD results.
     */
    protected final List<String> pathHistory = new ArrayList<>();

    /**
     * Home path cached from the first ROOT result, so later goHome calls answer without a task.
     */
    protected String rootPath;
    /**
     * Directory that LIST_FILES, DELETE, RENAME and PERMISSIONS work relative to; set by
     * successful CD and LS and moved back by a failed listing.
     */
    protected String currentPath;

    /**
     * Must be set by the subclass before any task runs, since each task calls isConnected on it.
     */
    protected SftpSession session;

    /**
     * Shared by all tasks of this client: the background loop waits on it after a failed item, and
     * the click listener sets a flag and notifies under it.
     */
    private final Object lock = new Object();
    /**
     * Holds at most 10 waiting tasks for the executor.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(10);

    public AbstractSftpClient() {
        // With ThreadPoolExecutor, one core thread runs tasks while up to 10 more wait in
        // taskQueue. Only when the queue is full are extra threads started, up to 128, and idle
        // extra threads end after one second. Past that limit the executor rejects further
        // submissions.
        executor = new ThreadPoolExecutor(1, 128, 1, TimeUnit.SECONDS, taskQueue);
    }

    public void refresh(ListingOptions listingOptions) {
        this.listingOptions = listingOptions;
        new SftpTask().executeOnExecutor(executor, Operations.LIST_FILES);
    }

    public void reconnect() {
        // Does nothing until refresh has been called once.
        if (listingOptions != null) {
            refresh(listingOptions);
        }
    }

    public void goForward() {
        // Callers check hasForward first; otherwise get throws IndexOutOfBoundsException. The move
        // goes through changeDirectory (LS), which leaves the history list unchanged.
        historyIndex++;
        changeDirectory(pathHistory.get(historyIndex));
    }

    public void goBack() {
        // The clamp covers a history shortened by a failed listing: with 2 entries and index 3,
        // the decrement gives 2 and the clamp gives 1. Callers check hasBack first, since from
        // index 0 the get below would throw.
        historyIndex--;
        if (historyIndex >= pathHistory.size()) {
            historyIndex = pathHistory.size() - 1;
        }
        changeDirectory(pathHistory.get(historyIndex));
    }

    public boolean hasForward() {
        // True while entries follow the current one; with one entry at index 0, 0 < 0 is false.
        return historyIndex < pathHistory.size() - 1;
    }

    public boolean hasBack() {
        return historyIndex > 0 && pathHistory.size() > 0;
    }

    public void navigateTo(String fileName) {
        // CD records the resulting directory in the history when the task finishes, unlike
        // changeDirectory.
        new SftpTask().executeOnExecutor(executor, Operations.CD, fileName);
    }

    public void goHome() {
        // The first ROOT result sets rootPath in onPostExecute.
        if (rootPath == null) {
            new SftpTask().executeOnExecutor(executor, Operations.ROOT);
        } else {
            callback.onRootDirectory(rootPath);
        }
    }

    public abstract void calculateSize(final String path, List<TerminalTransport> models, SftpCallback sizeCallback);

    public void createFolder(final String path) {
        new SftpTask().executeOnExecutor(executor, Operations.CREATE, path);
    }

    public abstract void changePermissions(final String model, final int permission);

    public void changeStorageClass(final String modelAbsPath, final StorageClass storageClass, StorageClassCallback callback) {

    }

    public void fetchStorageClass(final String modelAbsPath, StorageClassCallback callback) {

    }

    public abstract void rename(final String from, final String to);

    public void downloadFiles(String sourcePath, List<TerminalTransport> models, String targetPath, SftpProgressListener progressMonitor) {
        // sourcePath and targetPath become path and target in doInBackground; the listener
        // receives the total byte count before any item is transferred.
        new SftpTask(models, progressMonitor).executeOnExecutor(executor, Operations.COPY_TO_LOCAL, sourcePath, targetPath);
    }

    public abstract boolean executeCommand(String command, TerminalSession commandCallback);

    public boolean sendCommand(String command) {
        // Passes no terminal session, leaving the choice of where the command runs to
        // executeCommand.
        return executeCommand(command, null);
    }

    public void deleteFiles(List<TerminalTransport> models) {
        // The current directory is passed as the parent of every selected entry, and the task is
        // built without a progress listener.
        new SftpTask(models).executeOnExecutor(executor, Operations.DELETE, currentPath);
    }

    public void uploadFiles(String currentPath, List<TerminalTransport> models, String targetPath, SftpProgressListener progressMonitor) {
        new SftpTask(models, progressMonitor).executeOnExecutor(executor, Operations.COPY_FROM_LOCAL, currentPath, targetPath);
    }

    public void setCallback(SftpView callback) {
        this.callback = callback;
    }

    public abstract String resolveCurrentPath();

    /**
     * LS changes the session directory and updates currentPath but does not touch pathHistory.
     * This is how goBack and goForward move through the history without rewriting it.
     */
    protected void changeDirectory(String path) {
        new SftpTask().executeOnExecutor(executor, Operations.LS, path);
    }

    public abstract void connect();

    public abstract long getSessionId();

    public abstract TerminalSession getTerminalSession();

    public String getHostName() {
        return null;
    }

    public Connection getConnection() {
        return null;
    }

    /**
     * Called when the panel lets go of this client. The session stays open for the next one.
     */
    public void disconnect() {
    }

    /**
     * Operation codes carried as the first task parameter; the connection-failure code 66 used by
     * SftpTask lies outside this table.
     */
    protected static class Operations {
        static final int CD = 0;
        static final int LS = 1;
        static final int LIST_FILES = 2;
        static final int CWD = 3;
        static final int CREATE = 6;
        public static final int RENAME = 7;
        static final int COPY_TO_LOCAL = 9;
        static final int COPY_FROM_LOCAL = 11;
        static final int DELETE = 12;
        static final int ROOT = 13;
        static final int PERMISSIONS = 14;
        public static final int SIZE_CALCULATION = 15;
        static final int STORAGE = 16;
        static final int ACCESS = 17;
    }

    /**
     * One background operation. doInBackground unpacks the parameters and runs the session call,
     * onProgressUpdate reports a failed item together with a click listener, and onPostExecute
     * forwards the final result to callback. The flags, result and models belong to this instance.
     */
    public class SftpTask extends SftpAsyncTask<Object, Object, Object> {
        private int operation;
        /**
         * Full path of the last failed item, shown with its failure.
         */
        private String currentItemPath = "";
        /**
         * Error text from the last session call, where empty means success; read by
         * onProgressUpdate and by the LIST_FILES result step.
         */
        private String result = "";
        /**
         * Selection passed by the caller; copy and delete tasks replace it with the expanded list.
         */
        private List<TerminalTransport> models;
        private SftpProgressListener progressMonitor;
        /**
         * Set by the click listener and read by the loop after its wait. resetFlags clears the
         * other three before each item, but skipAllRequested stays set for the rest of the task
         * and suppresses further prompts.
         */
        private boolean skipRequested = false;
        private boolean skipAllRequested = false;
        private boolean retryRequested = false;
        private boolean cancelRequested = false;

        public SftpTask() {

        }

        public SftpTask(List<TerminalTransport> models) {
            this.models = models;
        }

        public SftpTask(List<TerminalTransport> models, SftpProgressListener progressMonitor) {
            this(models);
            this.progressMonitor = progressMonitor;
        }

        /**
         * Clicks on views with ids other than the four buttons change nothing and do not wake the
         * waiting loop.
         */
        private View.OnClickListener createActionListener() {
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    synchronized (lock) {
                        switch (v.getId()) {
                            case R.id.btnSkipAll:
                                skipAllRequested = true;
                                lock.notifyAll();
                                break;
                            case R.id.btnSkip:
                                skipRequested = true;
                                lock.notifyAll();
                                break;
                            case R.id.btnRetry:
                                retryRequested = true;
                                lock.notifyAll();
                                break;
                            case R.id.btnCancel:
                                cancelRequested = true;
                                lock.notifyAll();
                                break;
                        }
                    }
                }
            };
        }

        /**
         * Run before each item, a retried one included, so a choice applies only to the item that
         * prompted it.
         */
        private void resetFlags() {
            skipRequested = false;
            retryRequested = false;
            cancelRequested = false;
        }

        @Override
        protected Object doInBackground(Object... parameters) {
            // Parameters are positional: [0] is the operation code, [1] a path, and [2] a target
            // path or, for PERMISSIONS, an int. LIST_FILES, CWD and ROOT carry no extras. For
            // example RENAME gets from in path and to in target, and DELETE gets currentPath in
            // path.
            operation = (int) parameters[0];
            String path = "", target = "";
            int permissions = 0;
            switch (operation) {
                case Operations.LS:
                case Operations.CD:
                case Operations.CREATE:
                case Operations.COPY_TO_LOCAL:
                case Operations.COPY_FROM_LOCAL:
                case Operations.DELETE:
                case Operations.SIZE_CALCULATION:
                case Operations.RENAME:
                    path = (String) parameters[1];
                    if (parameters.length > 2) {
                        target = (String) parameters[2];
                    }
                    break;
                case Operations.PERMISSIONS: {
                    path = (String) parameters[1];
                    permissions = (int) parameters[2];
                    break;
                }
            }
            // Runs after unpacking. Overwriting operation makes onPostExecute call onError instead
            // of the handler for the requested operation.
            if (!session.isConnected()) {
                // reported to the view as error code 66
                operation = 66;
                return false;
            }
            switch (operation) {
                case Operations.CD:
                case Operations.LS:
                    // An empty reply means the change failed. Returning null makes the CD result
                    // step ignore it and the LS result step report false.
                    path = session.changeDirectory(path);
                    if (!TextUtils.isEmpty(path)) {
                        currentPath = path;
                    } else {
                        return null;
                    }
                    // falls through: the resulting working directory is returned
                case Operations.CWD:
                    return session.getCurrentPath();
                case Operations.ROOT:
                    // onPostExecute caches this value as rootPath.
                    return session.getHomePath();
                case Operations.CREATE:
                    return session.createDirectory(path);
                case Operations.SIZE_CALCULATION:
                    return session.calculateSize(path, models);
                case Operations.PERMISSIONS:
                    // Both calls work relative to currentPath as read when the task runs.
                    return session.changePermissions(currentPath, path, permissions);
                case Operations.RENAME:
                    return session.rename(currentPath, path, target);
                case Operations.LIST_FILES: {
                    ArrayList<TerminalTransport> models = new ArrayList<>();
                    // listFiles fills models and returns an error text; empty text means success.
                    result = session.listFiles(listingOptions, models, currentPath);
                    if (TextUtils.isEmpty(result)) {
                        return models;
                    } else {
                        // On failure the history steps back one entry, the session and currentPath
                        // return to it, and the entry after it is dropped. Example: history [/,
                        // /a, /a/b] at index 2 and the listing fails, so the index becomes 1, the
                        // directory /a, and entry 2 is removed, leaving [/, /a]. Index 1 goes to
                        // 0, and index 0 stays 0.
                        historyIndex = historyIndex > 1 ? historyIndex - 1 : 0;
                        session.changeDirectory(pathHistory.get(historyIndex));
                        currentPath = pathHistory.get(historyIndex);
                        pathHistory.remove(Math.min(historyIndex + 1, pathHistory.size() - 1));
                    }
                    // The list is returned even after a failure; the result step passes it along
                    // with the error text.
                    return models;
                }
                case Operations.COPY_TO_LOCAL:
                    // Total bytes are counted from the unexpanded selection before expansion.
                    long size = session.calculateSize(path, models);
                    progressMonitor.onTotalBytes(size);
                    // From here models is the expanded list that the loop walks.
                    models = session.expandFiles(path, models);
                    for (TerminalTransport model : models) {
                        logging.core.Logger.debug("Copy to local %s", model.getPath());
                    }
                    View.OnClickListener actionListener = createActionListener();
                    // The loop also ends when the progress listener reports cancellation, which is
                    // checked before each item.
                    for (int i = 0; i < models.size() && !progressMonitor.isCancelled(); i++) {
                        resetFlags();
                        TerminalTransport model = models.get(i);
                        result = session.download(path, model.getPath(), model.isDirectory(), target, progressMonitor);
                        // publishProgress and wait both happen while holding the lock, so the
                        // click handler cannot take the lock and notify until wait has released
                        // it. A click therefore cannot arrive before this thread is waiting.
                        synchronized (lock) {
                            if (!TextUtils.isEmpty(result) && !skipAllRequested) {
                                currentItemPath = String.format("%s/%s", session.getCurrentPath(), model.getPath());
                                publishProgress(actionListener);
                                try {
                                    // Blocks until a button click notifies. An interrupt is
                                    // printed, and the loop then goes on with whatever flags are
                                    // set.
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (skipRequested || skipAllRequested) {
                            continue;
                        }
                        // i-- cancels the loop's i++ so the same item is tried again; for example
                        // i=2 becomes 1 and then 2.
                        if (retryRequested) {
                            i--;
                            continue;
                        }
                        // Cancel ends the loop; the task still returns an empty result.
                        if (cancelRequested) {
                            break;
                        }
                    }
                    for (TerminalTransport model : models)
                        logging.core.Logger.debug("Copy file %s", model.getPath());

                    // The empty string reaches onPostExecute, which reports the download as
                    // finished with no error text.
                    return "";
                case Operations.COPY_FROM_LOCAL:
                    // Uses the local size and local expansion, since the sources are on this
                    // device.
                    size = session.calculateLocalSize(path, models);
                    progressMonitor.onTotalBytes(size);
                    models = session.expandLocalFiles(path, models);
                    actionListener = createActionListener();
                    for (TerminalTransport model : models) {
                        logging.core.Logger.debug("Copy from local %s", model.getPath());
                    }
                    for (int i = 0; i < models.size() && !progressMonitor.isCancelled(); i++) {
                        resetFlags();
                        TerminalTransport model = models.get(i);
                        final String fromPath;
                        // For a file, the destination is target plus the folder part of its
                        // relative path: target /home/u and path docs/a.txt give /home/u/docs/,
                        // and a path with no slash gives /home/u/. A directory gets target plus
                        // its full relative path.
                        if (!model.isDirectory()) {
                            int lastIndex = model.getPath().lastIndexOf("/");
                            fromPath = String.format("%s/%s", target, model.getPath().substring(0, lastIndex + 1));
                        } else {
                            fromPath = String.format("%s/%s", target, model.getPath());
                        }
                        // The source is path joined with the entry's relative path.
                        result = session.upload(String.format("%s/%s", path, model.getPath()), model.isDirectory(), fromPath, progressMonitor);
                        synchronized (lock) {
                            if (!TextUtils.isEmpty(result) && !skipAllRequested) {
                                currentItemPath = String.format("%s/%s", path, model.getPath());
                                publishProgress(actionListener);
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (skipRequested || skipAllRequested) {
                            continue;
                        }
                        if (retryRequested) {
                            i--;
                            continue;
                        }
                        if (cancelRequested) {
                            break;
                        }
                    }
                    return "";
                case Operations.DELETE:
                    actionListener = createActionListener();
                    // DELETE tasks have no progress listener, so this loop has no cancellation
                    // check through one; only the cancel button ends it early.
                    models = session.expandFiles(path, models);
                    // Reversing makes deletion run from the last expanded entry back to the first,
                    // so where a directory is listed before its contents, the contents go first.
                    Collections.reverse(models);
                    for (TerminalTransport model : models) {
                        logging.core.Logger.debug("Delete Models %s", model.getPath());
                    }
                    // The size is read once because the loop never changes the list.
                    for (int i = 0, size0 = models.size(); i < size0; i++) {
                        resetFlags();
                        TerminalTransport model = models.get(i);
                        result = session.delete(path, model.getPath(), model.isDirectory());
                        synchronized (lock) {
                            if (!TextUtils.isEmpty(result) && !skipAllRequested) {
                                currentItemPath = String.format("%s/%s", session.getCurrentPath(), model.getPath());
                                publishProgress(actionListener);
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (skipRequested || skipAllRequested) {
                            continue;
                        }
                        if (retryRequested) {
                            i--;
                            continue;
                        }
                        if (cancelRequested) {
                            break;
                        }
                    }
                    return "";
                // These codes do nothing here and end with an empty result.
                case Operations.STORAGE:
                case Operations.ACCESS:
                    return "";
            }
            // Reached for codes that no case handles.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Dispatches on operation, which doInBackground may have changed to 66.
            switch (operation) {
                case Operations.PERMISSIONS:
                    callback.onPermissionsChanged((String) result);
                    break;
                case Operations.COPY_FROM_LOCAL:
                    callback.onUploadResult("", (String) result, null);
                    break;
                case Operations.DELETE:
                    callback.onDeleteResult("", (String) result, null);
                    break;
                case Operations.COPY_TO_LOCAL:
                    callback.onDownloadResult("", (String) result, null);
                    break;
                case Operations.CWD:
                case Operations.ROOT:
                    String cwd = (String) result;
                    // Only the first CWD or ROOT result seeds an empty history.
                    if (pathHistory.size() == 0) {
                        pathHistory.add(cwd);
                    }
                    if (operation == Operations.CWD) {
                        callback.onCurrentDirectory(cwd);
                    } else {
                        rootPath = cwd;
                        callback.onRootDirectory(cwd);
                    }
                    break;
                case Operations.SIZE_CALCULATION:
                    sizeCallback.onSizeCalculated((Long) result);
                    break;
                case Operations.CD:
                    // A failed directory change gives null and leaves both the history and the
                    // view unchanged.
                    if (result == null) {
                        return;
                    }
                    String path = (String) result;
                    /**
                     * if the current history element is not the last, remove the elements after it
                     */
                    if (historyIndex != pathHistory.size() - 1) {
                        // Removes size - historyIndex - 1 entries from the end. With [/, /a, /a/b]
                        // at index 0, the loop runs for i = 1 and 2, leaving [/].
                        for (int i = historyIndex, size = pathHistory.size(); ++i < size; ) {
                            pathHistory.remove(pathHistory.size() - 1);
                        }
                    }
                    // A path equal to the last entry is not added twice; either way the index
                    // points at the last entry.
                    if (pathHistory.size() == 0 || !pathHistory.get(pathHistory.size() - 1).equals(path)) {
                        pathHistory.add(path);
                    }
                    historyIndex = pathHistory.size() - 1;

                    callback.onDirectoryChanged(!TextUtils.isEmpty(path));
                    break;
                case Operations.LS:
                    // LS results do not change the history; goBack and goForward have already set
                    // historyIndex.
                    callback.onDirectoryChanged(!TextUtils.isEmpty((String) result));
                    break;
                case 66:
                    callback.onError(operation);
                    break;
                case Operations.CREATE:
                    callback.onFolderCreated((String) result);
                    break;
                case Operations.RENAME:
                    callback.onRenamed((String) result);
                    break;
                case Operations.LIST_FILES:
                    // Passes the listing together with the error text from this task's result
                    // field, not from the parameter.
                    callback.onFilesListed((List) result, this.result);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            super.onProgressUpdate(progress);
            // The only progress item is the click listener that doInBackground publishes after a
            // failed item; the view must route one of the four button clicks to it to resume the
            // task.
            final View.OnClickListener actionListener = (View.OnClickListener) progress[0];
            switch (operation) {
                case Operations.COPY_TO_LOCAL:
                    callback.onDownloadResult(result, currentItemPath, actionListener);
                    break;
                case Operations.COPY_FROM_LOCAL:
                    callback.onUploadResult(result, currentItemPath, actionListener);
                    break;
                case Operations.DELETE:
                    callback.onDeleteResult(result, currentItemPath, actionListener);
                    break;
            }
        }
    }
}
