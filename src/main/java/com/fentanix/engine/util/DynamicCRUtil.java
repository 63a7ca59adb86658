package com.fentanix.engine.util;

import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;

/**
 * This class contains dynamic component relationship constants.  In addition
 * this class does the actual updating of dynamic component relations
 * for document objects.
 */
public class DynamicCRUtil
{
    // constants used for internal comparisons
    public static final Integer DYNAMIC_LABEL_CR_TYPE   = Integer.valueOf(2);
    /**
     * This is compared against component_relationship_type. LATEST_MAJOR_BIND_TYPE also has the
     * value 1, but it is matched against version_bind_type, so the two constants are not
     * interchangeable.
     */
    public static final Integer DYNAMIC_CR_TYPE = Integer.valueOf(1);
    /**
     * Values of the version_bind_type column, used for both Label and Dynamic relationships.
     */
    public static final Integer LATEST_VERSION_BIND_TYPE = Integer.valueOf(0);
    public static final Integer LATEST_MAJOR_BIND_TYPE = Integer.valueOf(1);

    // these constants indicate the type of update required for component relationship objects
    public static final int UPDATE_LATEST_VERSION_CR_TYPE = 0x00000001;
    /**
     * Every flag is tested on its own in doUpdateDynamicComponentRelationships. A new flag needs
     * an unused bit, or it will also trigger an existing update.
     */
    public static final int UPDATE_LATEST_MAJOR_CR_TYPE = 0x00000002;
    public static final int UPDATE_LATEST_MAJOR_LABEL_CR_TYPE = 0x00000004;
    public static final int UPDATE_LATEST_VERSION_LABEL_CR_TYPE = 0x00000008;
    public static final int UPDATE_NON_LABEL_CR_TYPE = 0x00000010;
    public static final int UPDATE_LABEL_CR_TYPE = 0x00000020;
    public static final int UPDATE_PROPERTY_LABEL_CR_TYPE = 0x00000040;

    // Group constants which indicate the update required
    // for CR constraint combinations.
    public static final int DELETE_UPDATE_ALL_CR_TYPE = 
        UPDATE_LATEST_VERSION_CR_TYPE + UPDATE_LATEST_MAJOR_CR_TYPE +
        UPDATE_LATEST_MAJOR_LABEL_CR_TYPE + UPDATE_LATEST_VERSION_LABEL_CR_TYPE;

    /**
     * Each UPDATE_* value is a distinct bit, so adding them is the same as OR-ing them.
     * DELETE_UPDATE_ALL_CR_TYPE is 0x01+0x02+0x04+0x08 = 0x0F, and this group is 0x10+0x20 = 0x30.
     */
    public static final int MAJOR_CHECKIN_UPDATE_ALL_CR_TYPE = 
        UPDATE_NON_LABEL_CR_TYPE + UPDATE_LABEL_CR_TYPE;


    /**
     * This is the property name read from the object to get the label value. The database column
     * that holds it comes separately, from bindingLabelColumnName.
     */
    public static final String COMPONENT_BINDING_LABEL = "ComponentBindingLabel";
    public static final int privateNoDynamicCRUpdateRequired = 0;
    public static final int privateDynamicCRUpdateRequired = 1;
    public static final Integer noDynamicCRUpdateRequired = Integer.valueOf(privateNoDynamicCRUpdateRequired);


    // Instance variables

    // the document object being updated
    private EngineObjectImpl obj = null;
    
    // the previous object (for property updates)
    private EngineObjectImpl preloadedObject = null;
    
    // database contexts of the component relationship table
    // and of the document table
    private DBContext crDBContext = null;
    private DBContext docDBContext = null;
    
    // the statement list where the update statements are added
    private DBStatementList dbStmtList = null;
    
    /**
     * Set from the document at construction. Every UPDATE below is limited to rows whose
     * child_version_series_id equals this series.
     */
    private Id versionSeriesId = null;

    // on checkin new major versions, the previous major objectId is set here
    public boolean foundPrevMajor = false;
    /**
     * Read only when foundPrevMajor is true; otherwise doLatestMajorUpdates ignores it.
     */
    public Id prevMajorVersionId = null;
    
