/*
 * Runs the prerequisites phase of an object store upgrade, chosen by the schema revision the store
 * starts from. For most starting revisions, doUpgrade first renames user-defined classes and
 * properties whose symbolic names clash with system metadata that the next release adds to the
 * shared tableMetadata. It then makes sure the object store's GCD entry has a database schema
 * name. Finally it records the mapped end phase in DDState through updateNextPhase. prereqPhaseMap
 * holds the end phase for each starting revision, and initEndPhase reads it.
 */
package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.persist.ObjectStorePersister;
import com.fentanix.engine.persist.PropertyTemplatePersister;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class PrerequisitesUpgrader extends ObjectStoreUpgrader
{
    public PrerequisitesUpgrader(Id targetId, String startPhase, UpgraderTask upgraderTask)
    {
        super(targetId, startPhase, upgraderTask);
    }

    /**
     * The end phase comes straight from prereqPhaseMap, for example "14.1.47" gives "14.1.47 DB";
     * a start phase with no entry leaves the end phase null.
     */
    protected void initEndPhase()
    {
        setEndPhase((String)prereqPhaseMap.get(getStartPhase()));
    }

    public void doUpgrade(int retryCount, ExceptionCode lastExceptionCode)
    {
        // Each branch below passes the release prefix that follows the start phase, so "13.1.82"
        // checks names added in "14.1". Classes are handled before properties.
        logStart(retryCount, lastExceptionCode);
        if (getStartPhase().equals("13.1.82"))
        {
            // Resolve symbolic name conflicts with the system metadata of the next release.
            resolveSymbolicNameConflicts("14.1", true);
            resolveSymbolicNameConflicts("14.1", false);
        }
        else if (getStartPhase().equals("14.1.47"))
        {
	    resolveSymbolicNameConflicts("15.1", true);
	    resolveSymbolicNameConflicts("15.1", false);
        }
        else if (getStartPhase().equals("15.1.30") || getStartPhase().equals("15.1.31"))
        {
            resolveSymbolicNameConflicts("16.1", true);
	    resolveSymbolicNameConflicts("16.1", false);
        }
        else if (getStartPhase().equals("16.1.71"))
        {
            resolveSymbolicNameConflicts("17.1", true);
	    resolveSymbolicNameConflicts("17.1", false);
        }
        else if (getStartPhase().equals("17.1.24"))
        {
            resolveSymbolicNameConflicts("18.1", true);
	    resolveSymbolicNameConflicts("18.1", false);
        }
        else if (getStartPhase().equals("18.1.81"))
        {
            resolveSymbolicNameConflicts("18.2", true);
	    resolveSymbolicNameConflicts("18.2", false);
        }
        else if (getStartPhase().equals("18.2.2"))
        {
            resolveSymbolicNameConflicts("18.3", true);
	    resolveSymbolicNameConflicts("18.3", false);
        }
        else if (getStartPhase().equals("18.3.7"))
        {
            resolveSymbolicNameConflicts("19.1", true);
	    resolveSymbolicNameConflicts("19.1", false);
        }
        else if (getStartPhase().equals("13.1.128"))
        {
            // This executes once per object store and has no DB work, so have each thread
            // sleep for a random period of time.
            Random r = new Random(new Date().getTime());
            try
            {
                // Waits a random time from 0 up to just under 10,000 ms. An interrupt cuts the
                // wait short and is ignored, so the upgrade carries on.
                Thread.sleep((int)(10*1000*r.nextDouble()));
            }
            catch (InterruptedException ie)
            {
                // Do nothing here.
            }
        }
        // Runs for every start phase, so a store with no stored schema name gets a default one
        // derived from its database connection id.
        GCDObject osObject = GCDHelper.getObject(getTargetId());
        if (osObject.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0) == null)
        {
            // The GCD is locked before the object is changed and written back with replaceObject.
            GCD.lockGCD();
            Id dbcId = osObject.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
            String schemaName = ObjectStorePersister.getDefaultSchemaName(dbcId);
            osObject.setValue(GCDAttributeId.DATABASE_SCHEMA_NAME, schemaName, 0);
            logger.info("Setting database schema name for object store '" + GCDHelper.getName(osObject) + "' to '" + schemaName + "'.");
            GCD.replaceObject(osObject, GCDHelper.getSecurityConfigurationUsername(null));
        }

        // Comes last, so an exception thrown by any earlier step leaves DDState at the start phase
        // rather than advancing it.
        updateNextPhase();
        logEnd();
    }


    /**
     * Finds rows whose symbolic name matches, ignoring case, a name added in schemaPrefix, and
     * renames the clashing ones. When checkClassDefinition is true it checks ClassDefinition;
     * otherwise it checks GlobalPropertyDef. An empty list of new names skips the query.
     */
    private void resolveSymbolicNameConflicts(String schemaPrefix, boolean checkClassDefinition)
    {
        List newSystemMetadata;

        // Determine the set of new system classes/properties added for this schema revision.
        if (checkClassDefinition)
            newSystemMetadata = getNewSystemClasses(schemaPrefix);
        else
            newSystemMetadata = getNewSystemProperties(schemaPrefix);

        // If any new system classes/properties are found for the given release, check whether
        // any of the new metadata symbolic names conflict with symbolic names used in user-defined
        // metadata.  If there are any such conflicts, we identify these user-defined classes/properties
        // and rename their symbolic names.
        if (newSystemMetadata.size() > 0)
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(Integer.toString(newSystemMetadata.size()) + " new system " + (checkClassDefinition ? "classes" : "properties") + " have been detected for schemaPrefix '" + schemaPrefix + "'.");

            // Keyed by the symbolic name as stored, which may differ in case from the lowercased
            // system name; if two rows share a stored name, the later row's object_id replaces the
            // earlier one.
            HashMap conflictMap = new HashMap();

            // Look for any new system symbolic names that conflict with user-defined symbolic names.
            StringBuffer inClause = new StringBuffer();
            // Builds a quoted, comma-separated list; for new names a and b the clause becomes
            // 'a','b'.
            for (int i=0; i<newSystemMetadata.size(); i++)
            {
                if (i > 0)
                    inClause.append(',');
                inClause.append("'"+(String)newSystemMetadata.get(i)+"'");
            }
            DBStatementSelect selStmt = new DBStatementSelect(getDBContext());
            try
            {
                selStmt.setFromClause(checkClassDefinition ? selStmt.getQualifiedDBObjectName("ClassDefinition") : selStmt.getQualifiedDBObjectName("GlobalPropertyDef"));
                int nameCol = selStmt.addToSelectList("symbolic_name");
                int idCol = selStmt.addToSelectList("object_id");
                // Lowercasing the column matches the lowercased system names, so a user class
                // "Folder" clashes with a new system "folder".
                selStmt.appendWhere("LOWER(symbolic_name) IN ("+inClause.toString()+")");

	        // For classes, only consider user-defined (not system-owned) class definitions.
                if (checkClassDefinition)
                    selStmt.appendWhereClause("sys_owned_bool = 0");

                DBResult res = selStmt.execute();
                while (res.nextRow())
                {
                    // Columns are read by the indexes that addToSelectList returned, not by fixed
                    // positions.
                    conflictMap.put(res.getString(nameCol), res.getId(idCol));
                }
            }
            finally
            {
                selStmt.close();
            }

            if (conflictMap.size() > 0)
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("SymbolicName conflicts on " + conflictMap.size() + " user-defined " + (checkClassDefinition ? "classes" : "properties") + " have been detected at the global level.");

                // For each of the conflicts, rename the symbolic name.  These changes should be
                // cleaned up by the end users following the upgrade.
                Iterator names = conflictMap.keySet().iterator();
                while (names.hasNext())
                {
                    String symbolicName = (String)names.next();
                    Id objectId = (Id)conflictMap.get(symbolicName);

                    // Class conflicts are renamed without further checks, because the query
                    // already kept only rows with sys_owned_bool = 0.
                    if (checkClassDefinition)
                    {
                        renameSymbolicName(symbolicName, objectId, true);
                    }
                    else
                    {
                        // For properties, a matching symbolic name in GlobalPropertyDef is not necessarily
                        // an actual conflict, so verify uniqueness first and only rename when a
                        // uniqueness violation is reported.
                        try
                        {
                            if (logger.isDetailTraceEnabled())
                                logger.traceDetail("Checking for actual conflicts on symbolicName = '" + symbolicName + "'...");
                            // Only an E_NOT_UNIQUE failure from this check leads to a rename. Any
                            // other exception is logged, and the loop moves on to the next name.
                            PropertyTemplatePersister.validateSymbolicNameUniqueness(getDBContext(), symbolicName, objectId);
                        }
                        catch (EngineRuntimeException ere)
                        {
                            if (ere.getExceptionCode().equals(ExceptionCode.E_NOT_UNIQUE))
                                renameSymbolicName(symbolicName, objectId, false);
                            else
                                logger.error("The following exception was encountered while checking uniqueness for user-defined property '" + symbolicName + "'.  Upgrade is continuing...", ere);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the lowercased symbolic name of each class in tableMetadata whose in-revision equals
     * schemaPrefix exactly, so "14.1" does not match "14.1.47". If tableMetadata is null, the list
     * is empty.
     */
    private List getNewSystemClasses(String schemaPrefix)
    {
        ArrayList newClasses = new ArrayList();

        if (tableMetadata != null)
        {
            List classDefs = tableMetadata.getClassDefs();
            for (int i=0; i<classDefs.size(); i++)
            {
                MetaClass mc = (MetaClass)classDefs.get(i);
                if (schemaPrefix.equals(mc.getInRevision()))
                {
                    newClasses.add(mc.getSymbolicName().toLowerCase());
                }
            }
        }

        return newClasses;
    }

    /**
     * Collects the lowercased names of property templates that any class lists with an in-revision
     * equal to schemaPrefix.
     */
    private List getNewSystemProperties(String schemaPrefix)
    {
        ArrayList newProps = new ArrayList();
        HashMap propIdToName = new HashMap();
        HashSet props = new HashSet();

    	// First maps each template id to its lowercased symbolic name, because class property
    	// entries refer to templates only by id.
    	if (tableMetadata != null)
    	{
    	    List propTemps = tableMetadata.getPropertyTemplates();
    	    for (int i=0; i<propTemps.size(); i++)
    	    {
    	        MetaPropertyTemplate mpt = (MetaPropertyTemplate)propTemps.get(i);
    	        propIdToName.put(mpt.getId(), mpt.getSymbolicName().toLowerCase());
    	    }

    	    List classDefs = tableMetadata.getClassDefs();
    	    for (int i=0; i<classDefs.size(); i++)
    	    {
    	        MetaClass mc = (MetaClass)classDefs.get(i);
    	        List propDefs = mc.getProperties().getProperty();
    	        for (int j=0; j<propDefs.size(); j++)
    	        {
    	            MetaProperty mp = (MetaProperty)propDefs.get(j);
    	            // props.add returns false for a name already seen, so a template used by
    	            // several classes in the same revision appears only once in the result.
    	            if (schemaPrefix.equals(mp.getInRevision()) && props.add(propIdToName.get(mp.getPropertyTemplateId())))
    	            {
    	                newProps.add(propIdToName.get(mp.getPropertyTemplateId()));
    	            }
    	        }
    	    }
        }
        return newProps;
    }

    private void renameSymbolicName(String symbolicName, Id objectId, boolean isClassDefinition)
    {
        // Adding an underscore makes the name one character longer. Cutting it back to 64
        // characters means a 64-character name loses its last character, for example a name ending
        // in "z" becomes "_" plus its first 63 characters.
        String newSymbolicName = "_" + symbolicName;
        if (newSymbolicName.length() > 64)
            newSymbolicName = newSymbolicName.substring(0, 64);
        // Warns before the update, so the log records the old and new names even if the update
        // then fails.
        if (isClassDefinition)
        {
            logger.warn("**** The symbolic name of an existing user-defined class now conflicts with a new system-defined class.  In order for the upgrade to proceed, the class's symbolic name will be changed.");
            logger.warn("**** CHANGING THE SYMBOLIC NAME OF USER-DEFINED CLASS DEFINITION '" + symbolicName + "' TO '" + newSymbolicName + "'!  THIS CLASS DEFINITION SHOULD BE PROPERLY RENAMED FOLLOWING THE UPGRADE AND ALL AFFECTED APPLICATIONS MODIFIED ACCORDINGLY.");
        }
        else
        {
            logger.warn("**** The symbolic name of an existing user-defined property exists within a class family that now conflicts with a new system-defined property.  In order for the upgrade to proceed, the property's symbolic name will be changed.");
            logger.warn("**** CHANGING THE SYMBOLIC NAME OF USER-DEFINED PROPERTY '" + symbolicName + "' TO '" + newSymbolicName + "'!  THIS PROPERTY SHOULD BE PROPERLY RENAMED FOLLOWING THE UPGRADE AND ALL AFFECTED APPLICATIONS MODIFIED ACCORDINGLY.");
        }

        DBStatementUpdate update = new DBStatementUpdate(getDBContext());
        try
        {
            update.setTableName(isClassDefinition ? "ClassDefinition" : "GlobalPropertyDef");
            update.appendUpdateClause("symbolic_name = ?");
            update.addUpdateInBinding(newSymbolicName);
            // Targets the single row found by the conflict query, using the table chosen by
            // isClassDefinition.
            update.appendWhereClauseWithBinding("object_id = ?", objectId);

            // Requires exactly one changed row; any other count is treated as a failure by the
            // statement.
            update.setExpectedRowsAffected(1, 1);
            update.execute();
        }
        finally
        {
            update.close();
        }
    }

    /**
     * Map of starting phases to the end phases of the "Prerequisites Phase" for those sources.
     */
    private static HashMap prereqPhaseMap = new HashMap();
    /**
     * Each key except "13.1.128" has a matching conflict-resolution branch in doUpgrade.
     * "13.1.128" maps to its own end phase and takes the random-wait branch.
     */
    static
    {
    	prereqPhaseMap.put("13.1.128", "13.1.128 foo");
    	prereqPhaseMap.put("13.1.82", "13.1.82 DB");
        prereqPhaseMap.put("14.1.47", "14.1.47 DB");
        prereqPhaseMap.put("15.1.30", "15.1.30 DB");
        prereqPhaseMap.put("15.1.31", "15.1.31 DB");
        prereqPhaseMap.put("16.1.71", "16.1.71 DB");
        prereqPhaseMap.put("17.1.24", "17.1.24 DB");
        prereqPhaseMap.put("18.1.81", "18.1.81 DB");
        prereqPhaseMap.put("18.2.2", "18.2.2 DB");
        prereqPhaseMap.put("18.3.7", "18.3.7 DB");
    }
}
