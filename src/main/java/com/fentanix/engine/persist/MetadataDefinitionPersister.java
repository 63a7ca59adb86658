/*
 * Shared persistence steps for metadata definitions (class definitions or property templates,
 * judging by the error messages), plus static helpers that check alias and symbolic-name
 * uniqueness and derive symbolic names. The superclass drives the hooks: initializeNewObject
 * stamps the installing add-on, preprocessProperties prepares the caches, and preExecuteChange
 * checks required and read-only properties. preExecuteChange also queues localized-string and
 * DDState epoch statements and records how many it queued in metadataStmts. postExecuteChange
 * later consumes exactly that many results, so the two must run in that order on the same
 * statement list, with reset in between uses.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.admin.LocalizedString;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ExternalMappingCache;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses must implement isStaticSymbolicName. The protected flags and the private statement
 * count hold per-operation state that reset clears.
 */
abstract class MetadataDefinitionPersister extends ReplicablePersister 
{
    // debug display name
    protected String dbgDisplayName = null;

    // Flag indicating if this is a persistent object
    protected boolean isPersistent = false;
    
    // Flag to indicate if Symbolic Name or Aliases have changed.
    protected boolean updateExternalAliasEpochId = false;

    // number of statements added to the statement list for the metadata change
    private int metadataStmts = 0;
    
    /**
     * Every field is cleared before the superclass reset so a reused persister starts clean. A
     * stale metadataStmts would make postExecuteChange consume results this operation never
     * queued.
     */
    public void reset() 
    {
        dbgDisplayName = null;
        isPersistent = false;
        updateExternalAliasEpochId = false;
        metadataStmts = 0;
        super.reset();
    }

	protected void initializeNewObject(Create ca) 
	{
        // If we are a part of an add-on, place this add-on's object id in the
        // InstalledByAddOn property.
        ExecutionValues ev = CallState.getCallContext().getExecutionValues();
        // The InstalledByAddOn reference is set only when the call context names an installing
        // add-on. It is set before super.initializeNewObject, so superclass initialization already
        // sees it.
        Id installingAddOnId = ev.getInstallingAddOnId();
        if (installingAddOnId != null)
        {
            ObjectReferenceBase orb = new GlobalIdentity("AddOn", installingAddOnId);
            obj.getProperties().putObjectValue(
                "InstalledByAddOn", 
                orb);
        }
	    super.initializeNewObject(ca);
	}

    protected void preprocessProperties() 
    {
        // The object store cache is about to change because of metadata changes.
        ObjectStoreCache.prepareForCacheChange(getObjectStoreId());

        // Only the DB2 for z/OS database model runs the GCD epoch check; every other model skips
        // it.
        if ( getDBContext().getDBModel().equals ( DatabaseModel.DB2zOS ))
			GCD.checkEpoch();
        
        super.preprocessProperties();
    }
		    	    
