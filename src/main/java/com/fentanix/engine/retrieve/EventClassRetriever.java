/*
 * Retrieves Event objects and fills in the properties that have no plain column. SourceObject,
 * ModifiedProperties and OriginalObject come from serialized blobs, and InitiatingUser falls back
 * to the creator column. selectScalarProperty and buildEnumLoadStmt add the extra columns to the
 * select list and record their indexes in fields. loadObjectFromRow then clears the per-row
 * caches, and loadScalarProperty deserializes each blob at most once per row. For a parent's
 * AuditedEvents, the enumeration is filtered by version series or source object and ordered by
 * date created and id. The sort key of the last loaded row feeds getEnumContinueWith. An owner of
 * the parent object gets an extra access bit through filterAccess.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.persist.EventPersister;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.CEInputStream;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.ServerEventInputStream;

import java.util.Iterator;
import java.util.List;

public class EventClassRetriever extends IndependentClassRetriever 
{

	private static final Logger logger =
		Logger.getLogger(EventClassRetriever.class, SubSystem.Engine);
	/**
	 * Column indexes start at -1, meaning the column has not yet been added to the current select
	 * statement; reset restores the sentinel.
	 */
	private int colCreator = -1;
	private int colSerializedOriginalObject = -1;
	private int colSerializedSourceObject = -1;
	private int colDateCreated = -1;
	private int colObjectId = -1;

	/**
	 * Per-row caches, so SourceObject and ModifiedProperties share one deserialization of the same
	 * blob.
	 */
	private EngineObjectImpl sourceObject = null;
	private EngineObjectImpl originalObject = null;
	private ObjectStoreImpl objStoreImpl = null;	
	private boolean specialGrantAuditEvents = false;
	/**
	 * Holds the create date and object id of the most recently loaded row, in that order, for
	 * building the continuation string.
	 */
	protected Object[] eventDateCreatedSortArray = null;
	
	/**
	 * Byte length of the last source blob; used only in the trace line.
	 */
	private int ssoLength = 0;
	
	/**
	 * @see com.fentanix.engine.retrieve.RetrieverBase#reset()
	 */
	protected void reset()
	{
		this.colCreator = -1;
		this.colSerializedOriginalObject = -1;
		this.colSerializedSourceObject = -1;
		this.colDateCreated = -1;
		this.colObjectId = -1;
		this.specialGrantAuditEvents = false;
		this.sourceObject = null;
		this.originalObject = null;		
		this.objStoreImpl = null;	
		this.ssoLength = 0;
		
		// Own fields are cleared first, then the superclass state, so the next statement adds the
		// serialized columns again.
		super.reset();
	}
	
	/**
	* @see com.fentanix.engine.retrieve.RetrieverBase#selectScalarProperty(com.fentanix.engine.retrieve.SelectStatementEx, com.fentanix.engine.retrieve.SelectedProperty)
	*/
	protected void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty sp)
	{
		// SourceObject and ModifiedProperties both read the one serialized source column, which is
		// added only once.
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_SourceObject)	|| 
			sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ModifiedProperties))
		{
			addSerializedSourceObject(sp.tableNum, selectStmt);
			sp.setColumnIndex(colSerializedSourceObject);
		}
		else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_OriginalObject))
		{
			addSerializedOriginalObject(sp.tableNum, selectStmt);
			sp.setColumnIndex(colSerializedOriginalObject);
		}
		else
		{
			if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_InitiatingUser))
			{
				// InitiatingUser also selects the creator column so that loadScalarProperty has a
				// fallback when the user column is empty.
				this.colCreator = selectStmt.addToSelectList(sp.tableNum, "creator");
			}
		
			super.selectScalarProperty(selectStmt, sp);
		}
	}	
	
    /**
	 * @see RetrieverClassBase#loadScalarProperty(SelectedProperty,
	 *      DBResult, PropertyFilter)
	 */
	protected boolean loadScalarProperty(SelectedProperty sp, DBResult res,
			PropertyFilter filter) 
	{
				
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_SourceObject)	|| 
			sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ModifiedProperties))
		{		
			// The object store is needed to deserialize CE-API source objects.
			if (this.objStoreImpl == null)
			{
				// Looked up once and kept until reset, then reused for every row.
				this.objStoreImpl = (ObjectStoreImpl)Factory.ObjectStore.getInstance(getDomain(), getDbContext().getObjectStoreId());
			}			
			
			// Deserializes only once per row; when it fails or the blob is empty the field stays
			// null, and the next property on the same row tries again.
			if (this.sourceObject == null)
			{
			    byte[] serializedSourceObject = res.getBytes(this.colSerializedSourceObject);
			    // A null or empty blob leaves sourceObject null, so SourceObject becomes null and
			    // ModifiedProperties an empty list.
			    if (serializedSourceObject != null && serializedSourceObject.length > 0) 
			    {
			    	this.ssoLength = serializedSourceObject.length;

	                // The source object may either be an EngineObject or a CE-API object.
	                // The first four bytes of the serialized data identify a CE-API object,
	                // which is deserialized against the object store; anything else is
	                // deserialized as an engine object via the connection.
	                
	                if (isCEObject(serializedSourceObject))
	                {
	                    this.sourceObject = deserializeEventTarget(res.getId("object_id"), 
	                                                               serializedSourceObject, objStoreImpl, null);
	                }
	                else
	                {
	                    this.sourceObject = deserializeEventTarget(res.getId("object_id"), 
                                                               serializedSourceObject, null, 
                                                               CallState.getCallContext().getConnection());
	                    
	                    // Only engine objects with an update sequence number and no pending Create
	                    // action are changed: a stored 4 becomes 5. Objects with a pending Create
	                    // keep their stored number.
	                    if (this.sourceObject!=null && 
	                        this.sourceObject.getUpdateSequenceNumber()!=null &&
	                        !hasCreateAction(this.sourceObject.getPendingActions()))
	                    {
    	                    int curUSN = this.sourceObject.getUpdateSequenceNumber().intValue() + 1;
    	                    this.sourceObject.setUpdateSequenceNumber(curUSN);	                        
	                    }
	                }
			    }
	            
			}
			
			if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_ModifiedProperties))
			{
				List modPropNames = Factory.StringList.createList();
				
				if (this.sourceObject != null)
				{
					// The trace builds the same list of dirty names, only for logging, prefixed
					// with the blob length.
					if (logger.isDetailTraceEnabled())
					{
						PropertiesImpl props = this.sourceObject.getPropertiesImpl();
						Iterator iter = props.iterator();
						StringBuffer sb = new StringBuffer();
						while (iter.hasNext())
						{
							PropertyImpl prop = (PropertyImpl)iter.next();
							if (prop.isDirty())
							{
								if (sb.length() > 0)
								{
									sb.append(", ");
								}
								
								sb.append(prop.getPropertyName());
							}
						}
						
						logger.traceDetail("RS(" + this.ssoLength + "): " + sb.toString());
					}					
					
					// walk through the source object and extract the dirty property names
					PropertiesImpl props = this.sourceObject.getPropertiesImpl();
					Iterator iter = props.iterator();
					while (iter.hasNext())
					{
						PropertyImpl prop = (PropertyImpl)iter.next();
						if (prop.isDirty())
						{
							modPropNames.add(prop.getPropertyName());
						}
					}
				}
				
				sp.setValue(modPropNames);			
			}
			else
			{
				sp.setValue(this.sourceObject);
			}
		}
		else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_OriginalObject))
		{
			// Construct a deserialized original object
			if (this.originalObject == null)
			{
			    // The original object always takes the connection path; its bytes are never
			    // checked for the CE-API prefix.
			    byte[] serializedOriginalObject = res.getBytes(this.colSerializedOriginalObject);
			    if (serializedOriginalObject != null && serializedOriginalObject.length > 0) 
			    {			    
			    	this.originalObject = deserializeEventTarget(res.getId("object_id"), 
			    		                    serializedOriginalObject, null, 
			    		                    CallState.getCallContext().getConnection());
			    }
			}
			
			sp.setValue(this.originalObject);
		}
		else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_InitiatingUser))
		{
			// If the initiating user column is empty, derive the user from the
			// creator column (as determined by EventPersister.determineInitiatingUser)
			
			if (res.getString(sp.getColumnIndex()) == null)
			{
				String userName = res.getString(this.colCreator);
				if (userName != null)
				{
					sp.setValue(EventPersister.determineInitiatingUser(userName));
					return true;
				}
			} 
			
			return super.loadScalarProperty(sp, res, filter);
		}
		else // other scalars
		{
			return super.loadScalarProperty(sp, res, filter);
		}
		
		// The source and original object branches report success even when the value they set is
		// null.
		return true; // returned true by default for source/original objects.
	}

    private EngineObjectImpl deserializeEventTarget(Id eventObjId, byte[] serializedObject, 
    		                                        ObjectStoreImpl objectStore, ConnectionImpl connection)
    {
        // Deserialize the object.
        EngineObjectImpl engineObject = null;
        try
        {
        	// A non-null object store selects the CE-API stream; otherwise the engine event stream
        	// is read through the connection.
        	if (objectStore != null)
        	{
        		engineObject = (EngineObjectImpl)CEInputStream.deserializeObject(serializedObject, objectStore);
        	}
        	else
        	{
        		engineObject = (EngineObjectImpl)ServerEventInputStream.deserializeObject(serializedObject, connection);
        	}
        }
        catch (EngineRuntimeException ere)
        {
            // Only EngineRuntimeException is caught; the method then returns null so the row still
            // loads, and other exceptions propagate.
            logger.warn("A failure occurred deserializing the source or original object columns; processing will continue.  Event.object_id=" + eventObjId, ere);
        }
        
        return engineObject;
    }
    
    protected void buildEnumLoadStmt(SelectStatementEx selectStmt, Id parentObjectId, ClassInfo parentClassInfo,
            PropertyInfo parentPropInfo, int maxRecs, String continueFrom, PropertyFilter filter)
    {
    	// Cleared for every statement, so an owner grant from an earlier enumeration does not
    	// carry over.
    	this.specialGrantAuditEvents = false;
    	// Audited events of a parent object
    	if (parentPropInfo.getPrimaryId().equals ( Constants.Prop_AuditedEvents))
   	    {

    		// Filter by the version-series-id or source-object-id.
    		
    		if (parentClassInfo.getClassId().equals(Constants.Class_VersionSeries))
    		{
    			// Audit events of a version series are matched by series id; for any other parent
    			// they are matched by source object id.
    			selectStmt.appendWhereClauseWithBinding("version_series_id = ?", parentObjectId);
    		}
    		else
    		{
    			selectStmt.appendWhereClauseWithBinding("source_object_id = ?", parentObjectId);
    		}
    		
    		ClassInfo eventClass = getObjStoreCache().getClassInfo(Constants.Class_Event);
			PropertyInfo[] orderProps = new PropertyInfo[] {
					eventClass.getPropertyInfo ( Constants.Prop_DateCreated),
					eventClass.getPropertyInfo ( Constants.Prop_Id)
			};
			
			// Ordering by date created and then id lets a continuation resume after the last
			// (date, id) pair returned.
			setupContinueFromProp(orderProps, selectStmt, continueFrom, -1, false);
			// These indexes also tell loadObjectFromRow to capture each row's sort key; they
			// remain -1 outside an AuditedEvents enumeration.
			this.colDateCreated = selectStmt.addToSelectList("create_date");
			this.colObjectId = selectStmt.addToSelectList("object_id");
			
			// Determine if the current user has "ownership" of the object.
			CompactObjectId compactObjectId = new CompactObjectId (parentObjectId, parentClassInfo.getClassId(), getDbContext().getObjectStoreId());
			// The grant needs an AccessManager and an owner and a current SID that are all present
			// and equal; in any other case the flag stays false.
			AccessManager security = SecurityServer.getObjectSecurity (compactObjectId, null);
			if (security != null) {
				SecurityContext secContext = CallState.getCallContext().getSecurityContext();
				SecurityId userIdentity = secContext.getCurrentUserSid();
				SecurityId owner = security.getSecurityDescriptor().getOwner();
				if (owner != null && userIdentity != null && userIdentity.equals (owner)){
					if (logger.isDetailTraceEnabled())
						logger.traceDetail ("Special grant for audit events enabled.");
					this.specialGrantAuditEvents = true;
				}
			}
			
    		// The superclass gets null for the parent id, so the only parent restriction is the
    		// clause appended above.
    		super.buildEnumLoadStmt(selectStmt, null, parentClassInfo, parentPropInfo, maxRecs, continueFrom, filter);
    	}
    	else
    	{
	        super.buildEnumLoadStmt(selectStmt, parentObjectId, parentClassInfo, parentPropInfo, maxRecs, continueFrom, filter);
    	}
        
        // Both blob columns are always added to enumeration queries in table 0; the helpers do
        // nothing if the columns are already present.
        addSerializedSourceObject(0, selectStmt);
        addSerializedOriginalObject(0, selectStmt);
    }
    

	protected String getEnumContinueWith(ClassInfo parentClassInfo, PropertyInfo parentPropInfo, EngineObjectImpl lastObject) {
    	if (parentPropInfo.getPrimaryId().equals(Constants.Prop_AuditedEvents)) {
    		PropertyInfo[] orderProps = new PropertyInfo[2];

			ClassInfo eventClass = getObjStoreCache().getClassInfo(Constants.Class_Event);
			orderProps[0] = eventClass.getPropertyInfo ( Constants.Prop_DateCreated);
			orderProps[1] = eventClass.getPropertyInfo ( Constants.Prop_Id);
    		
    		// The key comes from the values captured by loadObjectFromRow for the last row loaded,
    		// not from lastObject.
    		String continueWith = buildContinueString (2, eventDateCreatedSortArray, orderProps, -1);
    		return continueWith;
    	}
    	else 
    		return super.getEnumContinueWith (parentClassInfo, parentPropInfo, lastObject);
    }

	/**
	 * @see RetrieverBase#filterAccess(int)
	 */
	protected int filterAccess ( int accessMask)
	{
		int superAccess = super.filterAccess (accessMask);
		if (this.specialGrantAuditEvents) {
			// The owner of the parent object gets an extra access bit on its audit events.
			superAccess = superAccess | 1; 
		}
		return superAccess;
	}

    /**
     * Override of loadObjectFromRow makes sure we're caching and resetting the source
     * object on every row load so that deserialization occurs only when needed.
     */
    protected void loadObjectFromRow(DBResult result, PropertyFilter filter, boolean setSkippedToNull)
    {
        // Clearing the caches before the superclass loads the row's properties makes each row
        // deserialize its own blobs.
        this.sourceObject = null;
        this.originalObject = null;
        this.ssoLength = 0;
        
        if ( this.colDateCreated >= 0)
        {
			this.eventDateCreatedSortArray = new Object[2];
        	// The key is captured before the row's properties load, which keeps it in step with
        	// the row just read.
        	this.eventDateCreatedSortArray[0] = result.getValue(this.colDateCreated, 3);
        	this.eventDateCreatedSortArray[1] = result.getValue(this.colObjectId, 5);
        }
                
        super.loadObjectFromRow(result, filter, setSkippedToNull);			
		// Freezing is applied after every row, once the superclass has loaded it.
		this.activeSecurity.setFreezeProperties (true);
    }	

    private void addSerializedSourceObject(int tableNum, SelectStatementEx selectStmt)
    {
        // The -1 check keeps the column from being added twice when both the scalar and
        // enumeration paths ask for it.
        if (this.colSerializedSourceObject == -1)
        {
			this.colSerializedSourceObject = selectStmt.addToSelectList(tableNum, "serialized_source_object");
        }
    }
    
    private void addSerializedOriginalObject(int tableNum, SelectStatementEx selectStmt)
    {
        if (this.colSerializedOriginalObject == -1)
        {
			this.colSerializedOriginalObject = selectStmt.addToSelectList(tableNum, "serialized_orig_object");
        }
    }
    
    private boolean isCEObject(byte[] serializedObject) {
    	
    	// Magic bytes at the start of a serialized CE-API object.
    	
    	if (serializedObject[0] == (byte)0xE0 &&
    		serializedObject[1] == (byte)0x14 &&
    		serializedObject[2] == (byte)0x2A &&
    		serializedObject[3] == (byte)0xB2)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    private boolean hasCreateAction(PendingAction[] actions)
    {
    	// A null or empty array means no pending actions, so it returns false.
    	if (actions == null || actions.length < 1)
    	{
    		return false;
    	}
    	
    	for (int lp=0; lp<actions.length; lp++)
    	{
    		// Matches Create and any subclass or implementation of it.
    		if (Create.class.isAssignableFrom(actions[lp].getClass()))
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
}