    // the newly created current version, if any
    public Id newCurrentVersionId = null;
    
    // bit mask of UPDATE_*_CR_TYPE values indicating the type of
    // CR updates required
    public int crUpdateType = 0;
    
    // this is the internal column name from PropertyDefinitions 
    // for the property used for labels.
    public String bindingLabelColumnName = null;
    
    // indicates whether shadow (home_id set) or regular
    // component relationship rows should be updated.
    public boolean updateShadowCRObjects = false;


    public DynamicCRUtil(EngineObjectImpl obj,
                         EngineObjectImpl prevObj,
                         DBContext crDBContext,
                         DBContext docDBContext)
    {
        this.obj = obj;
        this.preloadedObject = prevObj;
        this.crDBContext = crDBContext;
        this.docDBContext = docDBContext;
        // The cast requires obj to be a DocumentImpl; any other EngineObjectImpl fails here with a
        // ClassCastException.
        this.versionSeriesId = ((DocumentImpl)obj).getVersionSeriesId();
    }


    /**
     * Gets the DBContext of the Component Relationship table
     * @return the DBContext of the Component Relationship table
     */
    public DBContext getDBContext()
    {
        // Returns the ComponentRelation context, not docDBContext.
        return this.crDBContext;
    }


    /**
    * This function updates dynamic links (dynamic component relationships).
    * The updates performed are selected by the bits set in crUpdateType.
    * These changes are done for dynamic component relation types of:
    *  1) DynamicLabel - bound to the object's label value
    *  2) Dynamic - bound to the latest version or latest major version
    */
    public void doUpdateDynamicComponentRelationships(DBStatementList
                                                                    dbStmtList)
    {
        // Statements are only appended to this list here. The only SQL run immediately is the
        // cross-store lookup in the label updates.
        this.dbStmtList = dbStmtList;

        // now update component relationships based on if latest version of
        // object is being updated (either new minor or major version)
        if ((this.crUpdateType & UPDATE_LATEST_VERSION_LABEL_CR_TYPE) == UPDATE_LATEST_VERSION_LABEL_CR_TYPE)
            doLatestVersionLabelUpdates();
        // Several bits may be set together, and each one adds its own statements. crUpdateType is
        // never cleared, so a second call with the same list adds the same statements again.
        if ((this.crUpdateType & UPDATE_LATEST_MAJOR_LABEL_CR_TYPE) == UPDATE_LATEST_MAJOR_LABEL_CR_TYPE)
            doLatestMajorLabelUpdates();
        if ((this.crUpdateType & UPDATE_LATEST_VERSION_CR_TYPE) == UPDATE_LATEST_VERSION_CR_TYPE)
            doLatestVersionUpdates();
        if ((this.crUpdateType & UPDATE_LATEST_MAJOR_CR_TYPE) == UPDATE_LATEST_MAJOR_CR_TYPE)
            doLatestMajorUpdates();
        // now update component relationships of non-label and label
        // bind types.
        if ((this.crUpdateType & UPDATE_NON_LABEL_CR_TYPE) == UPDATE_NON_LABEL_CR_TYPE)
            doNonLabelUpdates();
        if ((this.crUpdateType & UPDATE_LABEL_CR_TYPE) == UPDATE_LABEL_CR_TYPE)
            doLabelUpdates();
        // UPDATE_PROPERTY_LABEL_CR_TYPE is for property updates
        // involving label bindings.
        if ((this.crUpdateType & UPDATE_PROPERTY_LABEL_CR_TYPE) == UPDATE_PROPERTY_LABEL_CR_TYPE)
            doPropertyLabelUpdates();
    }




