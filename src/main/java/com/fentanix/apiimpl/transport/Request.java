package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.query.MergedScope;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.SearchScope;

import java.io.Serializable;
import java.util.List;

/**
 * Base class of the top-level requests a client hands to the {@link RequestBroker}. Every request
 * can list the object stores it refers to, which is what request forwarding uses to decide at
 * which site a call should run.
 */
public abstract class Request implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Adds to <code>refs</code> the <code>GlobalIdentity</code> of the object store of every
     * object this request refers to. A store is added once per reference, so a store referenced
     * by two items appears twice.
     *
     * @param refs The list the object store references are added to.
     */
    public abstract void getObjectStoreReferences(List refs);

    /**
     * Adds the object store reference of the given object reference, if it has one.
     */
    protected static void addObjectStoreReference(ObjectReferenceBase objectReference, List refs)
    {
        if (objectReference == null)
        {
            return;
        }
        Object objectStoreRef = objectReference.getObjectStoreReference();
        if (objectStoreRef instanceof GlobalIdentity)
        {
            refs.add(objectStoreRef);
        }
    }

    /**
     * Adds the object stores of a search scope: the store of an object store scope, or the stores
     * of every component of a merged scope.
     */
    protected static void addScopeReferences(SearchScope scope, List refs)
    {
        if (scope instanceof ObjectStoreScope)
        {
            GlobalIdentity objectStore = ((ObjectStoreScope)scope).getObjectStore();
            if (objectStore != null)
            {
                refs.add(objectStore);
            }
        }
        else if (scope instanceof MergedScope)
        {
            SearchScope[] components = ((MergedScope)scope).getComponentScope();
            if (components != null)
            {
                for (int i = 0; i < components.length; i++)
                {
                    addScopeReferences(components[i], refs);
                }
            }
        }
    }
}
