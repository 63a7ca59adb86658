/*
 * Stand-in for the application server's member manager service interface. Plain stand-in: the
 * member manager is not rebuilt.
 */
package com.ibm.websphere.wim;

import com.ibm.websphere.wim.exception.EntityNotFoundException;

import commonj.sdo.DataObject;

/**
 * Looks up and searches the users and groups of the server's member repositories.
 */
public interface Service {

    /**
     * Gets the entities that the request's entity identifiers name.
     * @throws EntityNotFoundException if an entity does not exist
     */
    DataObject get(DataObject root) throws EntityNotFoundException;

    /** Returns the entities that the request's search control matches. */
    DataObject search(DataObject root);
}
