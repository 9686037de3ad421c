package com.melnovan.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Creates dir and its parents; fails if it exists as a file or cannot be made.
     */
    public static void makeDirs(File dir) throws IOException {
        if (dir.isDirectory()) {
            return;
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create directory " + dir);
        }
    }

    /**
     * Copies from to to. An existing to is replaced only when overwrite is true.
     */
    public static void copyFile(File from, File to, boolean overwrite) throws IOException {
        if (!from.isFile()) {
            throw new IOException("Not a file: " + from);
        }
        if (to.exists() && !overwrite) {
            throw new IOException("Destination exists: " + to);
        }
        File parent = to.getParentFile();
        if (parent != null) {
            makeDirs(parent);
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing file is no error.
     */
    public static void deleteFile(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            cleanDirectory(file);
        }
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    /**
     * Deletes everything inside dir and keeps dir.
     */
    public static void cleanDirectory(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Not a directory: " + dir);
        }
        for (File f : files) {
            deleteFile(f);
        }
    }
}
