package com.fentanix.api.core;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.PropertyFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects objects of one domain whose changes are saved together. updateBatch saves them in the
 * order they were added, within the caller's transaction; the first failure is recorded on the
 * handle of its object and thrown, and the objects after it are not saved.
 */
public class UpdatingBatch {

    private final RefreshMode refreshMode;

    private final List<BatchItemHandle> items = new ArrayList<BatchItemHandle>();

    private final List<PropertyFilter> filters = new ArrayList<PropertyFilter>();

    private UpdatingBatch(RefreshMode refreshMode) {
        this.refreshMode = refreshMode;
    }

    /**
     * Creates an empty batch for objects of the given domain; each object is saved with the given
     * refresh mode.
     */
    public static UpdatingBatch createUpdatingBatchInstance(Domain domain, RefreshMode refreshMode) {
        return new UpdatingBatch(refreshMode);
    }

    /**
     * Adds an object; filter selects the properties fetched again when the refresh mode asks for
     * it.
     */
    public BatchItemHandle add(IndependentlyPersistableObject object, PropertyFilter filter) {
        BatchItemHandle handle = new BatchItemHandle(object);
        items.add(handle);
        filters.add(filter);
        return handle;
    }

    /**
     * Tells whether the batch holds objects that have not been saved yet.
     */
    public boolean hasPendingExecute() {
        return !items.isEmpty();
    }

    /**
     * Saves the objects of the batch and empties it.
     */
    public void updateBatch() {
        try {
            for (int i = 0; i < items.size(); i++) {
                BatchItemHandle handle = items.get(i);
                try {
                    handle.getObject().save(refreshMode, filters.get(i));
                } catch (EngineRuntimeException e) {
                    handle.setException(e);
                    throw e;
                }
            }
        } finally {
            items.clear();
            filters.clear();
        }
    }
}
