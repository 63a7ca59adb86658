/*
 * Stand-in for the content-addressed store client library's file stream. Part of the small
 * working replacement in this package (see FPPool for the store folder and its setting).
 */
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A file to be written as a blob, which knows its length.
 */
public class FPFileInputStream extends FileInputStream {
    private final long length;

    public FPFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.length = file.length();
    }

    public long getStreamLength() {
        return length;
    }
}