    private void doLatestVersionLabelUpdates()
    {
        // handle the "Label[latestVersion]" dynamic component relationship types.
        // The "Label[latestVersion]" dynamic component relationships should be
        // pointing to the most rev'd object for the bind label.  That's the
        // object that has the highest version number and label value specified.

        // formulate the sub-query to get the most recently rev'd object ID for
        // this label (if any).
        String bindingLabel = getComponentBindingLabelValue(this.obj);
        // A null label adds no statement, so the Label[latestVersion] links stay as they were. The
        // label is null when no label column is configured or the object has no value.
        if (bindingLabel != null) {

            DBStatementSelect select = new DBStatementSelect(this.docDBContext);

            // select top 1 object's id from DocVersion where the version series
            // and the label value match for this object.
            select.addToSelectList("object_id");
            select.setFromClause(select.getQualifiedDBObjectName("DocVersion"));
            select.appendWhere("version_series_id = ? ");
            // bindingLabelColumnName is spliced into the SQL text as a column name. The label
            // value itself is bound through the placeholder.
            select.appendWhereClause("AND", this.bindingLabelColumnName + " = ? ");
            // SELECT top 1 object_id FROM docVersion WHERE ...
            // ORDER BY major_version_number DESC, minor_version_number DESC
            select.setOrderBy("major_version_number DESC, minor_version_number DESC");
            select.setTopN(1);
            
            DBInBindingList values = new DBInBindingList();
            
            // if the databases match, we can nest this query
            String bindString = null;
            // The lookup can be nested only when both tables share one context. The subquery then
            // runs inside the UPDATE, against the DocVersion rows as they are when the list
            // executes.
            if (isSingleObjectStore())
            {
                // The nested query's two placeholders sit in the SET clause, ahead of the WHERE
                // placeholders. Its binds (series id, then label) must therefore be added first.
                bindString = "(" + select.getNestedSQL() + ")";
                values.add(this.versionSeriesId);
                values.add(bindingLabel);
            }
            // if the databases do not match, perform a lookup to get the object
            // id and update the dynamic links with this id
            else
            {
                // perform the actual lookup; get the object id from the result
                select.addWhereInBinding(this.versionSeriesId);
                select.addWhereInBinding(bindingLabel);
                // Across stores the lookup runs now, while the statement is being built. The
                // stored child id reflects DocVersion at this moment, not at the time the list
                // executes.
                DBResult result = select.execute();
                
                // TopN(1) leaves at most one row: the highest major, then the highest minor,
                // carrying this label.
                if (result.nextRow())
                {
                    Id bindId = result.getId("object_id");
                    values.add(bindId);
                }
                else
                {
                    // store as literal NULL
                    bindString = " NULL ";
                }
            }
            
            // When the lookup finds nothing, no child id is bound, because the literal NULL takes
            // the place of the placeholder. Only the four WHERE values follow.
            DBStatement sql = this.dbStmtList.createStatement();
            
            // These four values must follow the child binding in the order of the WHERE
            // placeholders: series id, relationship type, bind type, label.
            values.add(this.versionSeriesId);
            values.add(DYNAMIC_LABEL_CR_TYPE);
            values.add(LATEST_VERSION_BIND_TYPE);
            values.add(bindingLabel);
            
            // Worked bind counts. Single store: series, label, series, 2, 0, label, which is six
            // values. Cross store with a match: id, series, 2, 0, label, which is five. Cross
            // store with no match: four.
            StringBuffer stmt = new StringBuffer();
            
            // UPDATE ComponentRelation SET epoch_id = epoch_id + 1, child_component_id = ?
            // WHERE child_version_series_id = ? AND component_relationship_type = ?
            // AND version_bind_type = ? AND label_bind_value = ?
            stmt.append("UPDATE " + sql.getQualifiedDBObjectName("ComponentRelation") +
                        " SET epoch_id = epoch_id + 1, ");
            // bindString can end without a space; the WHERE text below starts with one, which
            // keeps the two apart.
            if (bindString != null)
                stmt.append("child_component_id = " + bindString);
            else
                stmt.append("child_component_id = ? ");
            stmt.append(" WHERE child_version_series_id = ? ");
            stmt.append("AND component_relationship_type = ? ");
            stmt.append("AND version_bind_type = ? ");
            stmt.append("AND label_bind_value = ? ");
    
            // Each call updates only one kind of row. updateShadowCRObjects selects either shadow
            // rows (home_id set) or regular rows, never both.
            if (this.updateShadowCRObjects)
                stmt.append("AND home_id IS NOT NULL ");
            else
                stmt.append("AND home_id IS NULL ");
    
            sql.addFormatInBindingSQL(values, stmt.toString(), null);
        }
    }


