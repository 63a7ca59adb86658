/*
 * Stand-in for the repository bridge client's item. Part of a plain in-memory stand-in of the
 * bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

/**
 * An item of a repository: content or a folder. Until it is saved it has no id.
 */
public class RepoItem {
    final Repository repository;
    final String itemClass;
    Repository.Item item;
    String name;

    RepoItem(Repository repository, String itemClass) {
        this.repository = repository;
        this.itemClass = itemClass;
    }

    RepoItem(Repository repository, Repository.Item item) {
        this.repository = repository;
        this.itemClass = item.itemClass;
        this.item = item;
        this.name = item.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The item's id, null until it is saved.
     */
    public String getContentID() {
        return item == null ? null : item.id;
    }

    /**
     * The handle of the item's latest version.
     */
    public RepoItemHandle getHandle() throws VeniceBridgeException {
        if (item == null) {
            throw new VeniceBridgeException("the item has not been saved");
        }
        synchronized (repository.data) {
            String version = item.versions.isEmpty() ? "" : item.latest().id;
            return new RepoItemHandle(repository.data.name, item.id, version);
        }
    }

    /**
     * Adds the new item to the repository under the folder with the id; null leaves it unfiled.
     * Called with the repository's data locked.
     */
    void file(boolean folder, String folderId) throws VeniceBridgeException {
        repository.check();
        if (item != null) {
            throw new VeniceBridgeException("item " + item.id + " is already saved");
        }
        Repository.Item parent = null;
        if (folderId != null) {
            parent = repository.item(folderId);
            if (!parent.folder) {
                throw new VeniceBridgeException("item " + folderId + " is not a folder");
            }
        }
        Repository.Item i = new Repository.Item(repository.data.newId(itemClass, folder), itemClass, folder);
        i.name = name;
        i.parent = parent;
        if (parent != null) {
            parent.children.add(i);
        }
        repository.data.items.put(i.id, i);
        item = i;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + (item == null ? "new" : item.id) + ", " + name + "]";
    }
}
