/*
 * Stand-in for the repository bridge client's folder. Part of a plain in-memory stand-in of the
 * bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

/**
 * A folder. A saved folder has one path, from the root folder ("/") down to it.
 */
public class Folder extends RepoItem {
    Folder(Repository repository, String itemClass) {
        super(repository, itemClass);
    }

    Folder(Repository repository, Repository.Item item) {
        super(repository, item);
    }

    /**
     * Saves the new folder below the folder with the id.
     */
    public void saveNew(String parentFolderId) throws VeniceBridgeException {
        if (parentFolderId == null) {
            throw new VeniceBridgeException("no parent folder given");
        }
        synchronized (repository.data) {
            file(true, parentFolderId);
        }
    }

    public int getPathCount() {
        return item == null ? 0 : 1;
    }

    public String getPath(int index) throws VeniceBridgeException {
        if (item == null || index != 0) {
            throw new VeniceBridgeException("the folder has no path " + index);
        }
        synchronized (repository.data) {
            return item.path();
        }
    }

    public int getSubFolderCount() throws VeniceBridgeException {
        repository.check();
        synchronized (repository.data) {
            int n = 0;
            if (item != null) {
                for (Repository.Item c : item.children) {
                    if (c.folder) {
                        n++;
                    }
                }
            }
            return n;
        }
    }

    public Folder getSubFolder(int index) throws VeniceBridgeException {
        repository.check();
        synchronized (repository.data) {
            int n = 0;
            if (item != null) {
                for (Repository.Item c : item.children) {
                    if (c.folder && n++ == index) {
                        return new Folder(repository, c);
                    }
                }
            }
            throw new VeniceBridgeException("the folder has no subfolder " + index);
        }
    }
}
