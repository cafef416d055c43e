package com.valmenex.terminal.transport.sftp.entries;

/**
 * An entry of a file listing. The path is relative to the folder that was listed: the name for a
 * listed entry, "dir/file" for one found inside a selected folder. The mode holds the file type and
 * permission bits as stat gives them.
 */
public class TerminalTransport {
    private static final int TYPE_MASK = 0170000;
    private static final int SYMLINK = 0120000;

    private final String name;
    private final String path;
    private final long size;
    private final boolean directory;
    private final int mode;

    public TerminalTransport(String name, String path, long size, boolean directory, int mode) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.directory = directory;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSymlink() {
        return (mode & TYPE_MASK) == SYMLINK;
    }

    /** The permission bits, e.g. 0644. */
    public int getPermissions() {
        return mode & 07777;
    }
}
