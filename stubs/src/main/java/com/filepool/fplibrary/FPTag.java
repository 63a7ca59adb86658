/*
 * Stand-in for the content-addressed store client library's tag. Part of the small working
 * replacement in this package: blobs are kept as files in the cluster folder named by the system
 * property com.filepool.fplibrary.stub.dir (see FPPool).
 */
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A tag of a clip, which may hold one blob.
 */
public class FPTag {
    private final FPClip clip;
    private final Node node;
    private boolean closed = false;

    /**
     * Adds a tag with the given name below the parent tag.
     */
    public FPTag(FPTag parent, String tagName) throws FPLibraryException {
        if (parent == null || tagName == null || tagName.length() == 0) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "parent tag or tag name missing");
        }
        parent.checkOpen();
        this.clip = parent.clip;
        this.node = new Node(parent.node, tagName);
        parent.node.children.add(this.node);
    }

    FPTag(FPClip clip, Node node) {
        this.clip = clip;
        this.node = node;
    }

    public String getTagName() throws FPLibraryException {
        checkOpen();
        return node.name;
    }

    /**
     * The tag's attributes as name, value, name, value...
     */
    public String[] getAttributes() throws FPLibraryException {
        checkOpen();
        return node.attrs.toArray(new String[node.attrs.size()]);
    }

    public FPTag getFirstChild() throws FPLibraryException {
        checkOpen();
        return node.children.isEmpty() ? null : new FPTag(clip, node.children.get(0));
    }

    public FPTag getSibling() throws FPLibraryException {
        checkOpen();
        if (node.parent == null) {
            return null;
        }
        List<Node> siblings = node.parent.children;
        int i = siblings.indexOf(node);
        return i + 1 < siblings.size() ? new FPTag(clip, siblings.get(i + 1)) : null;
    }

    /**
     * The size of the tag's blob, -1 when it has none.
     */
    public long getBlobSize() throws FPLibraryException {
        checkOpen();
        return node.blob == null ? -1L : node.size;
    }

    /**
     * Stores the bytes of the stream as the tag's blob, under the SHA-256 of the bytes. No option
     * changes how it is kept.
     */
    public void BlobWrite(FPFileInputStream in, long options) throws FPLibraryException {
        checkOpen();
        if (in == null) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "no stream");
        }
        if (node.blob != null) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "the tag already holds a blob");
        }
        if (!clip.getPool().allows("write")) {
            throw new FPLibraryException(FPLibraryException.NOT_ALLOWED, "the cluster does not allow writes");
        }
        File dir = FPPool.blobsDir();
        File tmp = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            tmp = File.createTempFile("blob", ".part", dir);
            long size = 0L;
            OutputStream out = new DigestOutputStream(new FileOutputStream(tmp), md);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    size += n;
                }
            } finally {
                out.close();
            }
            String address = hex(md.digest());
            synchronized (FPPool.STORE_LOCK) {
                File f = blobFile(address);
                if (f.isFile()) {
                    tmp.delete();
                } else if (!tmp.renameTo(f)) {
                    throw new IOException("cannot keep blob " + address);
                }
            }
            tmp = null;
            node.blob = address;
            node.size = size;
        } catch (IOException e) {
            throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot write the blob of tag " + node.name, e);
        } catch (NoSuchAlgorithmException e) {
            throw new FPLibraryException(FPLibraryException.STORE_FAILED, "no SHA-256", e);
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    public void BlobRead(OutputStream out, long options) throws FPLibraryException {
        checkOpen();
        BlobReadPartial(out, 0L, node.size, options);
    }

    /**
     * Writes size bytes of the blob, from offset on, to the stream; the read ends early at the end
     * of the blob.
     */
    public void BlobReadPartial(OutputStream out, long offset, long size, long options) throws FPLibraryException {
        checkOpen();
        if (!clip.getPool().allows("read")) {
            throw new FPLibraryException(FPLibraryException.NOT_ALLOWED, "the cluster does not allow reads");
        }
        if (node.blob == null) {
            throw new FPLibraryException(FPLibraryException.BLOB_NOT_FOUND, "the tag holds no blob");
        }
        if (offset < 0L || size < 0L) {
            throw new FPLibraryException(FPLibraryException.BAD_PARAMETER, "bad offset or size");
        }
        File f = blobFile(node.blob);
        if (!f.isFile()) {
            throw new FPLibraryException(FPLibraryException.BLOB_NOT_FOUND, "blob not found: " + node.blob);
        }
        try {
            RandomAccessFile in = new RandomAccessFile(f, "r");
            try {
                in.seek(offset);
                byte[] buf = new byte[65536];
                long left = size;
                while (left > 0L) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    left -= n;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot read blob " + node.blob, e);
        }
    }

    /**
     * Removes the tag's blob from the store at once, whatever else refers to it.
     */
    public void BlobPurge() throws FPLibraryException {
        checkOpen();
        if (!clip.getPool().allows("purge")) {
            throw new FPLibraryException(FPLibraryException.NOT_ALLOWED, "the cluster does not allow purges");
        }
        if (node.blob == null) {
            throw new FPLibraryException(FPLibraryException.BLOB_NOT_FOUND, "the tag holds no blob");
        }
        synchronized (FPPool.STORE_LOCK) {
            File f = blobFile(node.blob);
            if (f.isFile() && !f.delete()) {
                throw new FPLibraryException(FPLibraryException.STORE_FAILED, "cannot purge blob " + node.blob);
            }
        }
    }

    public void Close() throws FPLibraryException {
        checkOpen();
        closed = true;
    }

    // ------------------------------------------------------------------ package helpers

    private void checkOpen() throws FPLibraryException {
        if (closed) {
            throw new FPLibraryException(FPLibraryException.HANDLE_CLOSED, "the tag is closed");
        }
        clip.checkOpen();
    }

    static File blobFile(String address) {
        return new File(FPPool.blobsDir(), address);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(x & 0xF, 16)));
        }
        return sb.toString();
    }

    /**
     * A tag in a clip's tree.
     */
    static class Node {
        final Node parent;
        final String name;
        final List<String> attrs = new ArrayList<String>();
        final List<Node> children = new ArrayList<Node>();
        String blob;
        long size;

        Node(Node parent, String name) {
            this.parent = parent;
            this.name = name;
        }

        /**
         * The tags below this one, depth first.
         */
        List<Node> descendants() {
            List<Node> l = new ArrayList<Node>();
            for (Node c : children) {
                l.add(c);
                l.addAll(c.descendants());
            }
            return l;
        }

        /**
         * Writes this tree as tag.<i>.* keys, this tag being tag.0, each tag after its parent.
         */
        void write(Properties p) {
            List<Node> all = new ArrayList<Node>();
            all.add(this);
            all.addAll(descendants());
            for (int i = 0; i < all.size(); i++) {
                Node n = all.get(i);
                String k = "tag." + i + ".";
                p.setProperty(k + "name", n.name);
                p.setProperty(k + "parent", Integer.toString(n.parent == null ? -1 : all.indexOf(n.parent)));
                if (n.blob != null) {
                    p.setProperty(k + "blob", n.blob);
                    p.setProperty(k + "size", Long.toString(n.size));
                }
                p.setProperty(k + "attrs", Integer.toString(n.attrs.size()));
                for (int j = 0; j < n.attrs.size(); j++) {
                    p.setProperty(k + "attr." + j, n.attrs.get(j));
                }
            }
            p.setProperty("tag.count", Integer.toString(all.size()));
        }

        /**
         * Reads the tree that write wrote and returns its top tag.
         */
        static Node read(Properties p) {
            int count = Integer.parseInt(p.getProperty("tag.count"));
            List<Node> all = new ArrayList<Node>();
            for (int i = 0; i < count; i++) {
                String k = "tag." + i + ".";
                int parent = Integer.parseInt(p.getProperty(k + "parent"));
                Node n = new Node(parent < 0 ? null : all.get(parent), p.getProperty(k + "name"));
                if (n.parent != null) {
                    n.parent.children.add(n);
                }
                n.blob = p.getProperty(k + "blob");
                if (n.blob != null) {
                    n.size = Long.parseLong(p.getProperty(k + "size"));
                }
                int attrs = Integer.parseInt(p.getProperty(k + "attrs"));
                for (int j = 0; j < attrs; j++) {
                    n.attrs.add(p.getProperty(k + "attr." + j));
                }
                all.add(n);
            }
            return all.get(0);
        }
    }
}