    /**
     * Same shape and bind order as doLatestVersionLabelUpdates. The differences: only rows with
     * LATEST_MAJOR_BIND_TYPE are updated, and only major versions qualify in the lookup.
     */
    private void doLatestMajorLabelUpdates()
    {
        // handle the "Label[latestMajor]" dynamic component relationship types
        // The "Label[latestMajor]" dynamic component relationships should be
        // pointing to the most rev'd object for the bind label and minor version zero.
        String bindingLabel = getComponentBindingLabelValue(this.obj);
        if (bindingLabel != null) {

            DBStatementSelect select = new DBStatementSelect(this.docDBContext);

            // select top 1 object's id from DocVersion where the version series
            // and the label value match for this object.
            select.addToSelectList("object_id");
            select.setFromClause(select.getQualifiedDBObjectName("DocVersion"));
            select.appendWhere("version_series_id = ? ");
            select.appendWhereClause("AND", this.bindingLabelColumnName + " = ? ");
            // Together with the next line, only major versions qualify. For example, 3.0 matches,
            // while 3.1 and 0.0 do not.
            select.appendWhereClause("AND", "minor_version_number = 0");
            select.appendWhereClause("AND", "major_version_number > 0");
            // SELECT top 1 object_id FROM docVersion WHERE ...
            // ORDER BY major_version_number DESC
            select.setOrderBy("major_version_number DESC");
            select.setTopN(1);
            
            DBInBindingList values = new DBInBindingList();
            
            // if the databases match, we can nest this query
            String bindString = null;
            if (isSingleObjectStore())
            {
                bindString = "(" + select.getNestedSQL() + ")";
                values.add(this.versionSeriesId);
                values.add(bindingLabel);
            }
            // if the databases do not match, perform a lookup to get the object
            // id and update the dynamic links with this id
            else
            {
                // perform the actual lookup; get the object id from the result
                select.addWhereInBinding(this.versionSeriesId);
                select.addWhereInBinding(bindingLabel);
                DBResult result = select.execute();
                
                if (result.nextRow())
                {
                    Id bindId = result.getId("object_id");
                    values.add(bindId);
                }
                else
                {
                    // store as literal NULL
                    bindString = " NULL ";
                }
            }
            
            DBStatement sql = this.dbStmtList.createStatement();
            
            values.add(this.versionSeriesId);
            values.add(DYNAMIC_LABEL_CR_TYPE);
            values.add(LATEST_MAJOR_BIND_TYPE);
            values.add(bindingLabel);
            
            StringBuffer stmt = new StringBuffer();

            stmt.append("UPDATE " + sql.getQualifiedDBObjectName("ComponentRelation") +
                        " SET epoch_id = epoch_id + 1, ");
            if (bindString != null)
                stmt.append("child_component_id = " + bindString);
            else
                stmt.append("child_component_id = ? ");
            stmt.append(" WHERE child_version_series_id = ? ");
            stmt.append("AND component_relationship_type = ? ");
            stmt.append("AND version_bind_type = ? ");
            stmt.append("AND label_bind_value = ? ");
    
            if (this.updateShadowCRObjects)
                stmt.append("AND home_id IS NOT NULL ");
            else
                stmt.append("AND home_id IS NULL ");
    
            sql.addFormatInBindingSQL(values, stmt.toString(), null);
        }
    }



