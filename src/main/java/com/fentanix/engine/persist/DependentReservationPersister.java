package com.fentanix.engine.persist;

import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;

/**
 * Represents a dependent reservation.
 */
public class DependentReservationPersister
        extends WithContentPersister
{
    /**
     * DependentReservationPersister() - constructor
     */
    public DependentReservationPersister()
    {
    }

    /**
     * Reset the persister.
     */
    public void reset()
    {
        super.reset();
    }

    /**
     * Whether the access check is applied to the SecurityFolder property
     */
    boolean validateSecurityFolderOnReservation = false;

    /**
     * Sets whether the access check is applied to the SecurityFolder property
     */
    void setValidateSecurityFolderOnReservation( boolean validate )
    {
        // The flag defaults to false, so without this call SecurityFolder skips the access check.
        // The name match ignores case.
        validateSecurityFolderOnReservation = validate;
    }

    /**
     * Check that the calling principal has access rights to update this property for the object..
     * Throws the appropriate exception if the property may not be updated
     * @param prop the property to check
     * @param propContext the property info to the property
     */
    @Override
    protected void checkObjectPropertyAccess( Property prop, PropertyInfo propContext )
    {
        // Skip the access check on SecurityFolder unless validation was requested.
        if( !validateSecurityFolderOnReservation && prop.getPropertyName().equalsIgnoreCase( "SecurityFolder" ) )
        {
            return;
        }
        else
        {
            super.checkObjectPropertyAccess( prop, propContext );
        }
    }

    /**
     * Apply the reservation security template before the change.
     */
    @Override
    protected void preExecuteChange()
    {
        // The reservation template is applied before super.preExecuteChange, so it is in place for
        // the rest of pre-execution.
        applySecurityTemplate( Constants.fnId_VersionStateReservation, true );
        super.preExecuteChange();
    }

    /**
     * Build the insert statements, adding the reservation specific columns.
     *
     * @param sql DB statement to use
     */
    @Override
    protected void buildInsertStatements( DBStatementInsert sql )
    {
        // Add properties to statement.
        super.buildInsertStatements( sql );

        // The column is written only when a status is set. A null status leaves it out of the
        // insert.
        Integer status = ((DocumentImpl)obj).getDynamicCRUpdateStatus();
        if ( status != null )
        {
            sql.addInsertValue( "dynamic_cr_update_status", status );
        }

        sql.addInsertValue( "version_series_id", ((DocumentImpl)obj).getVersionSeriesId() );

        VersionablePersister.setReservationOwner( sql, obj, getCheckoutLockOwnerSid() );
    }

    /**
     * Set non property values that are needed internally and are column specific.
     *
     * @param sql DB statement to use for inserts
     */
    @Override
    protected void setNonPropShadowColumns( DBStatementInsert sql )
    {
        super.setNonPropShadowColumns( sql );

        if ( executeChangeOp == ExecuteChangeOperation.CREATE )
        {
            // This happens only on CREATE. buildInsertStatements also adds version_series_id,
            // taking the value from the document.
            sql.addInsertValue( "version_series_id", ObjectStoreCache.zeroId );
        }
    }
}
