/*
 * Presents one S3 bucket as a file system. key() and prefix() turn absolute paths into object
 * keys, and every file operation becomes one or more client calls on those keys. Listings use "/"
 * as the delimiter, so deeper keys are grouped into common prefixes that show as folders, and
 * truncated results are followed page by page. Renaming a folder copies and deletes each object
 * under it. connect() and disconnect() do nothing, because the client arrives ready to use.
 */
package com.valmenex.terminal.transport.s3;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.jcraft.jsch.SftpProgressMonitor;
import com.valmenex.terminal.sessions.SftpSession;
import com.valmenex.terminal.transport.common.api.Transport;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The files of one S3 bucket. Folders are key prefixes ending in "/": "/docs/a.txt" is the key
 * "docs/a.txt", and an empty object "docs/" marks a folder made here. The client comes set up
 * (credentials, endpoint); every call goes over the network.
 */
public class S3Transport implements Transport, SftpSession.FileSystem {

    private final AmazonS3Client client;
    /**
     * Only the bucket's name is kept, and every request names it.
     */
    private final String bucket;

    public S3Transport(AmazonS3Client client, Bucket bucket) {
        this.client = client;
        this.bucket = bucket.getName();
    }

    /** The key of an absolute path, "." and ".." resolved: "/a/../b/" gives "b". */
    private static String key(String path) {
        // ".." drops the last part, and at the top pollLast() on an empty deque does nothing, so
        // "/../a" gives "a". Example: "/a/b/../c" gives "a/c", and "/" gives "".
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                parts.pollLast();
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        return String.join("/", parts);
    }

    private static String prefix(String path) {
        String key = key(path);
        // The top gives "" so that a listing covers the whole bucket; "/docs" gives "docs/".
        return key.isEmpty() ? "" : key + "/";
    }

    private ObjectListing listing(String prefix, String delimiter, int max) {
        // A null marker starts at the first key; max caps the keys in one page.
        return client.listObjects(new ListObjectsRequest(bucket, prefix, null, delimiter, max));
    }

    /** Every object under prefix, page after page. */
    private List<S3ObjectSummary> objects(String prefix, String delimiter) {
        List<S3ObjectSummary> objects = new ArrayList<>();
        ObjectListing listing = listing(prefix, delimiter, 1000);
        objects.addAll(listing.getObjectSummaries());
        while (listing.isTruncated()) {
            listing = client.listNextBatchOfObjects(listing);
            objects.addAll(listing.getObjectSummaries());
        }
        return objects;
    }

    @Override
    public List<TerminalTransport> list(String folder) {
        String prefix = prefix(folder);
        List<TerminalTransport> entries = new ArrayList<>();
        // The "/" delimiter keeps only direct children as objects; anything deeper comes back once
        // as a common prefix.
        ObjectListing listing = listing(prefix, "/", 1000);
        while (true) {
            for (String common : listing.getCommonPrefixes()) {
                // Example: the common prefix "docs/sub/" under prefix "docs/" gives "sub"; the
                // modes mark a directory 0755 and a regular file 0644.
                String name = common.substring(prefix.length(), common.length() - 1);
                entries.add(new TerminalTransport(name, name, 0, true, 040755));
            }
            for (S3ObjectSummary object : listing.getObjectSummaries()) {
                String name = object.getKey().substring(prefix.length());
                // Skips the folder's own marker object, whose key equals the prefix.
                if (!name.isEmpty()) {
                    entries.add(new TerminalTransport(name, name, object.getSize(), false, 0100644));
                }
            }
            if (!listing.isTruncated()) {
                return entries;
            }
            listing = client.listNextBatchOfObjects(listing);
        }
    }

    @Override
    public String resolve(String path) throws Exception {
        String prefix = prefix(path);
        // The top always resolves; any other path needs at least one key under its prefix, so a
        // single result is enough.
        if (!prefix.isEmpty()) {
            ObjectListing listing = listing(prefix, "/", 1);
            if (listing.getObjectSummaries().isEmpty() && listing.getCommonPrefixes().isEmpty()) {
                throw new FileNotFoundException(path);
            }
        }
        // Returns the normalised path, e.g. "/a/../b/" gives "/b".
        return "/" + key(path);
    }