    protected void preExecuteChange()
    {
        // A create must carry a dirty DisplayNames value; any other operation may not touch
        // PrimaryId. Both checks throw before super.preExecuteChange is reached.
        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)) {

            Property displayNames = obj.getDirtyPropertyWithValueSet("DisplayNames");
            
            if (displayNames == null) {
                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT,
                                                 null,
                                                 ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                                                 new Object[] {"DisplayNames"});

            }

        }
        else {

            Property primaryId = obj.getDirtyPropertyWithValueSet("PrimaryId");
        
            if (primaryId != null) {
                // cannot change the value of the primary id
                throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY,
                                 null,
                                 ExceptionContext.PERSIST_PROPERTY_IS_READ_ONLY,
                                 new Object[] {"PrimaryId"});
                    
            }

        }
        
        super.preExecuteChange();

        // track the number of statements added for the update/create
        // so we can check the results later.
        int currentStmts = stmtList.size();

        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE) ||
            executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {
        
            // Create and update queue dependent-list changes for both DisplayNames and
            // DescriptiveTexts through one LocalizedStringPersister bound to this persister.
            LocalizedStringPersister localizedStringPersister = new LocalizedStringPersister(this);
                
            localizedStringPersister.preChangeDependentList( Constants.Prop_DisplayNames );
                
            localizedStringPersister.preChangeDependentList( Constants.Prop_DescriptiveTexts );

        }
        else if (executeChangeOp.equals(ExecuteChangeOperation.DELETE)) {
            
            // A delete removes the object's LocalizedString rows by its object id. Operations
            // other than create, update or delete queue neither kind of statement.
            deleteDependentFromTable("LocalizedString", 
                                     obj.getObjectId(), 
                                     null,
                                     null);

        }

        // If symbolic name or aliases have changed, mark the alias epoch id
        // to be regenerated.
        if (updateExternalAliasEpochId) {
            // The same flag is passed to updateEpoch below and decides whether external_md_epoch
            // is regenerated.
            ExternalMappingCache.prepareForCacheChange(getObjectStoreId());
        }
        
        // Update the global DD Epoch.
        MetadataDefinitionPersister.updateEpoch(stmtList, updateExternalAliasEpochId);
        
        // Keep track of the number of statements added so we can check the results later
        metadataStmts = stmtList.size() - currentStmts;
    }


    protected void postExecuteChange() {

        // Superclass results come first because its statements were queued before this class's
        // statements.
        super.postExecuteChange();
        
        // Results are consumed in queue order, one for each statement preExecuteChange counted.
        for (int i = 0; i < metadataStmts; i++) {
            stmtList.checkNextResult();
        }

    }
    
	/**
	 * Static, so any statement list can have the epoch bump appended. The update sets DDState.id
	 * to a fresh Id and adds no where clause here. It also regenerates external_md_epoch when the
	 * flag is set.
	 */
	static void updateEpoch( DBStatementList dbStmtList, boolean updateExternalAliasEpochId )
	{
	    // Update the global DD Epoch
	    DBStatementUpdate update = new DBStatementUpdate( dbStmtList.getDBContext() );
	    update.setTableName("DDState");
	    update.appendUpdateClause("id = ?");
	    update.addUpdateInBinding( Id.createId() );
	    
        if (updateExternalAliasEpochId)
        {
            // Only regenerate the alias epoch when requested
            update.appendUpdateClause("external_md_epoch = ?");
            update.addUpdateInBinding( Id.createId() );
        }
		// Accepting zero or one affected rows means an empty DDState table does not fail the
		// batch.
		update.setExpectedRowsAffected( 0, 1 );
		dbStmtList.addStatement(update);
	}
	
	protected void checkAliases(String objectTableName, String aliasTableName)
    {
        // With AliasIds dirty, the new aliases are checked. Without it, only the object's own id
        // is checked against other objects' aliases.
        Property aliasIdsProp = obj.getDirtyPropertyWithValueSet("AliasIds");

        if (aliasIdsProp != null) {

            // see if any alias id is an object id
            IdList aliasIds = aliasIdsProp.getIdListValue();
            int sz = aliasIds.size();
            
            // An empty alias list runs no query, so nothing is checked in that case.
            if (sz > 0) { // Don't bother checking if aliases is empty

                // The capacities only size the buffers; the in-lists grow with the number of
                // aliases.
                StringBuffer objectIdsIn = new StringBuffer(3 * sz + 16);
                StringBuffer aliasIdsIn = new StringBuffer(3 * sz + 60);
                DBInBindingList objectIdBindings = new DBInBindingList();
                DBInBindingList aliasIdBindings = new DBInBindingList();

                // Both in-lists start with the first alias so each later one can be prefixed with
                // a comma. Example: aliases a and b with own id X give object_id IN (?, ?) bound
                // to a, b. They also give alias_id IN (?, ?, ?) AND parent_id <> ? bound to a, b,
                // X, X.
                objectIdsIn.append("object_id IN (?");
                objectIdBindings.add(aliasIds.get(0));
                aliasIdsIn.append("alias_id IN (?");
                aliasIdBindings.add(aliasIds.get(0));

                for (int i = 1; i < sz; i++) {
                    objectIdsIn.append(", ?");
                    objectIdBindings.add(aliasIds.get(i));
                    aliasIdsIn.append(", ?");
                    aliasIdBindings.add(aliasIds.get(i));
                }

                // The object's own id joins the alias list so another object cannot already use it
                // as an alias.
                aliasIdsIn.append(", ?");
                aliasIdBindings.add(obj.getObjectId());
                objectIdsIn.append(")");
                aliasIdsIn.append(") AND parent_id <> ?");
                aliasIdBindings.add(obj.getObjectId());
                
                // An alias that is itself an object id in the object table violates a constraint,
                // which differs from the not-unique error below.
                if (checkExists(objectTableName, objectIdsIn.toString(), objectIdBindings)) {

                    // Any persister that is not a ClassDefinitionPersister is reported as
                    // PropertyTemplate. The message names dbgDisplayName when set, otherwise the
                    // object id.
                    String className = (this instanceof ClassDefinitionPersister) ? 
                        "ClassDefinition" : "PropertyTemplate";

                    throw new EngineRuntimeException(
                        ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null,
                        ExceptionContext.PERSIST_ALIAS_OBJECT_EXISTS,
                        new Object[] { 
                        className, 
                        dbgDisplayName == null ? obj.getObjectId() : dbgDisplayName, 
                        className }); 
                }
                
                // check uniqueness of aliases across aliases
                if (checkExists(aliasTableName, aliasIdsIn.toString(), aliasIdBindings)) {
                    
                    String className = (this instanceof ClassDefinitionPersister) ? 
                        "ClassDefinition" : "PropertyTemplate";
                    
                    throw new EngineRuntimeException(
                        ExceptionCode.E_NOT_UNIQUE,
                        null,
                        ExceptionContext.PERSIST_ALIASES_NOT_UNIQUE,
                        new Object[] { 
                        className, dbgDisplayName == null ? obj.getObjectId() : dbgDisplayName 
                        });
                }
            }
        }
        else {
            // Both bindings are the object id: one for alias_id and one to exclude the object's
            // own alias rows through parent_id.
            DBInBindingList aliasIdBindings = new DBInBindingList();
            aliasIdBindings.add(obj.getObjectId());
            aliasIdBindings.add(obj.getObjectId());
            
            if (checkExists(aliasTableName, "alias_id = ? AND parent_id <> ?", aliasIdBindings)) {

                String className = (this instanceof ClassDefinitionPersister) ? 
                    "ClassDefinition" : "PropertyTemplate";

                throw new EngineRuntimeException(
                    ExceptionCode.E_NOT_UNIQUE,
                    null,
                    ExceptionContext.PERSIST_ALIASES_NOT_UNIQUE,
                    new Object[] { 
                    className, dbgDisplayName == null ? obj.getObjectId() : dbgDisplayName 
                    });
            }
        }
    }

    protected static void validateSymbolicNameCharacters(String property, String name)
    {
        // Only ASCII letters, digits and underscore pass, and the first character must be a
        // letter, so "9abc" and "a-b" fail. An empty name passes because the loop never runs. A
        // null name throws at name.length(), and length is not limited here.
        int len = name.length();
        boolean invalid = false;

        for (int i = 0; i < len && ! invalid; i++) {
            char wc = name.charAt(i);

            if (i == 0 && ! isStrictAlpha(wc)) {

                invalid = true;
                break;
            }

            if (! isValidSymbolicChar(wc)) {

                invalid = true;
                break;
            }
        }

        if (invalid) {

            throw new EngineRuntimeException(
                ExceptionCode.E_BAD_VALUE,
                null,
                ExceptionContext.PERSIST_BAD_SYMBOLIC_NAME,
                new Object[] { property, name } );
        }
    }
    
    protected void deriveSymbolicName(String tableName, String symbolicName)
    {
        // Example: base "Invoice" is taken and "Invoice1" is taken, so "Invoice2" is tried next.
        // The buffer is cut back to "Invoice" after each failed try.
        StringBuffer tmpSymbolicName = buildSymbolicName(symbolicName);

        // Ensure uniqueness of symbolic name by appending increasing integer suffixes 
        // until name is unique
        int iSuffix = 1;
        int origLen = tmpSymbolicName.length();
        boolean isUnique = isUniqueSymbolicName(tableName, tmpSymbolicName.toString());
        while (!isUnique) {

            // This keeps candidates at 64 characters or fewer. A 64-character base becomes 63
            // characters plus "1". Because that equals origLen, later suffixes truncate again: 63
            // plus "2", then 62 plus "10".
            if (tmpSymbolicName.length() + String.valueOf(iSuffix).length() > 64){
                //Make room for the suffix
                tmpSymbolicName.setLength(64 - String.valueOf(iSuffix).length());
            }
            
            tmpSymbolicName.append(iSuffix);
                
            isUnique = isUniqueSymbolicName(tableName, tmpSymbolicName.toString());

            if (!isUnique) {

                // shrink buffer to original length
                while (tmpSymbolicName.length() > origLen) {

                    tmpSymbolicName.deleteCharAt(tmpSymbolicName.length() - 1);
                }
            }

            iSuffix++;
        }

        if (isUnique) {
            // The derived name is written straight into the SymbolicName property.
            obj.getProperties().putValue(
                "SymbolicName",
                tmpSymbolicName.toString());
        }
    }

    /**
    * Checks to see if symbolic name is unique for specified metadata.
    * @param tableName
    * @param symbolicName
    */
    protected boolean isUniqueSymbolicName(String tableName,
        String symbolicName)
    {
        boolean isUnique = false;
        EngineRuntimeException savedEx = null;

        // A static symbolic name is reported as not unique without any query.
        if(!isStaticSymbolicName(symbolicName))
        {
            // The match ignores case on both sides and skips this object's own row, so keeping its
            // current name counts as unique.
            String whereClause = "object_id <> ?" + " AND " + "LOWER(symbolic_name) = ?";
            DBInBindingList inBindings = new DBInBindingList();
            inBindings.add(obj.getObjectId());
            inBindings.add(symbolicName.toLowerCase());

            DBStatementSelect sql = new DBStatementSelect(getDBContext());

            sql.addToSelectList("id");
            sql.setFromClause(sql.getQualifiedDBObjectName("DDState"));
            // The DDState row is read with an update lock before the existence query, so the check
            // runs while that read is held.
            sql.setUseUpdateLock(true);

            try {
                DBResult res = sql.execute();
                res.nextRow();
                isUnique = !checkExists(tableName, whereClause, inBindings);
            }
            catch(EngineRuntimeException ex) {
                savedEx = ex;
            }
            finally {
                sql.close();
                if (savedEx != null) {
                    throw savedEx;
                }
            }
        }

        return isUnique;
    }

    /**
    * Forms a valid symbolic name based on the supplied value or the displayname if supplied value is
    * null.
    * @param symbolicName
    * @return the symbolic name buffer
    */
    private StringBuffer buildSymbolicName(String symbolicName) {

        String effectiveName = symbolicName;

        if (effectiveName == null) {

            // A null name falls back to the localized DisplayNames text from the pending updates.
            effectiveName = getEffectiveString("DisplayNames");
        }

        StringBuffer tmpSymbolicName = new StringBuffer();
        int len = 0;
        int tmpLen = 0;

        if (effectiveName != null) {
            len = effectiveName.length();
        }

        // Leading characters are dropped until the first ASCII letter, then any invalid characters
        // are skipped, up to 64. Example: "2nd Quarter-Report" becomes "ndQuarterReport".
        for (int i = 0; i < len && tmpLen < 64; i++) {

            char wc = effectiveName.charAt(i);

            if (tmpLen == 0) {
                if (isStrictAlpha(wc)) {
                    tmpSymbolicName.append(wc);
                    tmpLen++;
                }
            }
            else if (isValidSymbolicChar(wc)) {
                tmpSymbolicName.append(wc);
                tmpLen++;
            }
        }

        // When nothing usable remains, for example null or "123 !", the base name is "M".
        if (tmpLen == 0) {
            tmpSymbolicName.append('M');
        }

        return tmpSymbolicName;
    }

    protected String getEffectiveString(String propertyName) {

        // Only pending dependent-list updates are searched; stored values are not read, so null is
        // returned when there are none.
        if (obj.getProperties().isPropertyPresent(propertyName)) {

            String userLang = UserContext.get().getLocale().getLanguage();
            String userCountry = UserContext.get().getLocale().getCountry();
            List localeUpdates = getModifiedDependentPropertyValues(propertyName);

            if (localeUpdates != null && localeUpdates.size() > 0) {

                int bestFit = 0;
                boolean nullCountry = false;
                
                for (int i = 0; i < localeUpdates.size(); i++) {

                    // Updates whose action code is 2 are skipped.
                    if (((ListUpdate) localeUpdates.get(i)).getAction() != 2) {
                    
                        String thisLocaleName = ((LocalizedString)(((ListUpdate)localeUpdates.get(i)).getObject())).get_LocaleName();

                        // Locale names are split on "-" into language and an optional country, and
                        // both are compared without regard to case.
                        String[] langCountry = thisLocaleName.split("-");
                        String thisLang = langCountry[0];
                        String thisCountry = null;
                        
                        if (langCountry.length >= 2) {
                            thisCountry = langCountry[1];
                        }

                        // The ranking is: an exact language and country match ends the search, a
                        // language-only entry beats a different-country one, and bestFit stays 0
                        // with no language match. Example: user en-US with [fr-FR, en-GB, en]
                        // picks en-GB, then en, and returns the en text.
                        if (thisLang != null && thisLang.equalsIgnoreCase(userLang)) {

                            if (thisCountry != null && thisCountry.equalsIgnoreCase(userCountry)) {
                                bestFit = i;
                                break;
                            }
                            else {
                                if (thisCountry == null) {
                                    bestFit = i;
                                    nullCountry = true;
                                }
                                else if (!nullCountry) {  // may return a country not on this list but better than first element
                                    bestFit = i;
                                }
                            }
                        }
                    }
                }
               	return ((LocalizedString)(((ListUpdate)localeUpdates.get(bestFit)).getObject())).get_LocalizedText();
            }
        }
        return null;
    }
    
	
    public static boolean isStrictAlpha(char wc) {

        // Only ASCII letters count; accented and other Unicode letters are rejected.
        return (wc >= 'A' && wc <= 'Z') || (wc >= 'a' && wc <= 'z');
    }

    public static boolean isValidSymbolicChar(char wc) {

        return isStrictAlpha(wc) ||
            (wc >= '0' && wc <= '9') ||
            wc == '_';
    }
    
    /**
     * Check that SymbolicName is unique across global properties and class-specific properties.
     * 
     * @param dbContext
     * @param symbolicName
     * @param primaryId
     * @param tableId
     */
    public static void validateSymbolicPropertyName(DBContext dbContext, String symbolicName, Id primaryId, Id tableId)
    {
        // See if this is a static property
        PropertyInfo propInfo = ObjectStoreCache.getStaticPropertyInfo(symbolicName);
        // Phase one runs only when a static property has this name under a different primary id.
        if (propInfo != null && !propInfo.getPrimaryId().equals(primaryId))
        {
            // This is a static property, but it has a different primaryId - 
            // find the closest super-class to check for uniqueness
            HashSet roots = new HashSet();
            ObjectStoreCache staticOsc = ObjectStoreCache.getStaticObjectStoreCache();
            Id[] classIds = staticOsc.getAllClassIds();
            for (int i=0; i < classIds.length; i++)
            {
                ClassInfo ci = staticOsc.getClassInfo(classIds[i]);
                Id tid = ci.getTableId();
                if (tid != null && tid.equals(tableId))
                {
                    roots.add(staticOsc.getTableRootClass(ci));
                }
            }
            if (roots.size() > 0)
            {
                Iterator iter = roots.iterator();
                while (iter.hasNext())
                {
                    ClassInfo rootCi = (ClassInfo)iter.next();
                    
                    // Does the property exist on the root-class?
                    PropertyInfo pi = rootCi.getPropertyInfoNoError(symbolicName);
                    // A declaration on the root itself is reported with the root's name.
                    // Otherwise, a subclass declaration is reported with the first subclass found
                    // by locateConflictingClassname.
                    if (pi != null && !pi.getPrimaryId().equals(primaryId))
                    {
                        throw new EngineRuntimeException(
                            ExceptionCode.E_NOT_UNIQUE,
                            null,
                            ExceptionContext.PERSIST_SYMBOLIC_NAME_NOT_UNIQUE,
                            new Object[] {
                                symbolicName,
                                rootCi.getSymbolicClassName(),
                                primaryId});
                    }
                    else
                    {
                        // Does the property exist on a child?
                        pi = rootCi.getSubClassProperty(symbolicName);
                        if (pi != null && !pi.getPrimaryId().equals(primaryId))
                        {
                            String conflictingClass = locateConflictingClassname(pi.getPrimaryId(), rootCi);
                            throw new EngineRuntimeException(
                                ExceptionCode.E_NOT_UNIQUE,
                                null,
                                ExceptionContext.PERSIST_SYMBOLIC_NAME_NOT_UNIQUE,
                                new Object[] {
                                    symbolicName,
                                    conflictingClass,
                                    primaryId});
                        }
                    }
                }
            }
        }
        
        // See if there are property declarations with this symbolic name on 
        // the other classes in the class hierarchy.
        String conflictingClass = null;
        // Phase two queries the stored declarations. It joins class definitions to their property
        // definitions and the global property definitions. It keeps declarations that are neither
        // system-owned nor inherited, that match the name without regard to case, and that belong
        // to a different global property on a class in the same table.
        DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
        
        try
        {   
            selectStmt.addToSelectList( "T0.symbolic_name" );
            
            String qualifiedClassDefinition = selectStmt.getQualifiedDBObjectName( "ClassDefinition" );
            selectStmt.setFromClause(
                  qualifiedClassDefinition + " T0 INNER JOIN " +
                     "     (" + selectStmt.getQualifiedDBObjectName( "GlobalPropertyDef" ) + " T1 INNER JOIN" +
                     "      " + selectStmt.getQualifiedDBObjectName( "PropertyDefinition" ) + " T2 ON" +
                     "      T1.object_id = T2.global_prop_id)" +
                     " ON T2.parent_id = T0.object_id " );
            
            selectStmt.appendWhereClause( "T2.sys_owned_bool = 0" );
            selectStmt.appendWhereClause( "T2.inherited_bool = 0" );
            selectStmt.appendWhereClauseWithBinding( "LOWER(T1.symbolic_name) = ?", symbolicName.toLowerCase() );
            selectStmt.appendWhereClauseWithBinding( "T1.object_id <> ?", primaryId );
            String subquery = "T2.parent_id IN (select object_id" +
                " from " + qualifiedClassDefinition + " where table_id = ?)";
            selectStmt.appendWhereClauseWithBinding( subquery, tableId ); 
            DBResult res = selectStmt.execute();
            // Only the first conflicting class name is read and reported.
            if (res.nextRow())
                conflictingClass = res.getString(0);
        }
        finally
        {
            // The select is closed even when execute throws; the conflict is thrown only after
            // closing.
            selectStmt.close();
        }
        if (conflictingClass != null)
        {
            throw new EngineRuntimeException(
                ExceptionCode.E_NOT_UNIQUE,
                null,
                ExceptionContext.PERSIST_SYMBOLIC_NAME_NOT_UNIQUE,
                new Object[] {
                    symbolicName,
                    conflictingClass,
                    primaryId});
        }
        
    }
    
    /*
     * Locates the first class with this property declared
     */
    private static String locateConflictingClassname(Id conflictingId, ClassInfo ci)
    {
        // A depth-first search: the class itself is returned if it declares the id. Otherwise
        // subclasses are searched in index order and the first non-null name wins, or null if none
        // declares it.
        if (ci.getPropertyInfoNoError(conflictingId) != null)
            return ci.getSymbolicClassName();

        ObjectStoreCache staticOsc = ObjectStoreCache.getStaticObjectStoreCache();
        String className = null;
        int i=0;
        while (i < ci.getNumSubClasses() && className == null)
        {
            className = locateConflictingClassname(conflictingId, staticOsc.getClassInfo(ci.getSubClassId(i)));                       
            i++;
        }
        return className;
    }
    
	/**
	 * Returning true makes isUniqueSymbolicName report false without querying, so
	 * deriveSymbolicName moves on to the next suffix.
	 */
	protected abstract boolean isStaticSymbolicName(String symbolicName);
}
