package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DomainImpl;

import java.util.HashMap;

/** base implementation of mapping for CFS entities - currently unsupported. */
public class BaseMapping
{
    // attributes
    protected Id fcdObjectId = null;
    protected Id gcdEpochId = null;

    // domain and object store id->name cache
    protected DomainImpl localDomain = null;
    /**
     * Maps object store Id to symbolic name. The map is also the lock for lookups, so initialize
     * must run first, or the synchronized block throws NullPointerException.
     */
    private HashMap osidTOosname = null;

    protected void initialize(
        FixedContentDevice fcd,
        DomainImpl localDomain,
        Id gcdEpochId)
    {
        // record fixed content device identifier and GCD epoch
        this.fcdObjectId = fcd.get_Id();
        this.gcdEpochId = gcdEpochId;

        // record domain, init cache
        this.localDomain = localDomain;
        this.osidTOosname = new HashMap();
    }

    /**
     * Always false here, so callers using this class never refresh.
     */
    protected synchronized boolean refreshNeeded(Id latestEpoch)
    {
        return false;
    }

    protected boolean isMappingSupported()
    {
        return false;
    }

    /**
     * Returns null for a malformed id, an object store that is not found, or a null symbolic name.
     * Only the first 38 characters are used; a braced GUID such as
     * {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx} is 1 + 36 + 1 characters, and anything after it is
     * ignored.
     */
    protected String lookupObjectStoreName(String objectStoreId)
    {
        String result = null;

        // sanity check id, if it's a GUID then do api lookup via cache
        // object store id size must be 38
        if ( (objectStoreId != null) &&
             (objectStoreId.length() >= 38) &&
             (objectStoreId.charAt(0) == '{') &&
             (objectStoreId.charAt(37) == '}') )
        {
            Id objectStoreUuid = new Id(objectStoreId.substring(0,38));

            // check cache, if not found then do API lookup, cache if result
            synchronized(osidTOosname)
            {
                // check cache
                String symbolicName = (String)osidTOosname.get(objectStoreUuid);

                if (symbolicName != null)
                {
                    // this osid is known, return the cached symbolic name
                    result = symbolicName;
                }
                else
                {
                    // lookup the object store, get name and cache if non-NULL
                    ObjectStore os =
                        Factory.ObjectStore.fetchInstance(
                            localDomain,
                            objectStoreUuid,
                            null);

                    if (os != null)
                    {
                        // cache if name is not NULL
                        symbolicName = os.get_SymbolicName();

                        // A null name is not cached, so that object store is fetched again on
                        // every call.
                        if (symbolicName != null)
                            osidTOosname.put(objectStoreUuid, symbolicName);

                        // return object store name
                        result = symbolicName;
                    }
                }
            }
        }

        return result;
    }

    protected String lookupClassName(
        String objectStoreName,
        String classId)
    {
        return null;
    }

    protected String lookupPropertyName(
        String objectStoreName,
        String className,
        String propertyId)
    {
        return null;
    }

    protected ExternalRepository getExternalRepositoryInstance()
    {
        return null;
    }
}

//  eof "BaseMapping.java"
