package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ContentElementImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyContentImpl;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.content.ContentInfoLoader;
import com.fentanix.engine.content.ContentOperations;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/***************************************************************************************************
 * This internal class provides member functions to select, fetch and assemble objects of classes
 * that have the property ContentElements. The methods depend on contents of the SelectList array to
 * dictate the values to load into each column in the result.
 **************************************************************************************************/
public class WithContentClassRetriever extends ContainableClassRetriever
{
    // Long.MAX_VALUE, marks an unknown content size in CE 3.5.x
    private final static long UNKNOWN_CONTENT_SIZE_CE_35X             = 9223372036854775807L;

    // Selected Properties already found
    private SelectedProperty                             contentElementsProp                  = null;
    // True if content should actually be fetched (not for ContentElementsPresent)
    private boolean                                      wantContent                          = false;
    // Maximum content size to retrieve, taken from the filter
    private Long                                         maxSize                              = null;
    // A reference to the load filter effective for this object's persistence operations.
    // Because a load filter applies to the dependent level as well,
    // this variable is set once for the duration.
    private PropertyFilter                               effectiveLoadFilter                  = null;
    // True once the variable above has been set
    private boolean                                      gotLoadFilter                        = false;
    // List of the content element sequence numbers to retrieve
    private ArrayList                                    elementSequenceNumbers               = null;
    // Database operations for selecting content element information
    private ContentInfoLoader                            contentInfoLoader                    = null;
    // Next Content Unique Id as read from the database
    private Integer                                      nextContentUniqueId                  = null;
    //
    // Column indices for (class-inherent) scalars
    private int                                          colStorageAreaId                     = -1;
    private int                                          colStorageLocation                   = -1;
    private int                                          colLastAccessedDate                  = -1;
    private int                                          colNextContentUniqueId               = -1;
    private int                                          colReferralBlob                      = -1;
    private int                                          colRetentionDate                     = -1;
    private int                                          colCreateDate                        = -1;
    //
    private Id													storageAreaId;
    private String                                       storageLocation;
    private Date                                         dateContentLastAccessed;
    private byte[]                                       referralBlob;
    private Date                                         retentionDate;
    private Date                                         createDate;


    //----------------------------------------------------------
    // Index to the DateContentLastAccessed selected property
    // (saved by augmentScalarProperties only when wantContent is true)
    //----------------------------------------------------------
    private Integer                                      idxDateContentLastAccessed           = null;

    /**-----------------------------------------------------------------------------------------------
     * Reset the function object to a guaranteed empty state for re-use
     *
     *------------------------------------------------------------------------------------------------*/
    @Override
	protected void reset()
    {
        super.reset();
        contentElementsProp = null;
        elementSequenceNumbers = null;
        contentInfoLoader = null;
        colStorageAreaId = -1;
        colStorageLocation = -1;
        colLastAccessedDate = -1;
        colNextContentUniqueId = -1;
        colReferralBlob = -1;
        colRetentionDate = -1;
        colCreateDate = -1;
    }

    /**-----------------------------------------------------------------------------------------------
     * Regular version, gets a single object
     *
     * @param recLevel current recursion level
     * @param objectId The object identifier of the instance you want to retrieve
     * @param objectNameOrPath The name or path of the object to retrieve
     * @param parentClass Class owning the property, for dependent retrieval
     * @param pi Property of parentClass that this object is the value of
     * @param selectFilter The property filter used for selection
     * @param loadFilter The property filter instance to be applied to products of the operation
     * @return The populated EngineObjectImpl
     *
     *------------------------------------------------------------------------------------------------*/
    @Override
	protected EngineObjectImpl getObject(int recLevel, Id objectId,
    									 String objectNameOrPath,
    									 ClassInfo parentClass, PropertyInfo pi,
										 PropertyFilter selectFilter, PropertyFilter loadFilter) {
        // The filter given here always replaces any earlier one and holds for the whole retrieval,
        // dependent levels included; selectObject and augmentScalarProperties keep it.
        effectiveLoadFilter = loadFilter;
        gotLoadFilter = true;
        return super.getObject(recLevel, objectId, objectNameOrPath,
        					   parentClass, pi, selectFilter, loadFilter);
    }