    /**
     * Four values bind to four placeholders: child id, series, type 1, bind type 0. No lookup is
     * made; the child id comes from memory.
     */
    private void doLatestVersionUpdates()
    {
        // handle the "Dynamic[latestVersion]" dynamic component relationship types
        DBStatement sql = this.dbStmtList.createStatement();
        // newCurrentVersionId, when set, takes precedence over this object's own id.
        DBInBindingList values = new DBInBindingList();
        
        // either newCurrentVersionId (if set) or this object's id
        if (this.newCurrentVersionId != null)
            values.add(this.newCurrentVersionId);
        else
            values.add(this.obj.getObjectId());
        values.add(this.versionSeriesId);
        values.add(DYNAMIC_CR_TYPE);
        values.add(LATEST_VERSION_BIND_TYPE);

        StringBuffer stmt = new StringBuffer();

        stmt.append("UPDATE " + sql.getQualifiedDBObjectName("ComponentRelation") + 
                    " SET epoch_id = epoch_id + 1, ");
        stmt.append("child_component_id = ? ");
        stmt.append("WHERE child_version_series_id = ? ");
        stmt.append("AND component_relationship_type = ? ");
        stmt.append("AND version_bind_type = ? ");

        if (this.updateShadowCRObjects)
            stmt.append("AND home_id IS NOT NULL ");
        else
            stmt.append("AND home_id IS NULL ");

        sql.addFormatInBindingSQL(values, stmt.toString(), null);
    }
    

    private void doLatestMajorUpdates()
    {
        // handle the "Dynamic[latestMajor]" dynamic component relationship types.
        // If a previous major version was found, the child_component_id is set
        // to it.  Otherwise, for a minor version the child_component_id is set
        // to NULL, and for a major version it is set to this object.

        DBStatement sql = this.dbStmtList.createStatement();
        DBInBindingList values = new DBInBindingList();
        
        // either prevMajorVersionId or this object's id (if it is a major version)
        boolean minorVersion = false;
        // When a previous major is known, it is bound whatever this object's own version number
        // is.
        if (this.foundPrevMajor)
            values.add(this.prevMajorVersionId);
        else {
            // check to see if this is a minor version
            Property p = this.obj.getPropertyWithValueSet("MinorVersionNumber");
            // p is used without a null check. MinorVersionNumber must therefore have a value set
            // on obj whenever foundPrevMajor is false.
            if (p.getInteger32Value().intValue() != 0) {
                minorVersion = true;
            }
            else {
                // Example: version 2.0 binds itself, while 2.1 with no previous major leaves the
                // child id NULL.
                values.add(this.obj.getObjectId());
            }
        }
        // In the minor case nothing precedes these values, which matches the literal NULL in the
        // SET clause: three values for three placeholders.
        values.add(this.versionSeriesId);
        values.add(DYNAMIC_CR_TYPE);
        values.add(LATEST_MAJOR_BIND_TYPE);

        StringBuffer stmt = new StringBuffer();

        stmt.append("UPDATE " + sql.getQualifiedDBObjectName("ComponentRelation") + 
                    " SET epoch_id = epoch_id + 1, ");

        // if it's a minor version, nullify this column;
        // otherwise set it to the bound major version.
        if (minorVersion)
            stmt.append("child_component_id = NULL ");
        else
            stmt.append("child_component_id = ? ");

        stmt.append("WHERE child_version_series_id = ? ");
        stmt.append("AND component_relationship_type = ? ");
        stmt.append("AND version_bind_type = ? ");

        if (this.updateShadowCRObjects)
            stmt.append("AND home_id IS NOT NULL ");
        else
            stmt.append("AND home_id IS NULL ");

        sql.addFormatInBindingSQL(values, stmt.toString(), null);
    }
    

