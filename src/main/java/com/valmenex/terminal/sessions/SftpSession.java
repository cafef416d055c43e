/*
 * Gives one set of blocking file operations over three back ends: SshFiles wraps an SftpClient,
 * DeviceFiles uses java.io and java.nio on this device, and a transport that itself implements
 * FileSystem is used directly. The constructor picks the back end. An SFTP session reads its home
 * folder only after run() connects; the others read it at once. Each operation joins names onto a
 * folder with join, calls the back end inside run(Step) and turns any exception into its message.
 * Size sums and tree copies work on the flat, folder-first lists that expand builds.
 */
package com.valmenex.terminal.sessions;

import android.os.Environment;

import com.amazonaws.services.s3.model.StorageClass;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.AbstractSftpClient;
import com.valmenex.terminal.sessions.base.callbacks.listeners.SessionEventListener;
import com.valmenex.terminal.sessions.common.base.BaseSession;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.files.listing.ListingOptions;
import com.valmenex.terminal.transport.s3.S3Transport;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;
import com.valmenex.terminal.transport.ssh.sftp.SftpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A file session: the files of an SFTP server (over SftpClient), of this device (a LocalTransport)
 * or of an S3 bucket (S3Transport), and copies between them and this device. The operations block
 * (callers run them off the main thread) and answer with an error message, empty on success. Paths
 * are absolute; a name is taken relative to the folder given with it.
 */
public class SftpSession extends BaseSession {

    /** What a file session needs of its transport. */
    public interface FileSystem {
        /** The folder's entries, without "." and "..". */
        List<TerminalTransport> list(String folder) throws Exception;

        /** The absolute path of the folder at path; throws when there is none. */
        String resolve(String path) throws Exception;

        String getHome() throws Exception;

        void createDirectory(String path) throws Exception;

        void rename(String from, String to) throws Exception;

        void delete(String path, boolean isDirectory) throws Exception;

        void chmod(String path, int permissions) throws Exception;

        void download(String path, String localPath, SftpProgressMonitor monitor) throws Exception;

        void upload(String localPath, String path, SftpProgressMonitor monitor) throws Exception;
    }

    /**
     * One back-end call; run(Step) turns its exception into the returned message.
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Shared by every session, since device files hold no state. It is the local side of downloads
     * and the back end when the transport is neither SFTP nor a FileSystem.
     */
    private static final FileSystem DEVICE = new DeviceFiles();

    private final FileSystem files;
    /**
     * The folder that relative paths in changeDirectory and storageClass are joined onto; it
     * starts at home and moves only on a successful changeDirectory.
     */
    private volatile String currentPath;
    private volatile String homePath;
    private SessionEventListener listener;

    public SftpSession(Transport transport) {
        super(transport);
        // An SFTP session stays disconnected here; run() connects it and then reads the home
        // folder.
        if (transport instanceof SftpClient) {
            files = new SshFiles((SftpClient) transport);
        } else {
            // The device's files and a bucket need no connection.
            files = transport instanceof FileSystem ? (FileSystem) transport : DEVICE;
            // When the home folder can't be read, connected stays false and both paths stay null.
            try {
                homePath = currentPath = files.getHome();
                connected = true;
            } catch (Exception e) {
                connected = false;
            }
        }
    }