    @Override
    public String getHome() {
        return "/";
    }

    @Override
    public void createDirectory(String path) {
        ObjectMetadata metadata = new ObjectMetadata();
        // The length is given up front because the marker's body is empty.
        metadata.setContentLength(0);
        client.putObject(bucket, prefix(path), new ByteArrayInputStream(new byte[0]), metadata);
    }

    /** A folder is renamed object by object. */
    @Override
    public void rename(String from, String to) {
        String source = prefix(from);
        // If nothing lies under the prefix, from is treated as a single object and moved by copy
        // then delete.
        List<S3ObjectSummary> inside = objects(source, null);
        if (inside.isEmpty()) {
            client.copyObject(bucket, key(from), bucket, key(to));
            client.deleteObject(bucket, key(from));
        }
        for (S3ObjectSummary object : inside) {
            // Example: moving "/docs" to "/new" turns "docs/x/y" into "new/x/y" and the marker
            // "docs/" into "new/"; the copy comes before the delete, so a failed copy leaves the
            // source in place.
            client.copyObject(bucket, object.getKey(), bucket, prefix(to) + object.getKey().substring(source.length()));
            client.deleteObject(bucket, object.getKey());
        }
    }

    /** A folder's own marker goes; what was inside is deleted first by the caller. */
    @Override
    public void delete(String path, boolean isDirectory) {
        // Folder markers are keyed with a trailing "/", and files are not.
        client.deleteObject(bucket, isDirectory ? prefix(path) : key(path));
    }

    /** Objects have no permission bits. */
    @Override
    public void chmod(String path, int permissions) {
    }

    @Override
    public void download(String path, String localPath, SftpProgressMonitor monitor) throws IOException {
        S3Object object = client.getObject(bucket, key(path));
        // The object's content length is passed along as the total size of the transfer.
        SftpSession.copy(object.getObjectContent(), new FileOutputStream(localPath), path, localPath,
                object.getObjectMetadata().getContentLength(), monitor);
    }

    @Override
    public void upload(String localPath, String path, SftpProgressMonitor monitor) throws IOException {
        File file = new File(localPath);
        ObjectMetadata metadata = new ObjectMetadata();
        // The length comes from the local file so that S3 knows the size before the body is read.
        metadata.setContentLength(file.length());
        monitor.init(SftpProgressMonitor.PUT, localPath, path, file.length());
        // Counts bytes as the client reads them from the file and passes each count to the
        // monitor.
        try (InputStream counted = new FilterInputStream(new FileInputStream(file)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) {
                    monitor.count(n);
                }
                return n;
            }
        }) {
            client.putObject(new PutObjectRequest(bucket, key(path), counted, metadata));
        } finally {
            // end() runs even when the upload fails.
            monitor.end();
        }
    }

    /** Standard when S3 names none. */
    public StorageClass getStorageClass(String path) {
        String storageClass = client.getObjectMetadata(bucket, key(path)).getStorageClass();
        return storageClass != null ? StorageClass.fromValue(storageClass) : StorageClass.Standard;
    }

    /** Copies the object onto itself in the new class, keeping its type and user metadata. */
    public void setStorageClass(String path, StorageClass storageClass) {
        ObjectMetadata old = client.getObjectMetadata(bucket, key(path));
        // Copying with new metadata replaces the old metadata, so only the content type and user
        // metadata are carried over.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(old.getContentType());
        metadata.setUserMetadata(old.getUserMetadata());
        // Source and destination are the same key; S3 accepts such a copy because the storage
        // class and metadata change.
        client.copyObject(new CopyObjectRequest(bucket, key(path), bucket, key(path))
                .withStorageClass(storageClass).withNewObjectMetadata(metadata));
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        // There is no session to lose, so this always reports connected.
        return true;
    }

    /** None: a bucket has no terminal. */
    @Override
    public TransportType getTransportType() {
        return null;
    }
}