    /**
     * Runs in two phases. First it unlinks every Label relationship that points at this object.
     * Then it repoints the links bound to the current and previous labels. The unlink is listed
     * first, so the repointing statements come after it.
     */
    private void doPropertyLabelUpdates()
    {
        // this case happens for property updates involving label bindings.

        // nullify any "Label" bind CR's currently bound to this object
        // (for minor versions, only those of the latest version bind type)
        boolean isMinor = isMinorVersion();

        DBStatement sql = this.dbStmtList.createStatement();
        DBInBindingList values = new DBInBindingList();
        
        values.add(obj.getObjectId());
        values.add(DYNAMIC_LABEL_CR_TYPE);
        
        StringBuffer stmt = new StringBuffer();
        
        // Unlike the other updates, this unlink does not bump epoch_id.
        stmt.append("UPDATE " + sql.getQualifiedDBObjectName("ComponentRelation") +
                " SET child_component_id = NULL ");
        stmt.append("WHERE child_component_id = ? ");
        stmt.append("AND component_relationship_type = ? ");
        // if it's a minor version, check version bind type
        // else only check for dynamic labels
        if (isMinor)
        {
            // For a minor version, only Label[latestVersion] links are cleared; for a major
            // version, links of every bind type are cleared.
            values.add(LATEST_VERSION_BIND_TYPE);
            stmt.append("AND version_bind_type = ? ");
        }
        
        if (this.updateShadowCRObjects)
            stmt.append("AND home_id IS NOT NULL ");
        else
            stmt.append("AND home_id IS NULL ");
        
        sql.addFormatInBindingSQL(values, stmt.toString(), null);

        // now perform selects to find object ID's for labels.
        // labels can occur for latest version CR's and latest Major CR's
        String bindingLabel = getComponentBindingLabelValue(this.obj);
        // If the object has no label now, the unlink above stands, and links bound to the previous
        // label are not repointed.
        if (bindingLabel != null) {

            // update links bound to the new label and to the previous label
            String previousBindingLabel =
                getComponentBindingLabelValue(this.preloadedObject);

            // process latest version bound links for minor versions;
            // process latest version and latest major links otherwise
            if (isMinor)
            {
                // Both the new and the previous label are resolved again. A link bound to the old
                // label may have pointed here and now needs the next best match, or NULL.
                doLatestVersionLabelUpdate(bindingLabel);
                if (previousBindingLabel != null)
                {
                    doLatestVersionLabelUpdate(previousBindingLabel);
                }
            }
            else
            {
                // The unlink above cleared links of every bind type, so both Label[latestVersion]
                // and Label[latestMajor] links are repointed.
                doLatestVersionLabelUpdate(bindingLabel);
                doLatestMajorLabelUpdate(bindingLabel);
                if (previousBindingLabel != null)
                {
                    doLatestVersionLabelUpdate(previousBindingLabel);
                    doLatestMajorLabelUpdate(previousBindingLabel);
                }
            }
        }
    }


    /**
     * Takes the label as a parameter so it can run for both the new and the previous label.
     * Otherwise it matches doLatestVersionLabelUpdates, including the bind order.
     */
    private void doLatestVersionLabelUpdate(String bindingLabel)
    {
        // handle the "Label[latestVersion]" dynamic component relationship types.
        // The "Label[latestVersion]" dynamic component relationships should be
        // pointing to the most rev'd object for the bind label.  That's the
        // object that has the highest version number and label value specified.

        // formulate the sub-query to get the most recently rev'd object ID for
        // this label (if any).
        if (bindingLabel != null) {

            DBStatementSelect select = new DBStatementSelect(this.docDBContext);

            // select top 1 object's id from DocVersion where the version series
            // and the label value match for this object.
            select.addToSelectList("object_id");
            select.setFromClause(select.getQualifiedDBObjectName("DocVersion"));
            select.appendWhere("version_series_id = ? ");
            select.appendWhereClause("AND", this.bindingLabelColumnName + " = ? ");
            // SELECT top 1 object_id FROM docVersion WHERE ...
            // ORDER BY major_version_number DESC, minor_version_number DESC
            select.setOrderBy("major_version_number DESC, minor_version_number DESC");
            select.setTopN(1);
            
            DBInBindingList values = new DBInBindingList();
            
            // if the databases match, we can nest this query
            String bindString = null;
            if (isSingleObjectStore())
            {
                bindString = "(" + select.getNestedSQL() + ")";
                values.add(this.versionSeriesId);
                values.add(bindingLabel);
            }
            // if the databases do not match, perform a lookup to get the object
            // id and update the dynamic links with this id
            else
            {
                // perform the actual lookup; get the object id from the result
                select.addWhereInBinding(this.versionSeriesId);
                select.addWhereInBinding(bindingLabel);
                DBResult result = select.execute();
                
                if (result.nextRow())
                {
                    Id bindId = result.getId("object_id");
                    values.add(bindId);
                }
                else
                {
                    // store as literal NULL
                    bindString = " NULL ";
                }
            }
            
            DBStatement sql = this.dbStmtList.createStatement();
            
            values.add(this.versionSeriesId);
            values.add(DYNAMIC_LABEL_CR_TYPE);
            values.add(LATEST_VERSION_BIND_TYPE);
            values.add(bindingLabel);
            
            StringBuffer stmt = new StringBuffer();

            stmt.append("UPDATE " + sql.getQualifiedDBObjectName("ComponentRelation") +
                        " SET epoch_id = epoch_id + 1, ");

            if (bindString != null)
                stmt.append("child_component_id = " + bindString);
            else
                stmt.append("child_component_id = ? ");

            stmt.append(" WHERE child_version_series_id = ? ");
            stmt.append("AND component_relationship_type = ? ");
            stmt.append("AND version_bind_type = ? ");
            stmt.append("AND label_bind_value = ? ");

            if (this.updateShadowCRObjects)
                stmt.append("AND home_id IS NOT NULL ");
            else
                stmt.append("AND home_id IS NULL ");

            sql.addFormatInBindingSQL(values, stmt.toString(), null);
        }
    }

