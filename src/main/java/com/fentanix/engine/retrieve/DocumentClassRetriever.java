/*
 * Builds and post-processes the SQL that loads document versions, extending
 * WithContentClassRetriever with version-specific where clauses and enumerations (Versions, XML
 * mapping scripts, contained documents, child and parent compound documents, workflow
 * definitions). buildEnumLoadStmt records the select-list index of each key column in fields,
 * augmentLoadObject reads those columns from every row into key arrays, and getEnumContinueWith
 * turns the last row's keys into the continuation string for the next page. For child or parent
 * documents, ifSkipRow may load the related document through another retriever and park it in
 * augmentEngineobj, which the next augmentLoadObject call returns and clears. The version status,
 * copied from that retriever or read from the row, drives the reservation and freeze flags set in
 * loadObjectFromRow and the extra access bit in filterAccess.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityServer;

import java.util.HashMap;

public class DocumentClassRetriever extends WithContentClassRetriever 
{
    /**
     * Ordering key of the last row read by augmentLoadObject: [major, minor] for Versions, or
     * [seriesId, major, minor] for XML mapping scripts; getEnumContinueWith turns it into the
     * continuation string.
     */
    protected Object[] versionNumArray = null;
    /**
     * Select-list indices set in buildEnumLoadStmt; -1 means the column was not selected, and
     * augmentLoadObject checks for >= 0 before reading.
     */
    protected int versionSeriesIdIdx = -1;
    protected int majorVersionNumberIdx = -1; 
    protected int minorVersionNumberIdx = -1;

    /**
     * ComponentRelation columns used by _augmentLoadObject to find the related compound document
     * and the object store that holds it.
     */
    protected int childComponentIdIdx = -1;
    protected int childComponentIdHomeIdx = -1;
    protected int parentComponentIdIdx = -1;
    protected int parentComponentIdHomeIdx = -1;

    /**
     * Containment name of the last row, the continuation key for ContainedDocuments.
     */
    protected Object[] rcrNameArray = null;
    protected int rcrNameIdx = -1;

    /**
     * When true and no special property applies, an independent load picks the current version or
     * a reservation within the series of the given id.
     */
    protected boolean getCurrentOrOnlyVersion = false;
    /**
     * Set for child and parent document enumerations from whether DocVersion is sliced; when true
     * the query reads only ComponentRelation and each document is loaded row by row in
     * _augmentLoadObject.
     */
    protected boolean forceCompoundDocSlicedRetrieval = false;

    /**
     * Indices of internal columns added in augmentScalarProperties and read in
     * loadObjectFromSelectionList and loadObjectFromRow.
     */
    private int colVersionSeriesId = -1;
    private int colReservationOwnerSid = -1;
    private int colReservationType = -1;
    private int colVersionStatus = -1;
    private int colDynamicCRUpdateStatus = -1;
    private int colIsFrozen = -1;

    /**
     * Version status of the document being loaded; the value 3 is treated as a reservation in
     * loadObjectFromRow and filterAccess.
     */
    private int versionStatus = -1;

    /**
     * Document loaded by _augmentLoadObject for the current row, handed out once by
     * augmentLoadObject.
     */
    private EngineObjectImpl augmentEngineobj = null;

    /**
     * Read from another instance in _augmentLoadObject to copy the status of the document that
     * instance loaded.
     */
    private int getVersionStatus()
    {
       return versionStatus;
    }

    // if its Reservation or CurrentVersion or ReleasedVersion
    protected void addIndLoadWhereClauseToSelect(SelectStatementEx selectStmt,
            Id objectId, ClassInfo parentClass, PropertyInfo pi)
    {
        // For these properties, objectId names a version series or an object whose table holds
        // one, and the version chosen within the series depends on its status; for example,
        // Reservation adds the series match plus version_status = 3.
        if (pi != null && pi.getPrimaryId().equals(Constants.Prop_Reservation))
        {
            addVersionSeriesWhere(selectStmt, parentClass, objectId);
            selectStmt.appendWhereClause("version_status = 3"); // RESERVATION
        }
        else if (pi != null
                && pi.getPrimaryId().equals(Constants.Prop_CurrentVersion))
        {
            addVersionSeriesWhere(selectStmt, parentClass, objectId);
            selectStmt.appendWhereClause("is_current = 1"); 
        }
        else if (pi != null
                && pi.getPrimaryId().equals(Constants.Prop_ReleasedVersion))
        {
            addVersionSeriesWhere(selectStmt, parentClass, objectId);
            selectStmt.appendWhereClause("version_status = 1"); // RELEASED
        }
        else if (getCurrentOrOnlyVersion)
        {
        	// The series match is added first, and this clause then treats a reserved version in
        	// status 3 as current as well.
        	addVersionSeriesWhere(selectStmt, parentClass, objectId);
        	selectStmt.appendWhereClause("(is_current=1 OR (is_reserved=1 AND version_status=3))");  // Reservations are "current"
        }
        else
        {
        	// Any other case falls back to the superclass load by object id.
        	super.addIndLoadWhereClauseToSelect(selectStmt, objectId, parentClass, pi);
        }
    }

    /**
     * Dispatches on the enumerated property. Each branch sets up continuation ordering before
     * adding the key columns, records their indices for augmentLoadObject, and delegates to the
     * superclass. Branches that add their own parent restriction pass null as the parent id.
     */
    protected void buildEnumLoadStmt(SelectStatementEx selectStmt,
            Id parentObjectId, ClassInfo parentClassInfo,
            PropertyInfo parentPropInfo, int maxRecs, String continueFrom,
            PropertyFilter filter)
    {
        if (parentPropInfo.getPrimaryId().equals(Constants.Prop_Versions))
        {
            // Versions are ordered by major and then minor number, matching the two-element
            // versionNumArray that augmentLoadObject fills.
            setupContinueFromProp(new PropertyInfo[]
            { requiredClass.getPropertyInfo(Constants.Prop_MajorVersionNumber),
                    requiredClass
                            .getPropertyInfo(Constants.Prop_MinorVersionNumber) },
                    selectStmt, continueFrom, -1, false);
            majorVersionNumberIdx = selectStmt
                    .addToSelectList("major_version_number");
            minorVersionNumberIdx = selectStmt
                    .addToSelectList("minor_version_number");

            // Limits rows to the version series of the parent object.
            addVersionSeriesWhere(selectStmt, parentClassInfo, parentObjectId);

            super.buildEnumLoadStmt(selectStmt, null, parentClassInfo,
                    parentPropInfo, maxRecs, continueFrom, filter);
        }
        else if (parentPropInfo.getPrimaryId().equals(
                Constants.Prop_XMLPropertyMappingScripts))
        {
            if (getObjStoreCache().isKindOf(parentClassInfo,
                    Constants.Class_DocumentClassDefinition))
            {
                // Per-column flags for the three keys below: true for the series column and false
                // for both version numbers.
                boolean[] asc = new boolean[]
                { true, false, false };
                setupContinueFromProp(new PropertyInfo[]
                { requiredClass.getPropertyInfo(Constants.Prop_VersionSeries),
                        requiredClass
                                .getPropertyInfo(Constants.Prop_MajorVersionNumber),
                        requiredClass
                                .getPropertyInfo(Constants.Prop_MinorVersionNumber) },
                        selectStmt, continueFrom, -1, asc);
                versionSeriesIdIdx = selectStmt
                        .addToSelectList("version_series_id");
                majorVersionNumberIdx = selectStmt
                        .addToSelectList("major_version_number");
                minorVersionNumberIdx = selectStmt
                        .addToSelectList("minor_version_number");
            }
            else
            {
                // A parent that is not a document class definition sees only current versions.
                selectStmt.appendWhereClauseWithBinding("is_current = ?",
                        Integer.valueOf(1));
            }

            super.buildEnumLoadStmt(selectStmt, parentObjectId, parentClassInfo,
                    parentPropInfo, maxRecs, continueFrom, filter);
        }
        else if (parentPropInfo.getPrimaryId().equals(
                Constants.Prop_ContainedDocuments))
        {
            // Contained documents come from joining DocVersion T0 to Relationship T1, where
            // T1.head_id is the document and T1.tail_id is the parent.
            selectStmt.setUsesJoin(true);

            // Build the new FROM clause
            selectStmt.setFromClause(selectStmt
                    .getQualifiedDBObjectName("DocVersion")
                    + " T0 INNER JOIN "
                    + selectStmt.getQualifiedDBObjectName("Relationship")
                    + " T1 " + "ON T0.object_id = T1.head_id");
            selectStmt.appendWhereClauseWithBinding("T1.tail_id = ?",
                    parentObjectId);
            
            // Recoverable rows are filtered on both joined tables, so neither a hidden document
            // nor a hidden relationship appears.
            if (CallState.getCallContext().hideRecoverableObjects(getDbContext().getObjectStoreId()))
            {
            	selectStmt.appendWhereClause("T0.recovery_item_id is null");
            	selectStmt.appendWhereClause("T1.recovery_item_id is null");
            }
            
            // Ordering uses the containment name of the relationship, read back through T1.name
            // into rcrNameArray.
            ClassInfo relClass = getObjStoreCache().getClassInfo(Constants.Class_ReferentialContainmentRelationship);
            setupContinueFromProp(new PropertyInfo[]
            { relClass.getPropertyInfo(
                    Constants.Prop_ContainmentName) }, selectStmt,
                    continueFrom, 1, true);
            rcrNameIdx = selectStmt.addToSelectList("T1.name");
            super.buildEnumLoadStmt(selectStmt, null, parentClassInfo,
                    parentPropInfo, maxRecs, continueFrom, filter);
        }
        else if (parentPropInfo.getPrimaryId().equals(
                Constants.Prop_ChildDocuments))
        {
            // check to see if we forced into sliced mode
            ObjectStoreCache osc = ObjectStoreCache
                    .getObjectStoreCache(getDbContext().getObjectStoreId());
            // The result persists in the field so that _augmentLoadObject knows whether it must
            // load each child itself.
            forceCompoundDocSlicedRetrieval = osc.isSlicedTable("DocVersion");
            
            selectStmt.setUsesJoin(true);
            ClassInfo compRelClass = getObjStoreCache().getClassInfo(Constants.Class_ComponentRelationship);
            // Sort order and relationship id form the two-part key stored in
            // componentSortOrderArray, and the id orders relationships that share a sort order.
            setupContinueFromProp(new PropertyInfo[]
            { compRelClass.getPropertyInfo(
                    Constants.Prop_ComponentSortOrder), 
                    		compRelClass.getPropertyInfo(Constants.Prop_Id)},
                    selectStmt, continueFrom, 1, true);
            componentSortOrderIdx = selectStmt
                    .addToSelectList("T1.component_sort_order");
            compRelObjectIdIdx = selectStmt.addToSelectList("T1.object_id");
            // Child id and its home store let _augmentLoadObject load the child document, possibly
            // from another object store.
            childComponentIdIdx = selectStmt
                    .addToSelectList("T1.child_component_id");
            childComponentIdHomeIdx = selectStmt
                    .addToSelectList("T1.child_component_id_home");
            
            // if we force
            if(forceCompoundDocSlicedRetrieval)
            {
	            // Build the new FROM clause
	            selectStmt.setFromClause(selectStmt
	                    .getQualifiedDBObjectName("ComponentRelation") + " T1");
	            // The sliced path queries only ComponentRelation and skips the superclass, so the
	            // rows carry no DocVersion columns and every child comes from _augmentLoadObject.
	            selectStmt.appendWhereClauseWithBinding(
	                    "T1.parent_component_id = ?", parentObjectId);
            }
            else
            {
	            // Build the new FROM clause
	            selectStmt.setFromClause(selectStmt
	                    .getQualifiedDBObjectName("DocVersion")
	                    + " T0 RIGHT OUTER JOIN "
	                    + selectStmt.getQualifiedDBObjectName("ComponentRelation")
	                    + " T1 " + "ON T0.object_id = T1.child_component_id");
	            // The right outer join keeps every relationship row even when the child has no
	            // DocVersion row here; the following clause drops relationships with no child id.
	            selectStmt.appendWhereClauseWithBinding(
	                    "T1.parent_component_id = ?", parentObjectId);
	            selectStmt.appendWhereClause("T1.child_component_id IS NOT NULL");
	            
	            super.buildEnumLoadStmt(selectStmt, null, parentClassInfo,
	                    parentPropInfo, maxRecs, continueFrom, filter);       
            }
        }
        else if (parentPropInfo.getPrimaryId().equals(
                Constants.Prop_ParentDocuments))
        {
        	// check to see if we forced into sliced mode
            ObjectStoreCache osc = ObjectStoreCache
                    .getObjectStoreCache(getDbContext().getObjectStoreId());
            // The same sliced check as the child branch, applied to the parent direction.
            forceCompoundDocSlicedRetrieval = osc.isSlicedTable("DocVersion");
            
            selectStmt.setUsesJoin(true);
            ClassInfo compRelClass = getObjStoreCache().getClassInfo(Constants.Class_ComponentRelationship);
            setupContinueFromProp(new PropertyInfo[]
            { compRelClass.getPropertyInfo(
                    Constants.Prop_ComponentSortOrder), 
                    		compRelClass.getPropertyInfo(Constants.Prop_Id)},
                    selectStmt, continueFrom, 1, true);
            componentSortOrderIdx = selectStmt
                    .addToSelectList("T1.component_sort_order");
            compRelObjectIdIdx = selectStmt.addToSelectList("T1.object_id");
            parentComponentIdIdx = selectStmt
                    .addToSelectList("T1.parent_component_id");
            // The parent's home store is read from T1.home_id, which _augmentLoadObject uses to
            // pick the store for loading the parent.
            parentComponentIdHomeIdx = selectStmt.addToSelectList("T1.home_id");

            // if we force
            if(forceCompoundDocSlicedRetrieval)
            {
	            // Build the new FROM clause
	            selectStmt.setFromClause(selectStmt
	                    .getQualifiedDBObjectName("ComponentRelation")
	                    + " T1 ");
	            // The relationship is matched from the child side: the enumerated document is the
	            // child, and the parent is the row's target.
	            selectStmt.appendWhereClauseWithBinding(
	                    "T1.child_component_id = ?", parentObjectId);
            }
    		else
    		{
	            // Build the new FROM clause
	            selectStmt.setFromClause(selectStmt
	                    .getQualifiedDBObjectName("DocVersion")
	                    + " T0 RIGHT OUTER JOIN "
	                    + selectStmt.getQualifiedDBObjectName("ComponentRelation")
	                    + " T1 " + "ON T0.object_id = T1.parent_component_id");
	            // No null filter is applied here; a row with a null parent id is simply left for
	            // _augmentLoadObject, which does not skip it.
	            selectStmt.appendWhereClauseWithBinding(
	                    "T1.child_component_id = ?", parentObjectId);

	            super.buildEnumLoadStmt(selectStmt, null, parentClassInfo,
	                    parentPropInfo, maxRecs, continueFrom, filter);
    		}
        }
        else if(parentPropInfo.getPrimaryId().equals(
                Constants.Prop_WorkflowDefinitions))
        {
            // Workflow definitions are limited to current versions.
            selectStmt.appendWhereClauseWithBinding("is_current = ?",
                    Integer.valueOf(1));
            super.buildEnumLoadStmt(selectStmt, parentObjectId, 
                    parentClassInfo, parentPropInfo, maxRecs, continueFrom, 
                    filter);           
        }
        else
        {
            super.buildEnumLoadStmt(selectStmt, parentObjectId, parentClassInfo,
                    parentPropInfo, maxRecs, continueFrom, filter);
        }
    }

    /**
     * Builds the continuation token from the keys captured from the last row. The order properties
     * and counts here must match the setupContinueFromProp calls in buildEnumLoadStmt, or the next
     * page resumes at the wrong position.
     */
    protected String getEnumContinueWith(ClassInfo parentClassInfo,
            PropertyInfo parentPropInfo, EngineObjectImpl lastObject)
    {
        if (parentPropInfo.getPrimaryId().equals(Constants.Prop_Versions))
        {
            PropertyInfo[] orderProps = new PropertyInfo[2];
            orderProps[0] = requiredClass
                    .getPropertyInfo(Constants.Prop_MajorVersionNumber);
            orderProps[1] = requiredClass
                    .getPropertyInfo(Constants.Prop_MinorVersionNumber);
            String continueWith = buildContinueString(2, versionNumArray,
                    orderProps, -1);
            return continueWith;
        }
        else if (parentPropInfo.getPrimaryId().equals(
                Constants.Prop_XMLPropertyMappingScripts))
        {
            // The null check keeps a missing parent class on the superclass path instead of the
            // three-key version ordering.
            if (parentClassInfo != null
                    && getObjStoreCache().isKindOf(parentClassInfo,
                            Constants.Class_DocumentClassDefinition))
            {
                PropertyInfo[] orderProps = new PropertyInfo[3];
                orderProps[0] = requiredClass
                        .getPropertyInfo(Constants.Prop_VersionSeries);
                orderProps[1] = requiredClass
                        .getPropertyInfo(Constants.Prop_MajorVersionNumber);
                orderProps[2] = requiredClass
                        .getPropertyInfo(Constants.Prop_MinorVersionNumber);
                String continueWith = buildContinueString(3, versionNumArray,
                        orderProps, -1);
                return continueWith;
            }
            else
                return super.getEnumContinueWith(parentClassInfo,
                        parentPropInfo, lastObject);
        }
        else if (parentPropInfo.getPrimaryId().equals(
                Constants.Prop_ContainedDocuments))
        {
            PropertyInfo[] orderProps = new PropertyInfo[1];
            ClassInfo relClass = getObjStoreCache().getClassInfo(Constants.Class_ReferentialContainmentRelationship);
            orderProps[0] = relClass
                    .getPropertyInfo(Constants.Prop_ContainmentName);
            String continueWith = buildContinueString(1, rcrNameArray,
                    orderProps, -1);
            return continueWith;
        }
        else if (parentPropInfo.getPrimaryId().equals(
                Constants.Prop_ChildDocuments)
                || parentPropInfo.getPrimaryId().equals(
                        Constants.Prop_ParentDocuments))
        {
            // Child and parent documents share the key of sort order plus relationship id, taken
            // from componentSortOrderArray.
            PropertyInfo[] orderProps = new PropertyInfo[2];
            ClassInfo compRelClass = getObjStoreCache().getClassInfo(Constants.Class_ComponentRelationship);
            orderProps[0] = compRelClass.getPropertyInfo(Constants.Prop_ComponentSortOrder);
            orderProps[1] = compRelClass.getPropertyInfo(Constants.Prop_Id);
            String continueWith = buildContinueString(2, componentSortOrderArray,
                    orderProps, -1);
            return continueWith;
        }
        else
            return super.getEnumContinueWith(parentClassInfo, parentPropInfo,
                    lastObject);
    }
    
    // if we are in sliced mode then we will need to post filter our
    // parent or child cd object set
    protected boolean ifSkipRow(DBResult result, PropertyFilter filter, boolean performAccessCheck)
    { 
        // Returns true when the related document could not be loaded (its getObjectById result is
        // null), or when a child row has a null child id.
        return _augmentLoadObject(result, filter, performAccessCheck);
    }
    
    /**
     * Loads the parent or child document named by the current ComponentRelation row, but only when
     * that row records a home store or sliced mode is on; otherwise the document comes from the
     * joined DocVersion columns.
     */
    private boolean _augmentLoadObject(DBResult result, PropertyFilter filter, boolean performAccessCheck)
    {
    	boolean skipRow = false;
    	
    	// Cleared first so that a row which loads nothing does not hand out the previous row's
    	// document.
    	augmentEngineobj = null;
    	
    	Id parentObjStoreId = null;
    	Id childObjStoreId = null;

        // Home columns exist only in child or parent enumerations; elsewhere both store ids stay
        // null and neither branch runs unless sliced mode is on.
        if(parentComponentIdHomeIdx >= 0)
        {
        	parentObjStoreId = result.getId(parentComponentIdHomeIdx);
        }
        if(childComponentIdHomeIdx >= 0)
        {
        	childObjStoreId = result.getId(childComponentIdHomeIdx);
        }
        
        IndependentClassRetriever icr = null;
        
        // Example: in non-sliced mode with a null T1.home_id, nothing is loaded here and
        // versionStatus keeps whatever augmentLoadObject later reads from the row.
        if  (parentComponentIdIdx >= 0 && (parentObjStoreId != null || forceCompoundDocSlicedRetrieval))
    	{
            Id parentObjId = result.getId(parentComponentIdIdx);
            if(parentObjId != null)
            {
            	if(parentObjStoreId == null)
            	{
            		// A parent with no recorded home falls back to the current object store.
            		parentObjStoreId = getDbContext().getObjectStoreId();
            	}
                icr = IndependentClassRetriever.getInstance(parentObjStoreId, "Document");
                augmentEngineobj =  icr.getObjectById(recursionLevel,
                        parentObjId, null, null, filter, filter);
                if(augmentEngineobj == null)
                {
                	skipRow = true;
                }
            }
    	}
    	else if (childComponentIdIdx >= 0 && (childObjStoreId != null || forceCompoundDocSlicedRetrieval))
    	{
            // A null child id skips the row. A child with no home store falls back to the current
            // object store.
            Id childObjId = result.getId(childComponentIdIdx);
            // Unlike the parent branch, a null child id marks the row as skipped.
            if(childObjId == null)
            {
            	skipRow = true;
            }
            else
            {
	            if(childObjStoreId == null)
	            {
	            	childObjStoreId = getDbContext().getObjectStoreId();
	            }
	            if(childObjStoreId != null)
	            {
	            	icr = IndependentClassRetriever.getInstance(childObjStoreId, "Document");
	            	augmentEngineobj = icr.getObjectById(recursionLevel,
	            			childObjId, null, null, filter, filter);
	            	if(augmentEngineobj == null)
	                {
	                	skipRow = true;
	                }
	            }
            }
    	}
    	
        // Copies the status from the retriever that loaded the document so that loadObjectFromRow
        // and filterAccess judge that document; an instance of another type would make the cast
        // throw ClassCastException.
        if(icr != null)
        {
        	DocumentClassRetriever dcr = (DocumentClassRetriever) icr;
        	versionStatus = dcr.getVersionStatus();
        }
        
        return skipRow;
    }

    /**
     * Captures the continuation keys from the row and returns, and then clears, any document that
     * _augmentLoadObject loaded for it.
     */
    protected EngineObjectImpl augmentLoadObject(DBResult res, PropertyFilter filter,
            boolean performAccessCheck)
    {
        if (versionSeriesIdIdx >= 0)
        {
            // Three-part key when the series id was selected, as in XML mapping scripts of a
            // document class definition; an unselected minor column leaves its slot null.
            versionNumArray = new Object[3];
            versionNumArray[0] = res.getValue(versionSeriesIdIdx, 5);
            versionNumArray[1] = res.getValue(majorVersionNumberIdx, 6);
            if (minorVersionNumberIdx >= 0)
                versionNumArray[2] = res.getValue(minorVersionNumberIdx, 6);
        }
        else if (majorVersionNumberIdx >= 0)
        {
            versionNumArray = new Object[2];
            versionNumArray[0] = res.getValue(majorVersionNumberIdx, 6);
            if (minorVersionNumberIdx >= 0)
                versionNumArray[1] = res.getValue(minorVersionNumberIdx, 6);
        }
        if (componentSortOrderIdx >= 0)
        {
            // Holds sort order and relationship id, read back by getEnumContinueWith for child and
            // parent documents.
            componentSortOrderArray = new Object[2];
            componentSortOrderArray[0] = res.getValue(componentSortOrderIdx, 6);
            componentSortOrderArray[1] = res.getValue(compRelObjectIdIdx, 5);
        }

        if (rcrNameIdx >= 0)
        {
            rcrNameArray = new Object[1];
            rcrNameArray[0] = res.getValue(rcrNameIdx, 8);
        }
        
        // When this row carries version_status and no document was loaded in
        // _augmentLoadObject, its value is used as the version status.
        if(colVersionStatus >= 0 && augmentEngineobj == null)
        {
        	// A document loaded by _augmentLoadObject keeps the status copied from its retriever,
        	// so the row's column is used only when no document was loaded.
        	versionStatus = res.getInt(colVersionStatus);
        }

        // The field is cleared after reading so that each loaded document is returned only once.
        EngineObjectImpl engObj = augmentEngineobj;
        augmentEngineobj = null;
        return engObj;
    }

    /**
     * After the superclass loads the row, sets the reservation and freeze flags on activeSecurity
     * from versionStatus and the frozen and reservation columns.
     */
    protected void loadObjectFromRow(DBResult result, PropertyFilter filter, boolean setSkippedToNull) 
    { 
    	super.loadObjectFromRow(result, filter, setSkippedToNull);

        // versionStatus must already hold this row's value, set either in _augmentLoadObject or
        // augmentLoadObject.
        boolean isReservation = versionStatus == 3;
    	activeSecurity.setIsReservation(isReservation);
    	
        // is_frozen is selected only outside search, so search loads never set the freeze flag
        // from this column.
        if (-1 != colIsFrozen) 
        {
            boolean isFrozen = result.getBoolean(colIsFrozen);
            activeSecurity.setFreezeProperties(isFrozen);
        }
        
        // Reservation columns are selected only with getInternalValues for a retriever that is not
        // a VersionSeriesRetriever.
        if (-1 != colReservationOwnerSid) 
        {
        	// if it is frozen - no need to do the next check
            if (!activeSecurity.freezeProperties()) {
	            // A frozen object skips this check because its properties are already locked;
	            // otherwise the reservation type and owner decide whether edits are allowed.
	            int reservationType = result.getInt(colReservationType);
	            byte[] reservationOwnerBytes = result.getBytes(colReservationOwnerSid);
	            if (!SecurityServer.isModifiableForReservationType(isReservation, reservationOwnerBytes, reservationType)) {
	            	// if a you can't modify - then set freezeProperty attribute
	            	activeSecurity.setFreezeProperties(true);
	            }
            }
        }
    }
    
    /**
     * When the parent is null or a VersionSeries, objectId is the series id itself; otherwise a
     * subquery reads version_series_id from the parent's table row with that object id.
     */
    protected void addVersionSeriesWhere(SelectStatementEx selectStmt,
            ClassInfo parentClassInfo, Id objectId)
    {
        if (parentClassInfo == null
                || parentClassInfo.getClassId()
                        .equals(Constants.Class_VersionSeries))
        {
            selectStmt.appendWhereClauseWithBinding("version_series_id = ?",
                    objectId);
        }
        else
        {
            String sql = "version_series_id = (SELECT version_series_id FROM "
                    + selectStmt.getQualifiedTableName(parentClassInfo)
                    + " st WHERE st.object_id = ?)";
            selectStmt.appendWhereClauseWithBinding(sql, objectId);
        }
        
        // Series-based loads also exclude recoverable rows when the call context hides them for
        // this object store.
        if (CallState.getCallContext().hideRecoverableObjects(getDbContext().getObjectStoreId()))
        {
        	selectStmt.appendWhereClause("recovery_item_id is null");
        }
    }

    /**
     * Adds internal and status columns before the superclass builds the rest; the recorded indices
     * are consumed in loadObjectFromSelectionList and loadObjectFromRow.
     */
    protected void augmentScalarProperties(SelectStatementEx selectStmt,
            ClassInfo ci, int tableNum, boolean includeSubclasses,
            HashMap nameToPropIndexMap, PropertyFilter filter)
    {
        if (getInternalValues && !(this instanceof VersionSeriesRetriever))
        {
        	// need these columns
            colVersionSeriesId = selectStmt.addToSelectList(tableNum, "version_series_id");
            colReservationOwnerSid = selectStmt.addToSelectList(tableNum, "reservation_owner_sid");
            colReservationType = selectStmt.addToSelectList(tableNum, "reservation_type");
            // dynamic content reference support
            colDynamicCRUpdateStatus = selectStmt.addToSelectList(tableNum, "dynamic_cr_update_status");
        }

        // version_status is always selected, so augmentLoadObject can read it whenever no related
        // document was loaded.
        colVersionStatus = selectStmt.addToSelectList(tableNum, "version_status");

        if (!isForSearch) // never frozen for search
        {
             colIsFrozen = selectStmt.addToSelectList(tableNum, "is_frozen");
        }

        super.augmentScalarProperties(selectStmt, ci, tableNum,
                includeSubclasses, nameToPropIndexMap, filter);
    }

    protected void loadObjectFromSelectionList(EngineObjectImpl engObj,
            PropertyFilter filter, DBResult result)
    {
        // The same condition as in augmentScalarProperties, which guarantees the column indices
        // read here were set.
        if (getInternalValues && !(this instanceof VersionSeriesRetriever))
        {
            DocumentImpl eo = (DocumentImpl) engObj;
            eo.setVersionSeriesId(result.getId(colVersionSeriesId));
            eo.setReservationOwnerSid(result.getBytes(colReservationOwnerSid));
            // dynamic content reference support
            eo.setDynamicCRUpdateStatus(result.getInteger(colDynamicCRUpdateStatus));
        }

        super.loadObjectFromSelectionList(engObj, filter, result);
    }

    /**
     * Adds bit 0x10000 for a reservation (versionStatus 3) whose access already has bit 0x4 or
     * 0x40; for example 0x4 becomes 0x10004, and any non-reservation access is returned unchanged.
     */
    protected int filterAccess(int access)
    {
    	int saccess = super.filterAccess(access);
        if (versionStatus == 3)
        {
            if ((saccess & 0x4) == 0x4 || (saccess & 0x40) == 0x40) // checkin or
                                               // cancelcheckout
                saccess |= 0x10000;
        }
        return saccess;
    }
}