    /** Told, on the main thread, when connect() has reached the server or failed. */
    public void setSessionListener(SessionEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void run() {
        try {
            transport.connect();
            // Home is read only after connect succeeds, because SshFiles asks the server for it. A
            // failure in either step goes to onError and leaves connected false.
            homePath = currentPath = files.getHome();
            connected = true;
            postToMain(() -> listener.onConnected());
        } catch (Exception e) {
            postToMain(() -> listener.onError(e));
        }
    }

    @Override
    public boolean isConnected() {
        // For SFTP the flag alone is not enough, since the link can drop after connect, so the
        // transport is asked too. Other back ends answer with the flag set in the constructor.
        return connected && (!(files instanceof SshFiles) || transport.isConnected());
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public String getHomePath() {
        return homePath;
    }

    /** The new working folder, or null when path is no folder. */
    public String changeDirectory(String path) {
        try {
            // Relative paths go onto the current folder and absolute ones replace it; for example,
            // "docs" from "/home/u" gives "/home/u/docs". A failed resolve leaves currentPath as
            // it was and returns null.
            return currentPath = files.resolve(join(currentPath, path));
        } catch (Exception e) {
            return null;
        }
    }

    public String createDirectory(String path) {
        return run(() -> files.createDirectory(path));
    }

    public String changePermissions(String folder, String name, int permissions) {
        return run(() -> files.chmod(join(folder, name), permissions));
    }

    public String rename(String folder, String from, String to) {
        return run(() -> files.rename(join(folder, from), join(folder, to)));
    }

    public String delete(String folder, String name, boolean isDirectory) {
        return run(() -> files.delete(join(folder, name), isDirectory));
    }

    /**
     * Lists the folder into entries: ".." first below the root, then folders before files, each
     * by name or by size (largest first); names starting with "." only when hidden files are shown.
     */
    public String listFiles(ListingOptions options, ArrayList<TerminalTransport> entries, String folder) {
        try {
            List<TerminalTransport> listed = new ArrayList<>();
            for (TerminalTransport entry : files.list(folder)) {
                // Filtering comes before sorting, so hidden names never take part in the order.
                if (options.isHiddenShown() || !entry.getName().startsWith(".")) {
                    listed.add(entry);
                }
            }
            // Size order compares b to a, so sizes 10, 300, 5 come out as 300, 10, 5. Name order
            // lowercases with Locale.ROOT, so neither case nor the device locale changes it.
            Comparator<TerminalTransport> order = options.isSortedBySize()
                    ? (a, b) -> Long.compare(b.getSize(), a.getSize())
                    : (a, b) -> a.getName().toLowerCase(Locale.ROOT).compareTo(b.getName().toLowerCase(Locale.ROOT));
            // Folders sort ahead of files; the chosen order then applies only within each group.
            Collections.sort(listed, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : order.compare(a, b));
            // ".." goes in before the sorted list and is left out at "/", which has no parent.
            // entries is appended to, never cleared, and stays untouched when the listing throws.
            if (!"/".equals(folder)) {
                entries.add(new TerminalTransport("..", "..", 0, true, 040755));
            }
            entries.addAll(listed);
            return "";
        } catch (Exception e) {
            return message(e);
        }
    }

    /** The bytes of the files in the entries, folders counted through. */
    public long calculateSize(String folder, List<TerminalTransport> entries) {
        // Sizes come from the expanded list, so files inside folders are counted and folders
        // themselves add nothing.
        return size(expand(files, folder, entries));
    }

    /** As calculateSize, for entries of a folder of this device. */
    public long calculateLocalSize(String folder, List<TerminalTransport> entries) {
        return size(expand(DEVICE, folder, entries));
    }

    /** The entries with everything inside their folders, each folder before its contents. */
    public List<TerminalTransport> expandFiles(String folder, List<TerminalTransport> entries) {
        return expand(files, folder, entries);
    }

    public List<TerminalTransport> expandLocalFiles(String folder, List<TerminalTransport> entries) {
        return expand(DEVICE, folder, entries);
    }

    /** Copies folder/path to target/path on this device (a folder is created). */
    public String download(String folder, String path, boolean isDirectory, String target, SftpProgressMonitor monitor) {
        // path is relative to both folders, so the tree keeps its shape: target "/sdcard/Download"
        // with path "docs/a.txt" gives "/sdcard/Download/docs/a.txt". A folder entry only creates
        // its local folder. Its contents arrive as their own entries, folders first, so each
        // parent already exists.
        String localPath = join(target, path);
        return run(() -> {
            if (isDirectory) {
                DEVICE.createDirectory(localPath);
            } else {
                files.download(join(folder, path), localPath, monitor);
            }
        });
    }

    /** Copies the device's file to target, or into it when target ends with "/"; a folder is created. */
    public String upload(String localPath, boolean isDirectory, String target, SftpProgressMonitor monitor) {
        return run(() -> {
            if (isDirectory) {
                files.createDirectory(target);
            } else {
                // A target ending in "/" gets the device file's name: "/srv/" with "/sdcard/a.txt"
                // gives "/srv/a.txt".
                files.upload(localPath, target.endsWith("/") ? target + new File(localPath).getName() : target, monitor);
            }
        });
    }

    /** A bucket object's storage class, given to the callback on the main thread (null on failure). */
    public void getStorageClass(String path, AbstractSftpClient.StorageClassCallback callback) {
        storageClass(path, null, callback);
    }

    /** Changes a bucket object's storage class; the callback gets it (null on failure). */
    public void setStorageClass(String path, StorageClass storageClass, AbstractSftpClient.StorageClassCallback callback) {
        storageClass(path, storageClass, callback);
    }

    private void storageClass(String path, StorageClass change, AbstractSftpClient.StorageClassCallback callback) {
        // The full path is fixed before the thread starts, so a later changeDirectory doesn't move
        // it.
        String fullPath = join(currentPath, path);
        new Thread(() -> {
            StorageClass result = null;
            try {
                // Only a bucket back end has storage classes. On any other back end this cast
                // throws, which is logged and gives the callback null.
                S3Transport bucket = (S3Transport) files;
                if (change != null) {
                    // After a change the class is read back, so the callback gets what the bucket
                    // now reports rather than the value that was asked for.
                    bucket.setStorageClass(fullPath, change);
                }
                result = bucket.getStorageClass(fullPath);
            } catch (Exception e) {
                logging.core.Logger.e("Storage class of " + fullPath + ": " + e);
            }
            StorageClass storageClass = result;
            postToMain(() -> callback.onStorageClassGet(storageClass));
        }).start();
    }

    private static String run(Step step) {
        try {
            step.run();
            return "";
        } catch (Exception e) {
            return message(e);
        }
    }

    private static String message(Exception e) {
        // Some exceptions carry no message. Their toString keeps the reply non-empty, so callers
        // still see a failure.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static String join(String folder, String name) {
        // Absolute names and a null folder pass through unchanged; otherwise exactly one "/"
        // separates the parts. ("/", "a") gives "/a" and ("/home", "a") gives "/home/a".
        if (name.startsWith("/") || folder == null) {
            return name;
        }
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    /**
     * Depth first, each entry before its contents, with every path relative to the top folder:
     * docs holding a.txt gives docs, then docs/a.txt. Folders that are symlinks are not entered.
     */
    private static List<TerminalTransport> expand(FileSystem fs, String folder, List<TerminalTransport> entries) {
        List<TerminalTransport> all = new ArrayList<>();
        try {
            for (TerminalTransport entry : entries) {
                all.add(entry);
                if (entry.isDirectory() && !entry.isSymlink()) {
                    List<TerminalTransport> inside = new ArrayList<>();
                    for (TerminalTransport child : fs.list(join(folder, entry.getPath()))) {
                        // A child's path is relative to folder, not to its parent, so join(folder,
                        // path) at the next level reaches it.
                        inside.add(new TerminalTransport(child.getName(), entry.getPath() + "/" + child.getName(),
                                child.getSize(), child.isDirectory(), (child.isSymlink() ? 0120000 : 0) | child.getPermissions()));
                    }
                    all.addAll(expand(fs, folder, inside));
                }
            }
        } catch (Exception e) {
            // A failed listing ends the loop at this level, but what was gathered is still
            // returned. Sizes and copies may then cover only part of the tree.
            logging.core.Logger.e("Listing inside " + folder + ": " + e);
        }
        return all;
    }

    private static long size(List<TerminalTransport> entries) {
        long total = 0;
        for (TerminalTransport entry : entries) {
            // Folders add zero because their contents are already in the list.
            total += entry.isDirectory() ? 0 : entry.getSize();
        }
        return total;
    }

    /** Copies a stream as JSch does: the monitor counts the bytes and may stop the copy. */
    public static void copy(InputStream in, OutputStream out, String from, String to, long length, SftpProgressMonitor monitor) throws IOException {
        // Both streams are closed here even on failure, so callers pass freshly opened streams and
        // keep no handles.
        try (InputStream source = in; OutputStream target = out) {
            if (monitor != null) {
                monitor.init(SftpProgressMonitor.PUT, from, to, length);
            }
            byte[] buffer = new byte[32768];
            for (int n; (n = source.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
                // When count returns false the copy stops, and the target keeps only the bytes
                // written so far; end() still runs in finally.
                if (monitor != null && !monitor.count(n)) {
                    break;
                }
            }
        } finally {
            if (monitor != null) {
                monitor.end();
            }
        }
    }

    /** An SFTP server's files, through the SFTP channel of SftpClient. */
    private static final class SshFiles implements FileSystem {
        private final SftpClient client;

        SshFiles(SftpClient client) {
            this.client = client;
        }

        /**
         * SftpClient reports failure with null or false instead of throwing. This turns that into
         * an IOException whose message run(Step) returns.
         */
        private static void check(boolean done) throws IOException {
            if (!done) {
                throw new IOException("Not connected");
            }
        }

        @Override
        public List<TerminalTransport> list(String folder) throws Exception {
            List<ChannelSftp.LsEntry> listed = client.listFiles(folder);
            check(listed != null);
            List<TerminalTransport> entries = new ArrayList<>();
            for (ChannelSftp.LsEntry entry : listed) {
                String name = entry.getFilename();
                // The server's listing includes "." and ".."; dropping them keeps the FileSystem
                // contract.
                if (!name.equals(".") && !name.equals("..")) {
                    entries.add(new TerminalTransport(name, name, entry.getAttrs().getSize(),
                            entry.getAttrs().isDir(), entry.getAttrs().getPermissions()));
                }
            }
            return entries;
        }

        @Override
        public String resolve(String path) throws Exception {
            // A null answer becomes an exception, so changeDirectory returns null and keeps its
            // folder.
            String resolved = client.changeDirectory(path);
            check(resolved != null);
            return resolved;
        }

        @Override
        public String getHome() throws Exception {
            return client.getHomeDirectory();
        }

        @Override
        public void createDirectory(String path) throws Exception {
            check(client.createDirectory(path));
        }

        @Override
        public void rename(String from, String to) throws Exception {
            check(client.rename(from, to));
        }

        @Override
        public void delete(String path, boolean isDirectory) throws Exception {
            check(client.remove(path, isDirectory));
        }

        @Override
        public void chmod(String path, int permissions) throws Exception {
            check(client.chmod(path, permissions));
        }

        @Override
        public void download(String path, String localPath, SftpProgressMonitor monitor) throws Exception {
            check(client.download(path, localPath, monitor));
        }

        @Override
        public void upload(String localPath, String path, SftpProgressMonitor monitor) throws Exception {
            // The device's file is the source of the put, the server's path its destination.
            check(client.upload(localPath, false, path, monitor));
        }
    }

    /** This device's files (the file side of a LocalTransport). */
    private static final class DeviceFiles implements FileSystem {

        /**
         * Index i stands for bit 1 << i of a Unix mode: bits 0 to 2 are for others, 3 to 5 for the
         * group, 6 to 8 for the owner, each as execute, write, read. So 0755 (binary 111 101 101)
         * sets every owner bit plus read and execute for group and others.
         */
        private static final PosixFilePermission[] BITS = {
                PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
                PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
                PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};

        private static void check(boolean done, String what, String path) throws IOException {
            if (!done) {
                throw new IOException("Cannot " + what + " " + path);
            }
        }

        @Override
        public List<TerminalTransport> list(String folder) throws Exception {
            File[] listed = new File(folder).listFiles();
            check(listed != null, "read", folder);
            List<TerminalTransport> entries = new ArrayList<>();
            for (File file : listed) {
                Path path = file.toPath();
                // These are the POSIX type bits for a symbolic link, a folder and a regular file.
                // The link test comes first because File.isDirectory follows links.
                int mode = Files.isSymbolicLink(path) ? 0120000 : file.isDirectory() ? 040000 : 0100000;
                // NOFOLLOW_LINKS reads a link's own permissions rather than those of its target.
                Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
                for (int bit = 0; bit < BITS.length; bit++) {
                    mode |= permissions.contains(BITS[bit]) ? 1 << bit : 0;
                }
                entries.add(new TerminalTransport(file.getName(), file.getName(), file.length(), file.isDirectory(), mode));
            }
            return entries;
        }

        @Override
        public String resolve(String path) throws Exception {
            // getCanonicalFile removes "." and ".." and follows links, so the returned path names
            // the real folder.
            File folder = new File(path).getCanonicalFile();
            check(folder.isDirectory(), "open", path);
            return folder.getPath();
        }

        @Override
        public String getHome() {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        @Override
        public void createDirectory(String path) throws Exception {
            // mkdir creates a single level, so the parent must already exist; expand's
            // folder-first order ensures that during tree copies.
            check(new File(path).mkdir(), "create", path);
        }

        @Override
        public void rename(String from, String to) throws Exception {
            // An existing target counts as a failure, so a rename never replaces another file.
            check(!new File(to).exists() && new File(from).renameTo(new File(to)), "rename", from);
        }

        @Override
        public void delete(String path, boolean isDirectory) throws Exception {
            // File.delete removes a folder only when it is empty; isDirectory plays no part here.
            check(new File(path).delete(), "delete", path);
        }

        @Override
        public void chmod(String path, int permissions) throws Exception {
            // Only the mode's low nine bits are read; higher bits, such as the file type, are
            // ignored.
            Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
            for (int bit = 0; bit < BITS.length; bit++) {
                if ((permissions & 1 << bit) != 0) {
                    set.add(BITS[bit]);
                }
            }
            Files.setPosixFilePermissions(new File(path).toPath(), set);
        }

        @Override
        public void download(String path, String localPath, SftpProgressMonitor monitor) throws Exception {
            // Both paths are on this device, so a download is a plain stream copy, with the source
            // length as the monitor's total.
            copy(new FileInputStream(path), new FileOutputStream(localPath), path, localPath, new File(path).length(), monitor);
        }

        @Override
        public void upload(String localPath, String path, SftpProgressMonitor monitor) throws Exception {
            // Reuses download in upload order: the device file at localPath is copied to path.
            download(localPath, path, monitor);
        }
    }
}