    /**
     * Same lookup as doLatestMajorLabelUpdates, run for the given label.
     */
    private void doLatestMajorLabelUpdate(String bindingLabel)
    {
        // handle the "Label[latestMajor]" dynamic component relationship types
        // The "Label[latestMajor]" dynamic component relationships should be
        // pointing to the most rev'd object for the bind label and minor version zero.
        if (bindingLabel != null) {

            DBStatementSelect select = new DBStatementSelect(this.docDBContext);

            // select top 1 object's id from DocVersion where the version series
            // and the label value match for this object.
            select.addToSelectList("object_id");
            select.setFromClause(select.getQualifiedDBObjectName("DocVersion"));
            select.appendWhere("version_series_id = ? ");
            select.appendWhereClause("AND", this.bindingLabelColumnName + " = ? ");
            select.appendWhereClause("AND", "minor_version_number = 0");
            select.appendWhereClause("AND", "major_version_number > 0");
            // SELECT top 1 object_id FROM docVersion WHERE ...
            // ORDER BY major_version_number DESC
            select.setOrderBy("major_version_number DESC");
            select.setTopN(1);
            
            DBInBindingList values = new DBInBindingList();
            
            // if the databases match, we can nest this query
            String bindString = null;
            if (isSingleObjectStore())
            {
                bindString = "(" + select.getNestedSQL() + ")";
                values.add(this.versionSeriesId);
                values.add(bindingLabel);
            }
            // if the databases do not match, perform a lookup to get the object
            // id and update the dynamic links with this id
            else
            {
                // perform the actual lookup; get the object id from the result
                select.addWhereInBinding(this.versionSeriesId);
                select.addWhereInBinding(bindingLabel);
                DBResult result = select.execute();
                
                if (result.nextRow())
                {
                    Id bindId = result.getId("object_id");
                    values.add(bindId);
                }
                else
                {
                    // store as literal NULL
                    bindString = " NULL ";
                }
            }
            
            DBStatement sql = this.dbStmtList.createStatement();
            
            values.add(this.versionSeriesId);
            values.add(DYNAMIC_LABEL_CR_TYPE);
            // Only Label[latestMajor] links are repointed here, so four values follow the
            // child binding.
            values.add(LATEST_MAJOR_BIND_TYPE);
            values.add(bindingLabel);
            
            StringBuffer stmt = new StringBuffer();

            stmt.append("UPDATE " + sql.getQualifiedDBObjectName("ComponentRelation") +
                        " SET epoch_id = epoch_id + 1, ");

            if (bindString != null)
                stmt.append("child_component_id = " + bindString);
            else
                stmt.append("child_component_id = ? ");

            stmt.append(" WHERE child_version_series_id = ? ");
            stmt.append("AND component_relationship_type = ? ");
            stmt.append("AND version_bind_type = ? ");
            stmt.append("AND label_bind_value = ? ");

            if (this.updateShadowCRObjects)
                stmt.append("AND home_id IS NOT NULL ");
            else
                stmt.append("AND home_id IS NULL ");

            sql.addFormatInBindingSQL(values, stmt.toString(), null);
        }
    }

