/*
 * Persists directory configuration objects held in the GCD as dependents of a parent GCD object,
 * supplying the property map, object type and container type that the base GCD persister needs. On
 * a tenant domain it merges the master domain's directory configurations into the tenant container
 * and rejects lists that hold none of them. It also refuses dirty updates to a master entry and
 * keeps master entries from being added to the tenant collection. Master membership is checked by
 * switching the current domain context to the master and restoring the previous one in a finally
 * block.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.DirectoryConfigurationRetriever;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DirectoryConfigurationPersister
    extends DependentGCDPersister
{
    /**
     * Constructor
     */
    DirectoryConfigurationPersister( BaseGCDPersister parentPersister, GCDObject parentGcdObj, EngineCollection eoc )
    {
        super( parentPersister, parentGcdObj, eoc );
    }

    /**
     * Resets the persister
     */
    public void reset()
    {
        super.reset();
    }

    @Override
    protected Map getGCDPropertyMap()
    {
        return DirectoryConfigurationRetriever.GCDProperties;
    }

    @Override
    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.DIRECTORY_CONFIGURATIONS;
    }

    @Override
    protected long getObjectFlags()
    {
        return 16L;
    }

    @Override
    protected GCDObjectType getObjectType( String classname )
    {
        return DirectoryConfigurationRetriever.getObjectType( classname );
    }

    @Override
    protected GCDObject getDependentCollection( GCDObject parentObj, GCDObjectType collectionType )
    {
        // Exactly one container child of the requested type is expected. When none exists, it is
        // created and the children are re-read. Any count other than one after that, such as two,
        // raises GCD_UNEXPECTED_STATE.
        List children = parentObj.getChildren( false, false, false, collectionType );
        if ( 1 != children.size() )
        {
            if ( 0 == children.size() )
            {
                // create the missing container
                GCDHelper.addGCDObject( collectionType.getId(), 2L, parentObj, true );
                children = parentObj.getChildren( false, false, false, collectionType );
            }
            if ( 1 != children.size() )
            {
                throw new EngineRuntimeException( ExceptionCode.GCD_UNEXPECTED_STATE, null,
                    ExceptionContext.GCD_CONTAINER_MISSING, new Object[]{collectionType.getName()} );
            }
        }
        GCDObject gcdCollection = (GCDObject) children.get( 0 );

        // On tenant domain, combine master and tenant dc lists
        DomainContext domCtx = DomainContext.getCurrent();
        // The master collection is read under the master domain context, and its children are
        // added to the tenant container. The finally block puts the tenant context back even if
        // the read fails.
        if ( domCtx.getDomainType().equals( DomainType.TENANT ))
        {
            // Add master dcs to tenant list
            DomainContext.setCurrent( DomainContext.getMaster() );
            try
            {
                GCDObject masterCollection = getCollection( GCDHelper.getDomain(), GCDObjectType.DIRECTORY_CONFIGURATIONS );
                List masterDCChildren = masterCollection.getChildren();
                Iterator iterChild = masterDCChildren.iterator();
                while ( iterChild.hasNext() )
                {
                    GCDObject masterDC = (GCDObject) iterChild.next();
                    gcdCollection.addObject( masterDC );
                }
            }
            finally
            {
                DomainContext.setCurrent( domCtx );
            }

            // Check that there are master DCs in the list
            boolean hasMasterDCs = false;
            // At least one object in the incoming list must carry the Id of a master directory
            // configuration, or the change is rejected. For example, a tenant list holding only
            // tenant entries throws E_CONSTRAINT_VIOLATED.
            Iterator iter = eoc.iterator();
            while ( iter.hasNext() )
            {
                EngineObjectImpl dcObj = (EngineObjectImpl)iter.next();
                // Objects whose Id property is not present cannot be matched against the master
                // list, so they are passed over.
                if ( !dcObj.getProperties().isPropertyPresent( "Id" ) )
                {
                    continue;
                }
                Id dcObjId = dcObj.getProperties().getIdValue( "Id" );
                if ( isMasterDC( dcObjId ) )
                {
                    hasMasterDCs = true;
                    break;
                }
            }
            if ( !hasMasterDCs )
            {
                throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_MASTER_DOMAIN_OBJECTS_CANNOT_BE_UPDATED,
                    new Object[]{"DirectoryConfiguration"} );
            }

        }

        return gcdCollection;
    }

    /**
     * Preprocess properties for update to prevent changes to master domain DCs
     */
    @Override
    protected void preprocessProperties()
    {
        // On tenant domain, verify that an update is not being attempted to master DC
        if ( executeChangeOp == ExecuteChangeOperation.UPDATE )
        {
            // Only updates are checked here; creates and deletes go straight to the base
            // preprocessing.
            verifyMultiDomainUpdate();
        }

        super.preprocessProperties();
    }

    /**
     * On tenant domain, verify that an update is not being attempted to master DC
     */
    private void verifyMultiDomainUpdate()
    {
        DomainContext domCtx = DomainContext.getCurrent();
        // Rejection needs all three conditions: a tenant domain, a target that is a master entry,
        // and pending property changes. An unchanged master entry therefore passes.
        if ( domCtx.getDomainType().equals( DomainType.TENANT ) &&
             isMasterDC( gcdObj.getId() ) &&
             obj.getProperties().isDirty() )
        {
            throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                ExceptionContext.PERSIST_MASTER_DOMAIN_OBJECTS_CANNOT_BE_UPDATED,
                new Object[]{ gcdObj.getObjectType().getName() } );
        }
    }

    /**
     * On tenant domain, master domain DCs are not added to the collection
     */
    @Override
    protected void addToCollection( GCDObject collection )
    {
        DomainContext domCtx = DomainContext.getCurrent();
        // On a tenant domain a master entry returns without being added; on any other domain type
        // every entry goes to the base method.
        if ( domCtx.getDomainType().equals( DomainType.TENANT ) &&
             isMasterDC( gcdObj.getId() ) )
        {
            return;
        }
        super.addToCollection( collection );
    }

    /**
     * Check if the dc given is a master domain dc or not
     *
     * @return true if the dc id given is a master domain dc id, false otherwise
     */
    private boolean isMasterDC( Id dcId )
    {
        boolean isMasterDC = false;

        // Get master dcs list
        DomainContext curCtx = DomainContext.setCurrent( DomainContext.getMaster() );
        // The context returned by setCurrent is kept and restored in finally, so the caller's
        // domain context survives even if reading the master container throws. The loop stops at
        // the first matching id.
        try
        {
            GCDObject masterDCContainer = GCDHelper.getContainerByObjectType( GCDObjectType.DIRECTORY_CONFIGURATIONS );
            List masterDCs = masterDCContainer.getChildren();
            Iterator iter = masterDCs.iterator();
            while ( iter.hasNext() && !isMasterDC )
            {
                GCDObject masterDC = (GCDObject) iter.next();
                Id masterDCId = masterDC.getId();
                if ( masterDCId.equals( dcId ) == true )
                {
                    isMasterDC = true;
                }
            }
        }
        finally
        {
            DomainContext.setCurrent( curCtx );
        }

        return isMasterDC;
    }
}
