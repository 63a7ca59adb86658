/*
 * Stand-in for the repository bridge client's content base. Part of a plain in-memory stand-in of the
 * bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

/**
 * A content item that can be deleted unless it is locked down or frozen.
 */
public class ContentBase extends RepoItem {
    ContentBase(Repository repository, String itemClass) {
        super(repository, itemClass);
    }

    ContentBase(Repository repository, Repository.Item item) {
        super(repository, item);
    }

    public boolean getCanDelete() throws VeniceBridgeException {
        repository.check();
        synchronized (repository.data) {
            return item != null && item.lock == null && !item.frozen;
        }
    }

    /**
     * Deletes the item with all its versions.
     */
    public void delete() throws VeniceBridgeException {
        repository.check();
        synchronized (repository.data) {
            if (item == null) {
                throw new VeniceBridgeException("the item has not been saved");
            }
            Repository.Item i = repository.item(item.id);
            if (i.lock != null || i.frozen) {
                throw new VeniceBridgeException("item " + i.id + " is locked down or frozen");
            }
            repository.data.remove(i);
        }
    }
}
