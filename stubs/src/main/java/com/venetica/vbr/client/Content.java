/*
 * Stand-in for the repository bridge client's content. Part of a plain in-memory stand-in of the
 * bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A content item: one or more parts (pages) in each version.
 */
public class Content extends ContentBase {
    Content(Repository repository, String itemClass) {
        super(repository, itemClass);
    }

    Content(Repository repository, Repository.Item item) {
        super(repository, item);
    }

    /**
     * Saves a new item whose parts are read from the streams.
     */
    public void saveNew(InputStream[] parts, String[] fileNames, String folderId) throws VeniceBridgeException {
        List<byte[]> data = new ArrayList<byte[]>();
        for (InputStream in : parts) {
            try {
                data.add(readAll(in));
            } catch (IOException e) {
                throw new VeniceBridgeException("cannot read a part: " + e);
            }
        }
        save(data, fileNames, folderId);
    }

    /**
     * Saves a new item with one part.
     */
    public void saveNewFromByteArray(String fileName, byte[] bytes, String folderId) throws VeniceBridgeException {
        List<byte[]> data = new ArrayList<byte[]>();
        data.add(bytes.clone());
        save(data, new String[] {fileName}, folderId);
    }

    /**
     * Saves a new item whose parts are the files.
     */
    public void saveNewFromFiles(String[] paths, String folderId) throws VeniceBridgeException {
        List<byte[]> data = new ArrayList<byte[]>();
        String[] names = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            File f = new File(paths[i]);
            names[i] = f.getName();
            try {
                InputStream in = new FileInputStream(f);
                try {
                    data.add(readAll(in));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new VeniceBridgeException("cannot read " + paths[i] + ": " + e);
            }
        }
        save(data, names, folderId);
    }

    /**
     * True while the item is not locked down.
     */
    public boolean getCanLockDown() throws VeniceBridgeException {
        repository.check();
        synchronized (repository.data) {
            return item != null && repository.item(item.id).lock == null;
        }
    }

    /**
     * Ends the lockdown that returned the lock state.
     */
    public void unLockRecord(Object lockState) throws VeniceBridgeException {
        repository.check();
        synchronized (repository.data) {
            if (item == null) {
                throw new VeniceBridgeException("the item has not been saved");
            }
            Repository.Item i = repository.item(item.id);
            if (i.lock == null) {
                throw new VeniceBridgeException("item " + i.id + " is not locked down");
            }
            if (!i.lock.equals(lockState)) {
                throw new VeniceBridgeException("the lock state does not unlock item " + i.id);
            }
            i.lock = null;
        }
    }

    private void save(List<byte[]> data, String[] fileNames, String folderId) throws VeniceBridgeException {
        synchronized (repository.data) {
            file(false, folderId);
            Repository.Version v = new Repository.Version("1");
            for (int i = 0; i < data.size(); i++) {
                v.parts.add(data.get(i));
                v.fileNames.add(fileNames != null && i < fileNames.length ? fileNames[i] : null);
            }
            item.versions.add(v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
