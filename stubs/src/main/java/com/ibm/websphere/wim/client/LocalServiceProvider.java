/*
 * Stand-in for the application server's in-process member manager service. Plain stand-in: the
 * member manager and its member repositories (directory servers) are not rebuilt, so this service
 * has no users or groups: a get finds no entity and a search matches none.
 */
package com.ibm.websphere.wim.client;

import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.exception.EntityNotFoundException;
import com.ibm.websphere.wim.util.SDOHelper;

import commonj.sdo.DataObject;

import java.util.List;

/**
 * The member manager service of the server the caller runs in.
 */
public class LocalServiceProvider implements Service {

    /**
     * @param orb the server's ORB, or null for the server the caller runs in
     */
    public LocalServiceProvider(Object orb) {
    }

    /**
     * @throws EntityNotFoundException always, naming the first entity of the request, since the
     *     service has no entities
     */
    public DataObject get(DataObject root) throws EntityNotFoundException {
        String id = null;
        List entities = root.getList("entities");
        if (!entities.isEmpty()) {
            DataObject identifier = ((DataObject) entities.get(0)).getDataObject("identifier");
            if (identifier != null)
                id = (identifier.getString("uniqueName") != null) ? identifier.getString("uniqueName")
                                                                  : identifier.getString("uniqueId");
        }
        throw new EntityNotFoundException("entity not found: " + id);
    }

    /** Returns a result with no entities, since the service has none. */
    public DataObject search(DataObject root) {
        return SDOHelper.createRootDataObject();
    }
}