    /**-----------------------------------------------------------------------------------------------
     * This version gets a list of objects &ndash; for getObjectEnumeration
     *
     * @param recLevel The current recursion level
     * @param parentObjectId The unique identifier of the list owner, for dependent enumerations
     * @param parentObjectNameOrPath Name or path of list owner, for dependent enumerations
     * @param parentClassInfo Class of the list owner, for dependent enumerations
     * @param parentPropInfo Property of the list owner, for dependent enumerations
     * @param maxRecs The maximum number of objects to enumerate
     * @param continueFrom The name after which you want enumeration to start
     * @param filter Filter to honor for property loading
     *
     * @return The enumerated objects
     *
     *------------------------------------------------------------------------------------------------*/
    @Override
	public IndependentObjectSet getObjectEnumeration(int recLevel, Id parentObjectId,
            						 String parentObjectNameOrPath,
            						 ClassInfo parentClassInfo, PropertyInfo parentPropInfo,
            						 int maxRecs, String continueFrom, PropertyFilter filter) {
        // The enumeration filter replaces any earlier one for the whole enumeration, dependent
        // levels included.
        effectiveLoadFilter = filter;
        gotLoadFilter = true;
        return super.getObjectEnumeration(recLevel, parentObjectId,
                						  parentObjectNameOrPath,
                						  parentClassInfo, parentPropInfo,
                						  maxRecs, continueFrom, filter);
    }

    /**-----------------------------------------------------------------------------------------------
     * Common selection routine.<br/>
     * <br/>
     * It's possible we have not yet taken the filter.
     * Do that if we have not done so already.
     *
     * @param objectId Object to select
     * @param bestClass Class owning the property we are selecting, for dependent selection
     * @param parentPropInfo The property whose value has the type being selected from, for dependent selection
     * @param filter The filter to honor for property loading
     *
     * @return statement to execute
     *------------------------------------------------------------------------------------------------*/
    @Override
	public DBStatementSelect selectObject(Id objectId, ClassInfo bestClass, PropertyInfo parentPropInfo,
            								  PropertyFilter filter) {
        // A selection filter is taken only if no load filter was recorded yet, so the filter from
        // getObject, getObjectEnumeration or prepareForSearch stays in force; the recorded filter
        // may itself be null.
        if(!gotLoadFilter) {
            effectiveLoadFilter = filter;
            gotLoadFilter = true;
        }
        return super.selectObject(objectId, bestClass, parentPropInfo, filter);
    }

