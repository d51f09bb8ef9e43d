// Stand-in for the Siemens com.siemens.mp.io.File API on a desktop: drive "a:" is the folder "a"
// under the folder named by system property siemens.fs.root (default: java.io.tmpdir/siemens-fs).
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class File {

    public static final String ROOT_PROPERTY = "siemens.fs.root";

    /** Open files by descriptor; a file's first write cuts it there, so writing replaces it. */
    private static final Map<Integer, Handle> OPEN = new HashMap<Integer, Handle>();
    private static int nextFd = 1;

    private static class Handle {
        final RandomAccessFile file;
        boolean written;

        Handle(RandomAccessFile file) {
            this.file = file;
        }
    }

    /** Lists a folder given as "a:\Pictures\" (the trailing backslash may be left out). */
    public String[] list(String path) throws IOException {
        java.io.File dir = toHost(path);
        String[] names = dir.list();
        if (names == null) {
            throw new IOException("not a folder: " + path);
        }
        Arrays.sort(names);
        return names;
    }

    /** Opens a file for reading and writing, creating it (and its folders) if missing. */
    public int open(String path) throws IOException {
        java.io.File f = toHost(path);
        if (f.isDirectory()) {
            throw new IOException("a folder: " + path);
        }
        f.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        synchronized (OPEN) {
            int fd = nextFd++;
            OPEN.put(fd, new Handle(raf));
            return fd;
        }
    }

    public int length(int fd) throws IOException {
        return (int) handle(fd).file.length();
    }

    /** Reads up to len bytes; reading at the end of the file is an error. */
    public int read(int fd, byte[] buf, int off, int len) throws IOException {
        int n = handle(fd).file.read(buf, off, len);
        if (n < 0 && len > 0) {
            throw new IOException("end of file");
        }
        return Math.max(n, 0);
    }

    public int write(int fd, byte[] buf, int off, int len) throws IOException {
        Handle h = handle(fd);
        if (!h.written) {
            h.file.setLength(h.file.getFilePointer());
            h.written = true;
        }
        h.file.write(buf, off, len);
        return len;
    }

    public void close(int fd) throws IOException {
        Handle h;
        synchronized (OPEN) {
            h = OPEN.remove(fd);
        }
        if (h == null) {
            throw new IOException("bad file descriptor " + fd);
        }
        h.file.close();
    }

    private static Handle handle(int fd) throws IOException {
        synchronized (OPEN) {
            Handle h = OPEN.get(fd);
            if (h == null) {
                throw new IOException("bad file descriptor " + fd);
            }
            return h;
        }
    }

    /** Maps "a:\Pictures\x.png" to ROOT/a/Pictures/x.png; "." and ".." are refused. */
    private static java.io.File toHost(String path) throws IOException {
        int colon = path == null ? -1 : path.indexOf(':');
        if (colon < 1) {
            throw new IOException("no drive in path: " + path);
        }
        java.io.File f = new java.io.File(root(), path.substring(0, colon).toLowerCase());
        String[] parts = path.substring(colon + 1).split("\\\\");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals(".") || parts[i].equals("..") || parts[i].indexOf('/') >= 0) {
                throw new IOException("bad path: " + path);
            }
            if (parts[i].length() > 0) {
                f = new java.io.File(f, parts[i]);
            }
        }
        return f;
    }

    private static java.io.File root() {
        String name = System.getProperty(ROOT_PROPERTY);
        java.io.File root = name != null
            ? new java.io.File(name)
            : new java.io.File(System.getProperty("java.io.tmpdir"), "siemens-fs");
        new java.io.File(root, "a" + java.io.File.separator + "Pictures").mkdirs();
        return root;
    }
}
