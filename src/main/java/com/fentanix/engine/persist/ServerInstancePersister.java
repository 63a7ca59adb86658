package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.ServerInstanceClassRetriever;
import com.fentanix.engine.util.Logger;

import java.util.Map;

/**
 * Persister class for ServerInstance objects.
 */
public class ServerInstancePersister extends BaseGCDPersister {

    private static final Logger logger = Logger.getLogger(ServerInstancePersister.class, SubSystem.Engine);

    public void reset() {
        super.reset();
    }

    /**
     * Retrieves the GCD property map for server instances.
     */
    protected Map getGCDPropertyMap() {
        return ServerInstanceClassRetriever.GCDProperties;
    }

    /**
     * Retrieves the ObjectType of the collection that contains server instances.
     * 
     * @return ObjectType
     */
    protected GCDObjectType getContainingCollectionType() {
        return GCDObjectType.SERVER_INSTANCES;
    }

    /**
     * Initialize the new object depending on the parameters defined in the CA object.
     * 
     * @param ca
     *            the CA object containing the information for the new object
     */
    protected void initializeNewObject(Create ca) {
        super.initializeNewObject(ca);
        // The new GCD object is typed as a single SERVER_INSTANCE, while its containing collection
        // is SERVER_INSTANCES.
        gcdObj.setObjectType(GCDObjectType.SERVER_INSTANCE);
    }

    /**
     * Rejects creation of server instances and deletion of the current server instance.
     */
    protected void preExecuteChange() {
        // Server instances cannot be created through this persister.
        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_CANT_CREATE_SERVER_INSTANCE, null);

        } else if (executeChangeOp.equals(ExecuteChangeOperation.DELETE)) {
            // The name is compared case-insensitively with the running server's name, so only the
            // running instance is protected from deletion. A null Name throws
            // NullPointerException.
            String thisSiName = obj.getProperties().getStringValue("Name");
            String currentSiName = GCDHelper.getServerInstanceName();
            if (thisSiName.equalsIgnoreCase(currentSiName)) {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                        ExceptionContext.PERSIST_CANT_DELETE_SERVER_INSTANCE, new Object[] { thisSiName });
            }
        }

        // Rejections happen before the superclass processing, so no base work runs for a refused
        // change.
        super.preExecuteChange();
    }
}