    /**
     * Binds this object directly to every label link in the series that carries its label,
     * whatever the version bind type. No lookup for a newer version is made.
     */
    private void doLabelUpdates()
    {
        // get the object's value of the label
        String bindingLabel = getComponentBindingLabelValue(obj);
        
        // normal dynamic label update case; update links that have bindings
        // to this label value (the value must not be null).
        if (bindingLabel != null)
        {
            DBStatement sql = this.dbStmtList.createStatement();
            DBInBindingList values = new DBInBindingList();
            
            values.add(obj.getObjectId());
            values.add(this.versionSeriesId);
            values.add(DYNAMIC_LABEL_CR_TYPE);
            values.add(bindingLabel);
            
            StringBuffer stmt = new StringBuffer();
            
            stmt.append("UPDATE " + sql.getQualifiedDBObjectName("ComponentRelation") +
                        " SET epoch_id = epoch_id + 1, ");
            stmt.append("child_component_id = ? ");
            stmt.append("WHERE child_version_series_id = ? ");
            stmt.append("AND component_relationship_type = ? ");
            stmt.append("AND label_bind_value = ? ");

            if (this.updateShadowCRObjects)
                stmt.append("AND home_id IS NOT NULL ");
            else
                stmt.append("AND home_id IS NULL ");

            sql.addFormatInBindingSQL(values, stmt.toString(), null);
        }
    }
    

    /**
     * Points every Dynamic link in the series at this object, whatever its version bind type.
     */
    private void doNonLabelUpdates()
    {
        DBStatement sql = this.dbStmtList.createStatement();
        DBInBindingList values = new DBInBindingList();
        
        values.add(obj.getObjectId());
        values.add(this.versionSeriesId);
        values.add(DYNAMIC_CR_TYPE);
        
        StringBuffer stmt = new StringBuffer();
        
        stmt.append("UPDATE " + sql.getQualifiedDBObjectName("ComponentRelation") +
                " SET epoch_id = epoch_id + 1, ");
        stmt.append("child_component_id = ? ");
        stmt.append("WHERE child_version_series_id = ? ");
        stmt.append("AND component_relationship_type = ? ");

        if (this.updateShadowCRObjects)
            stmt.append("AND home_id IS NOT NULL ");
        else
            stmt.append("AND home_id IS NULL ");

        sql.addFormatInBindingSQL(values, stmt.toString(), null);
        
        // there may not be any rows to update.
        sql.setExpectedRowsAffected(0, -1);
    }


    /**
     * Returns null when no label column is configured, before sourceObj is touched. Also returns
     * null when the property has no value set.
     */
    private String getComponentBindingLabelValue(EngineObjectImpl sourceObj)
    {
        // get the object's value of the label
        // ComponentBindingLabel is the persistent name of the property
        String bindingLabel = null;

        if (this.bindingLabelColumnName == null)
            return null;
        
        Property p =
            sourceObj.getPropertyWithValueSet(COMPONENT_BINDING_LABEL);
        if (p != null)
            bindingLabel = p.getStringValue();
        
        return bindingLabel;
    }


    /**
     * A missing MinorVersionNumber counts as minor, so doPropertyLabelUpdates then takes the
     * Label[latestVersion] path.
     */
    private boolean isMinorVersion()
    {
        // check to see if this is a minor version
        boolean status = true;
        Property p =
            obj.getPropertyWithValueSet("MinorVersionNumber");
        if (p != null)
            status = (p.getInteger32Value().intValue() != 0);
        
        return status;
    }


    /**
     * Chooses between nesting the lookup and running it ahead of time. The choice rests entirely
     * on DBContext.equals.
     */
    private boolean isSingleObjectStore()
    {
        // if both contexts are the same, we can nest the selects
        return (this.crDBContext.equals(this.docDBContext));
    }

}