    /**-----------------------------------------------------------------------------------------------
     * Augment the property selection to include our columns.
     *
     * @param selectStmt The selectStatement to modify
     * @param ci The definition of the current class being dissected
     * @param tableNum The table number
     * @param addSubclassProps for subclass selections
     * @param nameToPropIndexMap map property names to indexes in selectedProperties array
     * @param filter The filter to use
     *
     *------------------------------------------------------------------------------------------------*/
    @Override
	protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci,
            								   int tableNum, boolean addSubclassProps,
            								   HashMap nameToPropIndexMap, PropertyFilter filter) {
        // The same rule as in selectObject: the first filter recorded wins.
        if(!gotLoadFilter) {
            effectiveLoadFilter = filter;
            gotLoadFilter = true;
        }
        // If not for search, add columns to the select statement for (class-inherent) scalars
        if(!isForSearch) {
            colStorageAreaId = selectStmt.addToSelectList(tableNum, "storage_area_id");
            colStorageLocation = selectStmt.addToSelectList(tableNum, "storage_location");
            colLastAccessedDate = selectStmt.addToSelectList(tableNum, "content_last_accessed_date");
            colNextContentUniqueId = selectStmt.addToSelectList(tableNum, "next_content_unique_id");
            colCreateDate = selectStmt.addToSelectList(tableNum, "create_date");
            // Only the DocVersion table has referral blob and retention date columns; for other
            // tables those indices stay -1 and are not read.
            if(ci.getTableId().equals(Constants.fnTable_DocVersion)) {
                colReferralBlob = selectStmt.addToSelectList(tableNum, "content_referral_blob");
                colRetentionDate = selectStmt.addToSelectList(tableNum, "content_retention_date");
            }
        }
        super.augmentScalarProperties(selectStmt, ci, tableNum, addSubclassProps, nameToPropIndexMap, filter);
        // Remember on which selected property to store Content Elements
        Integer idx = (Integer)nameToPropIndexMap.get("ContentElements");
        // nameToPropIndexMap is filled by the super call, so this lookup has to come after it.
        if(idx != null) {
            contentElementsProp = getSelectedProperty(idx.intValue());
        }
        // See if we want content
        //   The Includes may be specified by Property Name or Type.
        wantContent = false;
        // wantContent and maxSize are worked out again on every call, so a decision made for an
        // earlier class does not carry over.
        FilterElement filtElem = null;
        maxSize = null;
        // With no load filter, content is never fetched, though a ContentElements selection found
        // above is kept.
        if(effectiveLoadFilter == null) {
        	return;	// not specified, do not include the property
        }
        // Look for a filter element by Property Name
        FilterElement[] eleArray = effectiveLoadFilter.getIncludeProperties();
        // Include-property values are space-separated name lists; the first element naming
        // "Content", in any case, wins. Empty pieces from doubled spaces never match.
        if(eleArray != null) {
            for(int i=0; i<eleArray.length; i++) {
                String propNames =  eleArray[i].getValue();
                if(propNames != null) {
                		String[] propNamesAry = propNames.split(" ");
                    	for(int j=0; j<propNamesAry.length; j++) {
                    		String propName = propNamesAry[j];
                    		if(propName!= null && propName.equalsIgnoreCase("Content")) {
                    			filtElem = eleArray[i];
                    			break;
                    		}
                    	}
                	    if(filtElem != null) {
                	    		// found the filter element instruction
                	    		break;
                	    }
                }
            }
        }
        // If there is no Property Name rule, we might have instructions on the ContentData or * type
        //   instead.
        if(filtElem == null) {
            // Type rules are read only when no property-name rule matched. A "ContentData" type
            // beats "*" wherever it appears; among several "*" elements the last one seen is kept.
            eleArray = effectiveLoadFilter.getIncludeTypes();
            if(eleArray != null) {
                FilterElement starFE = null;
                for(int i=0; i<eleArray.length; i++) {
                    String propTypeNames =  eleArray[i].getValue();
                    if(propTypeNames != null) {
                		String[] propTypeNamesAry = propTypeNames.split(" ");
                    	for(int j=0; j<propTypeNamesAry.length; j++) {
                    		String propTypeName = propTypeNamesAry[j];
                    		if(propTypeName != null) {
	                    		if(propTypeName.equalsIgnoreCase("ContentData")) {
	                    			filtElem =  eleArray[i];
	                    			break;
	                    		}
	                    		else if(propTypeName.equalsIgnoreCase("*") ) {
	                    			starFE =  eleArray[i];
	                        }
                    		}
                    	}
                	    if(filtElem != null) {
                	    		// found the filter element instruction
                	    		break;
                	    }
                    }
                }
                // If we didn't find the preferred ContentData rule, the * rule is better than nothing
                if(filtElem == null) {
                    filtElem = starFE;
                }
            }
        }
        // Does the recursion rule value allow the retrieval to reach here as a dependent level
        if(filtElem != null) {
        	// see if this level will exceed the recursion level of the filter
            if(recursionLevel + 1 <= getRecursionCount(effectiveLoadFilter, filtElem)) {
            		// does not exceed ... retrieval is permitted
                wantContent = true;
                // This is reached only when recursionLevel + 1 is within the element's recursion
                // count. At level 0, a count of 1 allows content and a count of 0 does not. A null
                // max size from the element is filled in later by selectDependentProperties.
                maxSize = filtElem.getMaxSize();
            }
        }
        // If we want the contents and don't have a selected property for ContentElements
        //    because it wasn't in the select list, add one now (not for search)
        if(wantContent && contentElementsProp == null) {
            // Searches never add a ContentElements selection, so content stays off for them.
            if(isForSearch) {
                wantContent = false;
            } else {
                // Fall back to a subclass property if the required class doesn't define it
                PropertyInfo pi = requiredClass.getPropertyInfoNoError("ContentElements");
                // If the required class does not define ContentElements, a subclass definition is
                // used instead.
                if(pi == null) {
                    pi = requiredClass.getSubClassProperty("ContentElements");
                }
                // If no class in reach defines ContentElements, content cannot be fetched.
                if(pi == null) {
                    wantContent = false;
                } else {
                    // The added property carries the matched filter element, so the dependent load
                    // uses the same recursion rule.
                    contentElementsProp = SelectedProperty.createForSearch(requiredClass, pi, tableNum, this);
                    if(filtElem != null) {
                        // remember the retrieve rule for the dependent retrieval action
                        contentElementsProp.filterElement = filtElem;
                    }
                    addSelectedProperty(contentElementsProp);
                }
            }
        }
        // If we want content, remember the index of the DateContentLastAccessed property
        //   so its in-memory value can be updated after retrieval
        if(wantContent) {
            // The index is null when DateContentLastAccessed was not selected; the in-memory value
            // is then left as read.
            idxDateContentLastAccessed = (Integer)nameToPropIndexMap.get("DateContentLastAccessed");
        }
    }
    
    /**-----------------------------------------------------------------------------------------------
     * Load (class-inherent) scalar values from the select result
     *
     * @param res the database result set
     * @param filter the property filter to be applied
     * @param setSkippedToNull Take some action for non-included (skipped) properties
     *------------------------------------------------------------------------------------------------*/
    @Override
	protected void loadObjectFromRow(DBResult res, PropertyFilter filter, boolean setSkippedToNull) {
        // Each column is read only if augmentScalarProperties gave it an index; -1 means it was
        // not selected, as with searches or tables other than DocVersion.
        if(-1 != colStorageAreaId) {
            storageAreaId = res.getId(colStorageAreaId);
        }

        if(-1 != colStorageLocation) {
        	storageLocation = res.getString(colStorageLocation);
        }

        if(-1 != colLastAccessedDate) {
            dateContentLastAccessed = res.getDate(colLastAccessedDate);
        }

        if(-1 != colNextContentUniqueId) {
            nextContentUniqueId = res.getInteger(colNextContentUniqueId);
        }

        if (-1 != colCreateDate) {
            createDate = res.getDate(colCreateDate);
        }

        if (-1 != colReferralBlob) {
            referralBlob = res.getBytes(colReferralBlob);
        }

        if (-1 != colRetentionDate) {
            retentionDate = res.getDate(colRetentionDate);
        }

        // Get the content information itself
        if(contentInfoLoader != null) {
            // Content info is loaded from the row before the super call; loadScalarProperty reads
            // element counts and types from this loader.
            contentInfoLoader.loadNext(res);
        }

        // Now keep loading class-inherent scalars
        super.loadObjectFromRow(res, filter, setSkippedToNull);
    }

    /**-----------------------------------------------------------------------------------------------
     * Picks up the max size from the filter if it wasn't set from a filter element.
     *
     * @param stmtList the DB statement list already under construction
     * @param filter the property filter
     *------------------------------------------------------------------------------------------------*/
    @Override
	protected void selectDependentProperties(DBStatementList stmtList, PropertyFilter filter) {
        // Save the max size from the filter if we didn't already get it from the filter element
        if(wantContent && maxSize == null && filter != null) {
            // A max size from the matched filter element takes precedence; the filter-wide value
            // is used only when the element gave none.
            maxSize = filter.getMaxSize();
        }
        super.selectDependentProperties(stmtList, filter);
    }

    /**-----------------------------------------------------------------------------------------------
     * Retrieve the content of the selected object, if wanted, then load dependent properties.
     *
     * @param stmtList the DB statement list
     * @param filter the property filter to be applied
     * @param objectMap all the objects the select brought with it.
     *------------------------------------------------------------------------------------------------*/
    @Override
	protected void loadDependentProperties(DBStatementList stmtList, PropertyFilter filter, HashMap objectMap) {
        // This routine gets called even if *not* retrieving content, so make sure this is wanted before proceeding
        if(wantContent) {
            // Get the proper content area to retrieve from
            if(storageAreaId != null || storageLocation != null) {
                // The content area is found from the storage area id or the storage location;
                // objects with neither skip retrieval and only load dependents below.
                BaseContentArea contentArea = ContentStorage.getContentArea(getObjStoreCache().getObjectStoreId(),
																			storageAreaId, storageLocation);

                // wantContent is cleared when ContentElements is left unevaluated, so the value
                // here is the list built in loadScalarProperty.
                ContentElementList cel = (ContentElementList)contentElementsProp.getValue();

                // Check to see if there is operative security that will prevent this access
                if(!SecurityServer.hasViewContentAccess(new CompactObjectId(getSelectedObjectId(), actualClass.getClassId(),
                								contentArea.getObjectStoreId())) )  {
                    // We can't return the content -- make sure all existing instances don't have it,
                    //  then skip over a normal retrieve
                    for(Iterator iter = cel.iterator(); iter.hasNext(); ) {
                        // On denied access, every transfer element gets an explicit Content
                        // property with a null stream so no previously loaded content is handed
                        // back; reference elements are left as they are.
                        Object obj = iter.next();
                        if(obj instanceof ContentTransferImpl) {
                            ContentTransferImpl ct = (ContentTransferImpl) obj;
                            PropertyContentImpl contentProp = new PropertyContentImpl("Content", (ClientInputStream)null,
                            													(byte)1);
                            ct.getProperties().put(contentProp);
                        }
                    }

                    // Audit and fire the event here so we don't have to do it later.
                    SubscribableClassRetriever.auditAndFireGetContentEvent( getObjStoreCache(), actualClass, getSelectedObjectId(),
                    							 0, ExceptionCode.E_ACCESS_DENIED);
                    // The denied path still loads dependents and then returns, so it skips
                    // retrieval, the last-accessed update and the per-element retrieval records;
                    // the audit event above reports zero elements with access denied.
                    super.loadDependentProperties(stmtList, filter, objectMap);
                    return;
                }

                // Temporarily set the client version for the retrieval
                int saveClientVersion = CallState.getCallContext().getClientCallContext().getClientVersion();
                // The client version is forced to 511 only around the content retrieval; the
                // finally block restores the saved value even when the retrieval throws.
                CallState.getCallContext().getClientCallContext().putParam("cliver", 511);
                int numRetrieved=0;

                try {
                	numRetrieved = ContentOperations.retrieve(contentArea, cel, elementSequenceNumbers,
                            getSelectedObjectId(), actualClass.getClassId(), storageLocation!=null,
                            createDate, maxSize, referralBlob, true);
                } finally {
                    // Restore the original client version
                	Integer ver = saveClientVersion;
                	CallState.getCallContext().getClientCallContext().putParam("cliver", ver);
                }
                // If we actually retrieved anything, update the last accessed date
                if(numRetrieved > 0) {
                    // The last-accessed date is touched only when at least one element was
                    // retrieved, measured against the value read from the row.
                    Date newDCLA = checkAndUpdateDateContentLastAccessed(getObjStoreCache(),
                    												actualClass.getClassId(), getSelectedObjectId(),
																	dateContentLastAccessed);
                    // If it got updated, also update the returned property value
                    if(newDCLA != null && idxDateContentLastAccessed != null) {
                        // The returned property changes only if the database row was updated and
                        // the property was selected.
                        SelectedProperty spDCLA = getSelectedProperty(idxDateContentLastAccessed.intValue());
                        spDCLA.setValue(newDCLA);
                    }
                }
                // Record one retrieval per retrieved content element
                for(int idx = 0; idx < numRetrieved; ++idx) {
                    // One retrieval is recorded per element retrieved; none when nothing was
                    // retrieved.
                    recordObjectRetrieval("ContentElement", objStoreCache);
                }
            }
        }
        // Every path except access denial reaches this call; the denied path makes its own call
        // and returns.
        super.loadDependentProperties(stmtList, filter, objectMap);
    }

    /**-----------------------------------------------------------------------------------------------
     * Test for update of LastContentAccessedDate based on recording level
     *
     * @param osc Object store cache
     * @param objClassId Class identifier of object being accessed
     * @param objId Object identifier of object being accessed
     * @param dateContentLastAccessed Date it was last recorded
     * @return timestamp to use if updated&mdash;otherwise null
     *------------------------------------------------------------------------------------------------*/
    public static Date checkAndUpdateDateContentLastAccessed( ObjectStoreCache osc, Id objClassId,
    											Id objId, Date dateContentLastAccessed) {
        GCDObject		gcdOS						= GCDHelper.getObject(osc.getObjectStoreId());
        // A level of -1 turns recording off; otherwise the level is the update interval in
        // seconds.
        int contentAccessRecordingLevel = gcdOS.getIntegerValue(GCDAttributeId.CONTENT_ACCESSS_RECORDING_LEVEL, 0, -1);

        if (-1 == contentAccessRecordingLevel) {
            // content accesses are not recorded
            return null;
        }
        else {
            Date now = new Date();
            // For example, a level of 60 gives 60000 ms, so an access is written only when more
            // than 60 s have passed since the recorded date. A level of 0 updates on any later
            // millisecond.
            long msecGranularity = contentAccessRecordingLevel * 1000L;
            // A missing last-accessed date is always written.
            if( null == dateContentLastAccessed
            ||  now.getTime() > (dateContentLastAccessed.getTime() + msecGranularity) ) {
                // the date-last-accessed needs to be updated
                DBContext       dbCntx    = CallState.getCallContext().getDBContext(osc.getObjectStoreId());
                ClassInfo		actualClass = osc.getClassInfo(objClassId);
                DBStatement     stmt      = new DBStatement(dbCntx);
                try {
                    stmt.addSQL("UPDATE " + stmt.getQualifiedTableName(actualClass)
                    		+ " SET content_last_accessed_date = ? WHERE object_id = ?");
                    stmt.addInBinding(now);     // content_last_accessed_date = <now>
                    stmt.addInBinding(objId);   // object_id = <objId>
                    // The returned date is "now" whatever row count the update reports.
                    stmt.executeCount();
                } finally {
                    // The statement is closed even when the update fails.
                    stmt.close();
                }
                return now;
            }
            else {
                // granularity interval not reached
                return null;
            }
        }
    }

    /**-----------------------------------------------------------------------------------------------
     * Select an additional scalar value
     *
     * @param selectStmt the select statement to be filled in
     * @param selectedProperty the selected property to be loaded
     */
    @Override
	public void selectScalarProperty(SelectStatementEx selectStmt, SelectedProperty selectedProperty) {
        PropertyInfo pi = selectedProperty.propertyInfo;
        Id primaryId = pi.getPrimaryId();
        // ContentElements is handled here only when evaluateDependent allows it at this recursion
        // level; ContentElementsPresent is always handled. Both share one loader, so the
        // content-info columns enter the select only once.
        if(primaryId.equals(Constants.Prop_ContentElements) && evaluateDependent(recursionLevel, selectedProperty, effectiveLoadFilter)
        		   ||  primaryId.equals(Constants.Prop_ContentElementsPresent)) {
            // For both, we need the content information itself
            if(contentInfoLoader == null) {
                // This loader is bound to the current statement; reset clears it so the next
                // statement gets its own.
                contentInfoLoader = new ContentInfoLoader(selectStmt, selectedProperty.tableNum);
            }
			// Save the result offset for us to use later
            selectedProperty.setColumnIndex(contentInfoLoader.selectionIndex());
        }
        else {
            // Some other scalar
            super.selectScalarProperty(selectStmt, selectedProperty);
        }
    }

    /**-----------------------------------------------------------------------------------------------
     * Extract a scalar response column, whose selection we previously initiated, from the current result row
     *
     * @param selectedProperty Info about the property whose value is to be extracted
     * @param res  Reference to the result set
     * @param filter The property filter
     *------------------------------------------------------------------------------------------------*/
    @Override
	public boolean loadScalarProperty(SelectedProperty selectedProperty, DBResult res, PropertyFilter filter) {
        PropertyInfo pi = selectedProperty.propertyInfo;
        Id primaryId = pi.getPrimaryId();

        if(primaryId.equals(Constants.Prop_ContentElements)) {
            if(wantContent) {
                // A fresh sequence-number list is built for each row when content is wanted;
                // ContentOperations.retrieve consumes it later.
                elementSequenceNumbers = new ArrayList();
            }
            // Make sure we want to do this at this level or just return unevaluated object
            if(!evaluateDependent(recursionLevel, selectedProperty, effectiveLoadFilter)) {
                // Clearing wantContent here keeps loadDependentProperties from fetching content
                // that was left unevaluated.
                wantContent = false;
                setUnevaluatedObject(selectedProperty);
                return true;
            }
            int saveRecursionLevel = recursionLevel;
            // The child elements load at the dependent recursion level; the parent's level is
            // restored once all elements are built.
            recursionLevel = getDependentRecursionLevel(recursionLevel, effectiveLoadFilter, selectedProperty.filterElement);

            ListImpl cel =  (ListImpl)Factory.ContentElement.createList();
            ClassInfo ci = getObjStoreCache().getClassInfo(pi.getRequiredClass());
            // Make a variable into which the routine below will put one SelectedProperty for
            //   each property we want to pull
            ArrayList propList = new ArrayList(ci.getNumProperties());
            // Sub-properties are filtered at the dependent recursion level and reused for every
            // element.
            getFilteredPropertyList(filter, ci, true, propList, null, recursionLevel);
            ClassInfo ciTransfer = null;
            ClassInfo ciReference = null;
            // Loop on the element(s) from the content information
            for(int idx=0; idx < contentInfoLoader.getElementCount(); idx++) {
                ContentElementInfo cei = contentInfoLoader.getElementInfo(idx);
                // When content is wanted, each element's sequence number is collected in loader
                // order.
                int elementId = cei.getElementSeqNo();
                if(wantContent) {
                    elementSequenceNumbers.add(Integer.valueOf(elementId));
                }
                String componentType = contentInfoLoader.getComponentType(idx);
                String retrievalName = contentInfoLoader.getRetrievalName(idx);
                // Get the class for the child instance
                ClassInfo contentElementClass;
                if(cei.isTransfer()) {
                    // Class info for transfers and references is looked up lazily, at most once
                    // per call.
                    if(ciTransfer == null) {
                        ciTransfer = getObjStoreCache().getClassInfo(Constants.Class_ContentTransfer);
                    }
                    contentElementClass = ciTransfer;
                } else {
                    if(ciReference == null) {
                        ciReference = getObjStoreCache().getClassInfo(Constants.Class_ContentReference);
                    }
                    contentElementClass = ciReference;
                }
                
                // Create the content element instance as a dependent of the selected object
                ContentElementImpl ce = (ContentElementImpl)EngineObjectFactory.getDependentInstance(
                								contentElementClass.getSymbolicClassName(),
                								(RepositoryIdentity)getSelectedObjectReference(),
                								pi.getSymbolicPropertyName(), Integer.valueOf(idx));

				// If the element is a transfer, save the intrinsic content element properties in it
                if(cei.isTransfer()) {
                    ContentTransferImpl ct = (ContentTransferImpl)ce;
                    cei.setContentTransferInternals(ct);
                    ct.setInternalRetrievalName(retrievalName);
                }

                // Fill in the element's properties
                for(int i=0; i<propList.size(); i++) {
                    SelectedProperty subProp = (SelectedProperty)propList.get(i);
                    PropertyInfo spi = subProp.propertyInfo;
                    // Each sub-property starts at status -2. It is marked -3 when it does not
                    // apply to this element kind, and -1 when it is not filled here.
                    // ContentLocation applies only to references; RetrievalName, ContentSize and
                    // ContentSignature apply only to transfers.
                    subProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                    Id subId = spi.getPrimaryId();
                    if(subId.equals(Constants.Prop_ContentType)) {
                        subProp.setValue(componentType);
                    }
                    else if(subId.equals(Constants.Prop_ElementSequenceNumber)) {
                        subProp.setValue(elementId);
                    }
                    else if(subId.equals(Constants.Prop_ContentLocation)) {
                        if(cei.isTransfer()) {
                            subProp.setColumnStatus(SelectedProperty.SKIPPED_PROPERTY);
                        } else {
                            subProp.setValue(retrievalName);
                        }
                    }
                    else if(subId.equals(Constants.Prop_RetrievalName)) {
                        if(!cei.isTransfer()) {
                            subProp.setColumnStatus(SelectedProperty.SKIPPED_PROPERTY);
                        } else {
                            subProp.setValue(retrievalName);
                        }
                    }
                    else if(subId.equals(Constants.Prop_ContentSize)) {
                        if(!cei.isTransfer()) {
                            subProp.setColumnStatus(SelectedProperty.SKIPPED_PROPERTY);
                        } else if(cei.isFederated()) {
                            // We don't know the size until we retrieve from the source
                            subProp.setValue(null);
                        } else {
                        		// The size is returned as a Double; for example, 1024 becomes
                        		// 1024.0.
                        		Double d = (double)cei.getContentSize();
                            subProp.setValue(d);
                        }
                    }
                    else if(subId.equals(Constants.Prop_ContentSignature)) {
                        if(!cei.isTransfer()) {
                            subProp.setColumnStatus(SelectedProperty.SKIPPED_PROPERTY);
                        } else {
                            subProp.setValue(cei.getSignature());
                        }
                    }
                    else {
                        subProp.setColumnStatus(SelectedProperty.UNPROCESSED_PROPERTY);
                    }
                }
				// Save the current selection state for the parent object
                ArrayList saveOrigSelections = selectionList;
                ObjectReferenceBase saveIdentity = selectedObjectReference;
                boolean saveGetInternalValues = getInternalValues;
                // Turning internal values off keeps loadObjectFromSelectionList from casting the
                // content element to IndependentlyPersistableObjectImpl and copying the parent's
                // storage area, location, referral blob and dates into it; the parent's setting is
                // restored afterwards.
                getInternalValues=false;
	
				// Now put the property list we just built into the current selection list
				//   and load the child object's values from it
                selectionList = propList;
                selectedObjectReference = ce.getObjectReference();
                fetchObjectValuedProperties(filter);
                // The same propList serves every element in the loop, so its loaded values are
                // cleared after each element and do not carry over to the next one.
                loadObjectFromSelectionList(ce, filter, null);

                // Clear out the "just loaded" values from the selection list
                clearValuesLoadedInSelectionList();
				// restore original selection state for subsequent processing of "parent" object
                selectionList = saveOrigSelections;
                selectedObjectReference = saveIdentity;
                getInternalValues = saveGetInternalValues;
                // A freshly loaded element is not reported as modified.
                ce.setDirty(false);
	
                // add the just-loaded element to the collection
                cel.loadElement(ce);
            }
            // Save as the value of the Content Elements property
            selectedProperty.setValue(cel);
            selectedProperty.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            // The parent's recursion level is restored for its remaining properties.
            recursionLevel = saveRecursionLevel;
            return true;
        }
        else if(primaryId.equals(Constants.Prop_ContentElementsPresent)) {
            // Make the list of this object's content element types
            StringList list = Factory.StringList.createList();
            // save it
            selectedProperty.setValue(list);
            // loop and add elements to the list
            for(int idx=0; idx < contentInfoLoader.getElementCount(); idx++) {
                // There is one entry per element, in loader order; the list is empty when the
                // object has no content.
                String componentType = contentInfoLoader.getComponentType(idx);
                list.add(componentType);
            }
            return true;
        }
        return super.loadScalarProperty(selectedProperty, res, filter);
    }

    /**-----------------------------------------------------------------------------------------------
     * Load class-inherent property values into the current EngineObject
     *
     * @param engObj The object to load
     * @param filter Property filter to use
     * @param result The current result set, if any
     *
     *------------------------------------------------------------------------------------------------*/
    @Override
	protected void loadObjectFromSelectionList(EngineObjectImpl engObj, PropertyFilter filter, DBResult result) {
        // Internal storage values are copied only for the top-level object; nested element loads
        // switch this off.
        if(getInternalValues) {
            IndependentlyPersistableObjectImpl ipoImpl = (IndependentlyPersistableObjectImpl)engObj;
            ipoImpl.setInternalStorageAreaId(storageAreaId);
            ipoImpl.setInternalStorageLocation(storageLocation);
            ipoImpl.setInternalReferralBlob(referralBlob);
            ipoImpl.setInternalRetentionDate(retentionDate);
            // NULL ==> 0
            if(null == nextContentUniqueId) {
                // A null next_content_unique_id is stored as 0, and the field itself is replaced.
                nextContentUniqueId = Integer.valueOf(0);
            }
            ipoImpl.setInternalNextContentUniqueId(nextContentUniqueId);
            ipoImpl.setInternalCreateDate(createDate);
            // Save even if null
            ipoImpl.setInternalDateContentLastAccessed(dateContentLastAccessed);
        }
        super.loadObjectFromSelectionList(engObj, filter, result);
    }

    /**-----------------------------------------------------------------------------------------------
     * Prepare for a search and remember the filter as the effective load filter.
     *
     * @param filter the property filter to be applied
     *------------------------------------------------------------------------------------------------*/
    @Override
    protected void prepareForSearch(PropertyFilter filter) {
        super.prepareForSearch(filter);
        // The search filter always becomes the effective load filter.
        effectiveLoadFilter = filter;
        gotLoadFilter = true;
    }

    /**-----------------------------------------------------------------------------------------------
     * Set up Property-specific accessibility, as chained to super.
     *
     *------------------------------------------------------------------------------------------------*/
    @Override
    protected void setPropertyAccess() {
        super.setPropertyAccess();
        // The ContentElements property of a Versionable object is settable
        //    only when it is a reservation
        if(contentElementsProp != null && requiredClass.getSymbolicClassName().equals("Versionable")
        													&& !activeSecurity.isReservation()) {
            // This applies only when the required class's symbolic name is exactly "Versionable"
            // and the object is not a reservation.
            contentElementsProp.setSettability((byte)1);
        }
    }
}
