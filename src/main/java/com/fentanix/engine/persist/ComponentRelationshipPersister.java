/*
 * Validates and persists a component relationship that links a parent compound document to a child
 * document or to a URI. The relationship type is an integer from 0 to 3, used as an index into
 * per-type tables of required and invalid property names. preExecuteChange validates a create or
 * update first, and records per-operation state in instance fields: the parent id, the child
 * document, the version series id, the bind type and the bind label. buildInsertStatements and
 * buildUpdateStatements then read that state to add statements after the superclass ones: a
 * sort-order update, a child-component lookup update and a child-version marking update. reset
 * returns the state to its initial values.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.constants.CompoundDocumentState;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.ActiveSecurity;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ComponentRelationshipPersister extends ReplicablePersister
{

    /**
     * Sort order written on create when the caller gave none. updateSortOrder's statement later
     * replaces this 0 with a value computed from the parent's other relationships.
     */
    private static final Integer sortOrderPlaceHolder = 0;

    /**
     * Each table below is used only as a set of property names, and every value is null. staticCR
     * covers type 0, dynamicCR type 1, dynamicLabelCR type 2 and URICR type 3.
     */
    private static final HashMap staticCRReqProperties = new HashMap();

    private static final HashMap dynamicCRReqProperties = new HashMap();

    private static final HashMap dynamicLabelCRReqProperties = new HashMap();

    private static final HashMap URICRReqProperties = new HashMap();

    /**
     * Indexed directly by the value getCRTypeInt returns, so the element order must stay static,
     * dynamic, dynamic label, URI.
     */
    private static final HashMap[] crRequiredProperties = { staticCRReqProperties, dynamicCRReqProperties,
            dynamicLabelCRReqProperties, URICRReqProperties };

    // Component Relationship type [0-3]: Invalid properties

    private static final HashMap staticCRInvalidProperties = new HashMap();

    private static final HashMap dynamicCRInvalidProperties = new HashMap();

    private static final HashMap dynamicLabelCRInvalidProperties = new HashMap();

    private static final HashMap URICRInvalidProperties = new HashMap();

    /**
     * Uses the same 0–3 indexing as crRequiredProperties. validateCreate and validateUpdate reset
     * these properties rather than reject them.
     */
    private static final HashMap[] crInvalidProperties = { staticCRInvalidProperties, dynamicCRInvalidProperties,
            dynamicLabelCRInvalidProperties, URICRInvalidProperties };

    /**
     * Property filter that includes only the Id property; the static initializer fills it in.
     */
    private static final PropertyFilter markChildrenPF;

    /**
     * Property name list passed to the child's ObjectStore refresh in getChildDocumentDBContext,
     * just before its id is read.
     */
    private static final String[] RETRIEVE_ID = { "ID" };

    /**
     * Returns every per-operation field to its declared initial value. A bind type of -1 means
     * none has been recorded yet.
     */
    public void reset()
    {
        super.reset();
        saveChildComponent = null;
        saveParentComponent = null;
        updateSortOrderRequired = false;
        markChildDocumentRequired = false;
        updateChildComponentRequired = false;
        saveVersionSeriesId = null;
        saveParentComponentId = null;
        saveVersionBindType = -1;
        saveBindValue = null;
    }

    /**
     * Child document taken from ChildComponent. markChildDocument and getChildDocumentDBContext
     * need it to be non-null.
     */
    private Document saveChildComponent = null;

    /**
     * Parent document, set in validateCreate after it is confirmed to be a compound document.
     */
    private Document saveParentComponent = null;

    /**
     * Set only in validateCreate when no sort order was supplied, so only inserts run
     * updateSortOrder.
     */
    private boolean updateSortOrderRequired = false;

    /**
     * Set by the type-specific update routines. markChildDocument acts on it only together with a
     * non-null saveChildComponent.
     */
    private boolean markChildDocumentRequired = false;

    /**
     * Set only on the dynamic label path, where it makes updateChildComponent add its statement.
     */
    private boolean updateChildComponentRequired = false;

    /**
     * Id of the child's version series. It is bound into both the marking update and the
     * child-component lookup.
     */
    private Id saveVersionSeriesId = null;

    /**
     * Bound as the parent id in the sort-order subquery.
     */
    private Id saveParentComponentId = null;

    /**
     * Copied from VersionBindType. 0 selects the latest version and 1 the released version in the
     * child lookup.
     */
    private int saveVersionBindType = -1;

    /**
     * LabelBindValue with single quotes doubled. updateChildComponent places it inside a quoted
     * SQL literal.
     */
    private String saveBindValue = null;

    /**
     * Stores the object store cache's zero id in security_id instead of an own security id.
     * preChangeSecurity derives access from the parent component.
     */
    protected void applyNewSecurity(DBStatementUpdateOrInsert sql)
    {
        // clear out the Security_Id column
        sql.addInsertOrUpdateValue("security_id", ObjectStoreCache.zeroId);
    }

    /**
     * Sets effectiveAccess in one of two ways. A preloaded object supplies its own filtered
     * access. Otherwise the access comes from the ParentComponent's security, obtained with pull
     * propagation.
     */
    public void preChangeSecurity()
    {
        if (preloadedObject != null)
        {
            ActiveSecurity activeSecurity = preloadedObject.getActiveSecurity();
            effectiveAccess = activeSecurity.getFilteredAccess();
        }
        else
        {
            PropertyImpl parentComponent = (PropertyImpl) obj.getPropertyWithValueSet("ParentComponent");
            // Without a ParentComponent value there is no object to derive access from, so the
            // required-properties error is raised naming only that property.
            if (parentComponent == null)
            {
                ArrayList names = new ArrayList();
                names.add("ParentComponent");
                Object[] nameArray = names.toArray();
                throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                        ExceptionContext.PERSIST_REQUIRED_PROPERTIES_NOT_SET, nameArray);
            }
            ObjectReferenceBase orb = parentComponent.getObjectReference();
            CompactObjectId coid = new CompactObjectId(orb);
            AccessManager security = SecurityServer.getObjectSecurity(coid, SecurityPropagation.PROPAGATION_PULL);
            if (security != null)
            {
                effectiveAccess = security.getEffectiveAccess();
            }
            else
            {
                // With no access manager for the parent, effective access becomes 0, so no access
                // bits are granted.
                effectiveAccess = 0;
            }
        }
    }

    /**
     * Fills one object-valued reference column. Columns are matched ignoring case: the parent,
     * child version series and child component columns receive calcObjectId of the reference, and
     * every other such column receives Id.ZERO_ID.
     */
    protected void addShadowOVPValue(DBStatementUpdateOrInsert sql, PropertyInfo propInfo, ObjectReferenceBase orb)
    {
        String propColName = propInfo.getColumnName();

        if (propColName.equalsIgnoreCase("parent_component_id") || propColName.equalsIgnoreCase("child_version_series_id")
                || propColName.equalsIgnoreCase("child_component_id"))
        {
            // Parent and child reference columns get the real object id
            sql.addInsertOrUpdateValue(propColName, calcObjectId(orb));
        }
        else
        {
            sql.addInsertOrUpdateValue(propColName, Id.ZERO_ID);
        }
    }

    /**
     * The extra steps run after the superclass has added its insert, so the sort-order statement
     * can read the new row. For example, if the list held 2 statements and the superclass,
     * updateSortOrder and markChildDocument each add one, listChangeStmtCount becomes 5 − 2 = 3.
     * Each helper adds nothing when its flag is unset.
     */
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        // capture initial statement count
        int oldCount = stmtList.size();

        // execute superclass
        super.buildInsertStatements(sql);

        // add the sort order, child component and
        // child document marking statements
        updateSortOrder();
        // This comes before markChildDocument, so the child_component_id update is queued ahead of
        // the version marking. A marking run in another store's context executes at once and is
        // not counted.
        updateChildComponent();
        markChildDocument();

        // record the count of statements added
        listChangeStmtCount = stmtList.size() - oldCount;
    }

    /**
     * Sort order is not touched here, because updateSortOrderRequired is only set during create
     * validation.
     */
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        // capture initial statement count
        int oldCount = stmtList.size();

        // execute superclass
        super.buildUpdateStatements(sql);

        // add the child component and
        // child document marking statements
        updateChildComponent();
        // Same counting as on insert. A cross-store marking is executed directly and does not add
        // to the count.
        markChildDocument();

        // record the count of statements added
        listChangeStmtCount = stmtList.size() - oldCount;

    }

    /**
     * Validation runs before the superclass step, so the properties it rewrites are already in
     * place when the superclass proceeds. These include defaults, ChildVersionSeries and a
     * resolved ChildComponent. Operations other than CREATE and UPDATE skip validation entirely.
     */
    protected void preExecuteChange()
    {

        // Validate according to the change operation
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            validateCreate();
        }
        else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            validateUpdate();
        }

        // execute superclass
        super.preExecuteChange();
    }

    /**
     * True only when the property is both dirty and has a value set. A clean property counts as
     * unchanged even if it holds a value.
     */
    private boolean isDirty(String propName)
    {
        Property p = obj.getDirtyPropertyWithValueSet(propName);
        return (p != null);
    }

    /**
     * updateType 1 is the dynamic check and 2 the dynamic label check. LabelBindValue counts only
     * for 2. For example, with updateType 1 and only LabelBindValue dirty, the result is false.
     */
    private boolean dynamicUpdateRequired(int updateType)
    {

        boolean dirty = false;

        if (isDirty("ChildComponent") || isDirty("ComponentRelationshipType") || isDirty("VersionBindType")
                || (updateType == 2 && isDirty("LabelBindValue")))
        {
            dirty = true;
        }

        return dirty;
    }

    // Determine child document and mark for child component update
    // if update required
    private void updateDynamicCR()
    {

        if (dynamicUpdateRequired(1))
        {
            Document doc = null;
            Property p = obj.getPropertyWithValueSet("ChildComponent");
            if (p != null)
            {
                doc = (Document) p.getObjectValue();
            }
            // Bind type 1 switches the target to the released version. Any other value keeps the
            // current version chosen just below.
            saveVersionBindType = obj.getPropertyWithValueSet("VersionBindType").getInteger32Value();
            markChildDocumentRequired = true;
            Document propValue = null;
            if (doc != null)
            {
                propValue = (Document) doc.get_CurrentVersion();
            }
            // If the child has no released version and the lookup raises E_OBJECT_NOT_FOUND,
            // ChildComponent becomes null. Any other exception propagates unchanged.
            if (saveVersionBindType == 1 && doc != null)
            {
                try
                {
                    propValue = (Document) doc.get_ReleasedVersion();
                }
                catch (EngineRuntimeException ere)
                {
                    if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
                        propValue = null;
                    else
                        throw ere;

                }
            }
            // Replaces the caller's ChildComponent with the resolved version, or with null, before
            // the superclass writes the row.
            obj.getProperties().putValue("ChildComponent", propValue);
        }
    }

    // Determine child document and mark for child component update
    // if update required
    private void updateDynamicLabelCR()
    {

        // Runs on both create and update. The add-on label column check is repeated here because
        // the update path does not go through validateCreate.
        if (dynamicUpdateRequired(2))
        {

            // check if dynamic label is supported
            if (addOnComponentBindingLabelInfo == null || addOnComponentBindingLabelInfo.getColumnName() == null)
            {

                // Property by symbolic name ComponentBindingLabel was not found
                throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                        ExceptionContext.PERSIST_DYNAMIC_LABEL_NOT_SUPPORTED, null);

            }

            Document doc = null;
            Property p = obj.getPropertyWithValueSet("ChildComponent");
            if (p != null)
            {
                doc = (Document) p.getObjectValue();
            }
            // saveBindValue is assigned only when LabelBindValue has a value. If it is unset, the
            // field keeps whatever it already held, which is null after reset.
            Property bindProp = obj.getPropertyWithValueSet("LabelBindValue");
            boolean isDirty = false;

            // Compute dynamic update only when label binding is set
            // or CR is dirty
            if (bindProp != null)
            {
                // Cleanse the string for use inside of a SQL lookup string
                saveBindValue = cleanseSQLString(bindProp.getStringValue());
                isDirty = bindProp.isDirty();
            }
            // Proceeds only when a label is known or the label property changed. Otherwise no
            // lookup or marking is scheduled.
            if (saveBindValue != null || isDirty)
            {
                markChildDocumentRequired = true;
                // With no child document, the version series comes from the ChildVersionSeries
                // property, which must then have a value.
                if (doc == null)
                {
                    VersionSeries vs = (VersionSeries) obj.getPropertyWithValueSet("ChildVersionSeries").getObjectValue();
                    saveVersionSeriesId = vs.get_Id();
                }
                else
                {
                    saveVersionSeriesId = doc.get_VersionSeries().get_Id();
                }
                // Makes updateChildComponent look up the labelled version later, while statements
                // are being built.
                updateChildComponentRequired = true;
                saveVersionBindType = obj.getPropertyWithValueSet("VersionBindType").getInteger32Value();
            }

        }

    }

    /**
     * Returns null and quote-free strings unchanged. Otherwise each single quote is emitted twice,
     * so a'b becomes a''b.
     */
    private String cleanseSQLString(String str)
    {

        // Double every single quote so the value can sit inside a SQL literal
        if (str != null && str.indexOf("'") >= 0)
        {
            StringBuffer newStr = new StringBuffer();

            int len = str.length();
            for (int ix = 0; ix < len; ix++)
            {
                char c = str.charAt(ix);
                newStr.append(c);
                if (c == '\'')
                    newStr.append(c);
            }
            str = newStr.toString();
        }
        return str;
    }

    // Determine the child version series and mark the child
    // documents for update as required
    private void updateDynamicComponentRelationships()
    {
        // getCRTypeInt throws on a missing or out-of-range type, so only 0–3 reach the branches.
        // Type 0 needs saveChildComponent, which validateCreate sets from ChildComponent.
        // validateUpdate calls this method only for types 1 and 2.
        int type = getCRTypeInt();
        if (type == 0)
        { // Static CR update
            VersionSeries childVS = saveChildComponent.get_VersionSeries();
            saveVersionSeriesId = childVS.get_Id();
            markChildDocumentRequired = true;
        }
        else if (type == 1)
        { // Dynamic CR update
            updateDynamicCR();
        }
        else if (type == 2)
        { // Dynamic Label CR update
            updateDynamicLabelCR();
        }
        // URI CRs have no child document, therefore no update occurs.
    }

    /**
     * Order matters in this method. The sort order is defaulted first, then the type is checked
     * and invalid properties are reset. Required properties are then counted while the parent,
     * child and version series are captured. The dynamic routines run only after every check has
     * passed.
     */
    private void validateCreate()
    {

        // check if sort order specified
        Property property = obj.getDirtyPropertyWithValueSet("ComponentSortOrder");
        // A missing or null sort order is replaced by the placeholder and the flag is raised, so
        // updateSortOrder computes the real value after the insert.
        if (property == null || property.getObjectValue() == null)
        {
            obj.getProperties().putObjectValue("ComponentSortOrder", sortOrderPlaceHolder);
            updateSortOrderRequired = true;
        }

        /***************************************************************************
         * throw exception if ComponentRelationshipType is not set or is invalid;
         * the type decides which additional properties are required on create.
         **************************************************************************/
        int crType = getCRTypeInt();

        // if dynamic label is not supported throw exception
        if ((addOnComponentBindingLabelInfo == null || addOnComponentBindingLabelInfo.getColumnName() == null) && crType == 2)
        {

            // Type 2 cannot be stored without the add-on label column.
            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                    ExceptionContext.PERSIST_DYNAMIC_LABEL_NOT_SUPPORTED, null);
        }

        /***************************************************************************
         * ensure that all user specified required properties are set
         **************************************************************************/

        HashMap crTypePropertyMap = crRequiredProperties[crType];
        HashMap crTypeInvalidPropertyMap = crInvalidProperties[crType];
        int numOfRequiredProperties = crTypePropertyMap.size();
        int numOfRequiredPropertiesFound = 0;
        String propertyName = null;

        /***************************************************************************
         * Set invalid properties for ComponentRelationship type in creation to
         * default
         * 
         **************************************************************************/
        Iterator it = crTypeInvalidPropertyMap.keySet().iterator();

        while (it.hasNext())
        {
            propertyName = (String) it.next();

            PropertyImpl p = (PropertyImpl) obj.getDirtyPropertyWithValueSet(propertyName);
            if (p != null)
            {

                // Set to default to make it OK for user to set invalid optional properties

                PropertyInfo propInfo = classInfo.getPropertyInfo(propertyName);
                Object defaultValue = propInfo.getDefaultValue();

                if (defaultValue != null)
                {
                    p.setObjectValue(defaultValue);
                }
                else
                {
                    p.setDirty(false);
                }
            }
        }

        /***************************************************************************
         * Make sure that the required properties exist.
         * 
         **************************************************************************/

        it = crTypePropertyMap.keySet().iterator();

        // A required property counts only if it is dirty and non-null. Values loaded earlier but
        // unchanged do not count on create.
        while (it.hasNext())
        {

            propertyName = (String) it.next();

            property = obj.getDirtyPropertyWithValueSet(propertyName);
            if (property != null && property.getObjectValue() != null)
            {

                numOfRequiredPropertiesFound++;

                /*****************************************************************************
                 * ensure that ParentComponent is a CompoundDocument
                 ****************************************************************************/
                if (propertyName.equals("ParentComponent"))
                {
                    saveParentComponent = (Document) property.getObjectValue();
                    CompoundDocumentState cdState = saveParentComponent.get_CompoundDocumentState();
                    if (cdState != CompoundDocumentState.COMPOUND_DOCUMENT)
                    {
                        throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                                ExceptionContext.PERSIST_PARENT_NOT_COMPOUND_DOCUMENT, null);
                    }
                    // parent id is required to perform sort ordering update in the
                    // same database transaction
                    saveParentComponentId = saveParentComponent.get_Id();
                }

                if (propertyName.equals("ChildComponent"))
                {
                    saveChildComponent = (Document) property.getObjectValue();
                    // Types 1 and 2 also store the child's version series in ChildVersionSeries
                    // and keep its id for the marking and lookup statements.
                    if (crType == 1 || crType == 2)
                    {
                        VersionSeries childVS = saveChildComponent.get_VersionSeries();
                        obj.getProperties().putObjectValue("ChildVersionSeries", childVS);
                        saveVersionSeriesId = childVS.get_Id();
                    }
                }

            }
        }

        // The error message lists each missing name with a leading space. For example, a static
        // relationship lacking CopyToReservation and ChildComponent gives " CopyToReservation
        // ChildComponent", in HashMap iteration order. The listing checks presence and a non-null
        // value, not dirtiness.
        if (numOfRequiredProperties != numOfRequiredPropertiesFound)
        {

            StringBuffer msg = new StringBuffer();

            it = crTypePropertyMap.keySet().iterator();

            while (it.hasNext())
            {
                String name = (String) it.next();

                // Did the user set it?
                if (obj.getProperties().isPropertyPresent(name) && obj.getProperties().getObjectValue(name) != null)
                {
                    continue;
                }
                msg.append(" ");
                msg.append(name);
            }

            ArrayList names = new ArrayList();
            names.add(msg.toString());
            Object[] nameArray = names.toArray();
            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                    ExceptionContext.PERSIST_REQUIRED_PROPERTIES_NOT_SET, nameArray);
        }
        // Reached only when every required property was found, so the type-specific state is
        // derived from validated values.
        updateDynamicComponentRelationships();
    }

    /**
     * Checks a type change against stored values first. It then resets invalid properties and
     * rejects nulling of required ones. For types 1 and 2 it refreshes the child version series
     * and derives the dynamic state.
     */
    private void validateUpdate()
    {

        // The type is revalidated only when it is being changed in this update.
        Property prop = obj.getDirtyPropertyWithValueSet("ComponentRelationshipType");
        if (prop != null)
        {
            validateComponentRelationshipTypeUpdate(prop);
        }

        int crType = getCRTypeInt();

        /***************************************************************************
         * Reset every property that is invalid for the CR type to its default
         * value and mark it dirty.
         **************************************************************************/

        HashMap crTypeInvalidPropertyMap = crInvalidProperties[crType];

        // Unlike on create, every invalid property that has a value is set to its default and
        // marked dirty, whether or not the caller changed it.
        Iterator it = crTypeInvalidPropertyMap.keySet().iterator();

        while (it.hasNext())
        {
            String propertyName = (String) it.next();

            PropertyImpl property = (PropertyImpl) obj.getPropertyWithValueSet(propertyName);
            if (property != null)
            {

                PropertyInfo propInfo = classInfo.getPropertyInfo(propertyName);
                Object value = propInfo.getDefaultValue();
                property.setDirty(true);
                property.setObjectValue(value);

            }
        }

        /***************************************************************************
         * Ensure that the required properties changed in this update are not
         * set to null.
         **************************************************************************/

        if (crType == 0)
        {
            validateUpdatePropertyNotNull("ChildComponent");
        }
        else if (crType == 1 || crType == 2)
        {

            validateUpdatePropertyNotNull("ChildComponent");
            // Uses the current ChildComponent value, dirty or not, so ChildVersionSeries follows
            // whatever child the relationship holds.
            prop = obj.getPropertyWithValueSet("ChildComponent");
            if (prop != null && prop.getObjectValue() != null)
            {
                saveChildComponent = (Document) prop.getObjectValue();
                VersionSeries childVS = saveChildComponent.get_VersionSeries();

                obj.getProperties().putObjectValue("ChildVersionSeries", childVS);
                saveVersionSeriesId = childVS.get_Id();
            }

            validateUpdatePropertyNotNull("VersionBindType");
            if (crType == 2)
            {
                validateUpdatePropertyNotNull("LabelBindValue");
            }
            updateDynamicComponentRelationships();

        }
        else if (crType == 3)
        {
            validateUpdatePropertyNotNull("URIValue");
        }

    }

    /**
     * Throws only when the property is dirty and its new value is null. An unset or unchanged
     * property passes.
     */
    private void validateUpdatePropertyNotNull(String propertyName)
    {

        Property prop = obj.getDirtyPropertyWithValueSet(propertyName);
        if (prop != null && prop.getObjectValue() == null)
        {
            ArrayList names = new ArrayList();
            names.add(propertyName);
            Object[] nameArray = names.toArray();
            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                    ExceptionContext.PERSIST_REQUIRED_PROPERTIES_NOT_SET, nameArray);
        }

    }

    /**
     * Validates a changed type. The new value must be 0–3, and every property the new type
     * requires must be non-null, either in this request or on the stored relationship, which is
     * refreshed with all property types to supply the fallback values.
     */
    private void validateComponentRelationshipTypeUpdate(Property crtProperty)
    {

        // ComponentRelationshipType should be dirty and not null
        validateUpdatePropertyNotNull("ComponentRelationshipType");

        // get the crtypeint
        int crType = crtProperty.getInteger32Value();
        if (crType < 0 || crType > 3)
        {
            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                    ExceptionContext.PERSIST_INVALID_COMPONENT_RELATIONSHIP_TYPE, null);
        }

        // get the current cr object
        ComponentRelationship currentCR = Factory.ComponentRelationship.getInstance(obj.getObjectStore(), null, obj.getObjectId());
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeType(0, null, null, FilteredPropertyType.ANY, null);
        currentCR.refresh(pf);

        /********************************************************************************
         * in new type requirements make sure that the changed properties are
         * supplied
         *******************************************************************************/
        HashMap crTypePropertyMap = crRequiredProperties[crType];
        int numOfRequiredProperties = crTypePropertyMap.size();
        int numOfRequiredPropertiesFound = 0;

        Iterator it = crTypePropertyMap.keySet().iterator();
        String propertyName = null;

        while (it.hasNext())
        {

            propertyName = (String) it.next();

            Property property = obj.getDirtyPropertyWithValueSet(propertyName);
            // A required property not supplied in this request may still be satisfied by the value
            // already stored on the relationship.
            if (property == null || property.getObjectValue() == null)
            /*
             * check if the property already exists, if so use its value if the new
             * crtype requires it.
             */
            {
                property = currentCR.getProperties().get(propertyName);
                if (property == null || property.getObjectValue() == null)
                { // not found
                    continue;
                }
            }
            numOfRequiredPropertiesFound++;

            /*****************************************************************************
             * ensure that if new type is dynamic add the properties.
             ****************************************************************************/
            if (propertyName.equals("ChildComponent") && (crType == 1 || crType == 2))
            {

                Document childDoc = (Document) property.getObjectValue();
                VersionSeries childVS = childDoc.get_VersionSeries();

                obj.getProperties().putObjectValue("ChildVersionSeries", childVS);
            }
        }

        // The message names only properties that are missing from both the pending object and the
        // stored relationship.
        if (numOfRequiredProperties != numOfRequiredPropertiesFound)
        {
            StringBuffer msg = new StringBuffer();

            it = crTypePropertyMap.keySet().iterator();

            while (it.hasNext())
            {
                propertyName = (String) it.next();

                // Did the user set it?
                if ((obj.getProperties().isPropertyPresent(propertyName) && obj.getProperties().getObjectValue(propertyName) != null)
                        || (currentCR.getProperties().isPropertyPresent(propertyName) && currentCR.getProperties().getObjectValue(
                                propertyName) != null))
                {
                    continue;
                }
                msg.append(" ");
                msg.append(propertyName);
            }

            ArrayList names = new ArrayList();
            names.add(msg.toString());
            Object[] nameArray = names.toArray();
            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                    ExceptionContext.PERSIST_REQUIRED_PROPERTIES_NOT_SET, nameArray);

        }
    }

    // set sort order value in the statement
    private void updateSortOrder()
    {

        if (updateSortOrderRequired)
        {

            DBStatement s = new DBStatement(getDBContext());
            String qualifiedComponentRelation = s.getQualifiedDBObjectName("ComponentRelation");

            final String SQL_UPDATE_COMPONENT_SORT_ORDER;

            SQL_UPDATE_COMPONENT_SORT_ORDER = "UPDATE " + qualifiedComponentRelation
                    + " SET component_sort_order = (SELECT MAX(component_sort_order) + 1000 FROM "
                    + qualifiedComponentRelation + " WHERE parent_component_id = ?) WHERE object_id = ?";

            s.addSQL(SQL_UPDATE_COMPONENT_SORT_ORDER);
            s.addInBinding(saveParentComponentId);
            s.addInBinding(obj.getObjectId());

            stmtList.addStatement(s);
        }
    }

    /**
     * Returns the cached label property info when the child shares this persister's context.
     * Otherwise it looks the property up by its fixed primary id in the child store's Document
     * class. It throws when no column is found.
     */
    private PropertyInfo getAddOnPropertyInfo(DBContext dbContext)
    {
        PropertyInfo addOnInfo = addOnComponentBindingLabelInfo;
        if (!getDBContext().equals(dbContext))
        {
            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(dbContext.getObjectStoreId());
            ClassInfo cInfo = osc.getClassInfo("Document");
            Id propertyPrimaryId = new Id("{73ae81e5-4e22-43da-8f44-0848ddf6d588}");
            addOnInfo = cInfo.getPropertyInfoNoError(propertyPrimaryId);

        }
        if (addOnInfo == null || addOnInfo.getColumnName() == null)
        {
            // Property by symbolic name ComponentBindingLabel was not found
            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                    ExceptionContext.PERSIST_DYNAMIC_LABEL_NOT_SUPPORTED, null);
        }

        return addOnInfo;
    }

    // set dynamic child component in the statement
    private void updateChildComponent()
    {

        if (updateChildComponentRequired)
        {

            DBContext dbContext = getChildDocumentDBContext();

            PropertyInfo addOnInfo = getAddOnPropertyInfo(dbContext);

            // Multiple Document objects could have the same VersionSeries value
            // Need to get highest version for the version bind type
            DBStatementSelect sql = new DBStatementSelect(dbContext);
            sql.addToSelectList("object_id");
            sql.setFromClause(sql.getQualifiedDBObjectName("DocVersion"));
            sql.appendWhere("version_series_id = ? ");

            // Restrict to documents carrying the bind label
            sql.appendWhereClause("AND", addOnInfo.getColumnName() + " = '" + saveBindValue + "'", addOnInfo);

            if (saveVersionBindType == 0)
            { // Latest version
                sql.setOrderBy("major_version_number DESC, minor_version_number DESC");
            }
            else if (saveVersionBindType == 1)
            { // Released version
                sql.appendWhereClause("AND", "minor_version_number = 0 ");
                sql.appendWhereClause("AND", "major_version_number > 0 ");
                sql.setOrderBy("major_version_number DESC");
            }
            sql.setTopN(1);

            DBStatement s = new DBStatement(getDBContext());
            StringBuffer updateSQL = new StringBuffer("UPDATE " + s.getQualifiedDBObjectName("ComponentRelation")
                    + " SET child_component_id = ");
            // In the same store, the select is nested as a subquery. Its version series binding
            // must be added before the object id binding so the placeholders line up left to
            // right.
            if (dbContext.getObjectStoreId().equals(getDBContext().getObjectStoreId()))
            {
                String binding = "(" + sql.getNestedSQL() + ")";
                updateSQL.append(binding);
                s.addInBinding(saveVersionSeriesId);
            }
            else
            {
                // If the child component is in another object store
                // then retrieve the document id in a separate query
                // and bind it to the update
                sql.addWhereInBinding(saveVersionSeriesId);

                DBResult result = sql.execute();
                if (result.nextRow())
                {
                    updateSQL.append(" ? ");
                    Id docId = result.getId("object_id");
                    s.addInBinding(docId);
                }
                else
                {
                    // child version series not found therefore set to NULL
                    updateSQL.append(" NULL ");
                }
            }

            updateSQL.append(" WHERE object_id = ? ");
            s.addInBinding(obj.getObjectId());

            String update = updateSQL.toString();
            s.addSQL(update);

            stmtList.addStatement(s);
        }
    }

    // set mark document for update in the statement
    private void markChildDocument()
    {

        if (saveChildComponent != null && markChildDocumentRequired)
        {
            DBContext dbContext = getChildDocumentDBContext();

            DBStatement s = new DBStatement(dbContext);
            final String SQL_UPDATE_MARK_CHILD_DOCUMENT = "UPDATE " + s.getQualifiedDBObjectName("DocVersion")
                    + " SET dynamic_cr_update_status = 1 WHERE version_series_id = ? AND dynamic_cr_update_status = 0";

            s.addSQL(SQL_UPDATE_MARK_CHILD_DOCUMENT);
            s.addInBinding(saveVersionSeriesId);

            if (dbContext.equals(getDBContext()))
            {
                stmtList.addStatement(s);
            }
            else
            {
                s.execute();
            }
        }
    }

    /**
     * Refreshes the child's object store so its id can be read. When that id differs from this
     * persister's store, the call context's DB context for the child's store is returned.
     */
    private DBContext getChildDocumentDBContext()
    {
        DBContext dbContext = getDBContext();
        ObjectStore childObjectStore = saveChildComponent.getObjectStore();
        childObjectStore.refresh(RETRIEVE_ID);
        Id childObjectStoreId = childObjectStore.get_Id();
        if (!childObjectStoreId.equals(getDBContext().getObjectStoreId()))
        {
            dbContext = CallState.getCallContext().getDBContext(childObjectStoreId);
        }
        return dbContext;
    }

    /**
     * Uses the same error for an absent ComponentRelationshipType and for one present with a null
     * value. A value outside 0–3 raises the invalid-type error instead.
     */
    private int getCRTypeInt()
    {
        if (!obj.getProperties().isPropertyPresent("ComponentRelationshipType"))
        {
            ArrayList names = new ArrayList();
            names.add("ComponentRelationshipType");
            Object[] nameArray = names.toArray();
            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                    ExceptionContext.PERSIST_REQUIRED_PROPERTIES_NOT_SET, nameArray);
        }

        Property prop = obj.getPropertyWithValueSet("ComponentRelationshipType");
        if (prop == null || prop.getObjectValue() == null)
        {
            ArrayList names = new ArrayList();
            names.add("ComponentRelationshipType");
            Object[] nameArray = names.toArray();
            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                    ExceptionContext.PERSIST_REQUIRED_PROPERTIES_NOT_SET, nameArray);
        }

        int type = prop.getInteger32Value();
        if (type < 0 || type > 3)
        {
            throw new EngineRuntimeException(ExceptionCode.PERSIST_COMPOUND_DOCUMENT_INTEGRITY, null,
                    ExceptionContext.PERSIST_INVALID_COMPONENT_RELATIONSHIP_TYPE, null);
        }
        return type;
    }

    /**
     * Fills the type tables. Only the keys matter. Static relationships reject label, bind type
     * and URI. Dynamic ones reject URI and label. Dynamic label ones reject only URI. URI ones
     * additionally reject the cascade and prevent-delete flags.
     */
    static
    {
        markChildrenPF = new PropertyFilter();
        markChildrenPF.addIncludeProperty(0, null, null, "Id", null);

        /*
         * Construct required and invalid properties
         */
        // Static CR: ParentComponent, CopyToReservation,
        // ComponentRelationshipType, ChildComponent
        staticCRReqProperties.put("ParentComponent", null);
        staticCRReqProperties.put("CopyToReservation", null);
        staticCRReqProperties.put("ComponentRelationshipType", null);
        staticCRReqProperties.put("ChildComponent", null);
        staticCRInvalidProperties.put("LabelBindValue", null);
        staticCRInvalidProperties.put("VersionBindType", null);
        staticCRInvalidProperties.put("URIValue", null);
        // Dynamic CR: ParentComponent, CopyToReservation,
        // ComponentRelationshipType, ChildComponent,
        // VersionBindType
        dynamicCRReqProperties.put("ParentComponent", null);
        dynamicCRReqProperties.put("CopyToReservation", null);
        dynamicCRReqProperties.put("ComponentRelationshipType", null);
        dynamicCRReqProperties.put("ChildComponent", null);
        dynamicCRReqProperties.put("VersionBindType", null);
        dynamicCRInvalidProperties.put("URIValue", null);
        dynamicCRInvalidProperties.put("LabelBindValue", null);
        // Dynamic Label CR: Dynamic CR properties plus LabelBindValue
        dynamicLabelCRReqProperties.put("ParentComponent", null);
        dynamicLabelCRReqProperties.put("CopyToReservation", null);
        dynamicLabelCRReqProperties.put("ComponentRelationshipType", null);
        dynamicLabelCRReqProperties.put("ChildComponent", null);
        dynamicLabelCRReqProperties.put("VersionBindType", null);
        dynamicLabelCRReqProperties.put("LabelBindValue", null);
        dynamicLabelCRInvalidProperties.put("URIValue", null);
        // URI CR: ParentComponent, CopyToReservation,
        // ComponentRelationshipType, URIValue
        URICRReqProperties.put("ParentComponent", null);
        URICRReqProperties.put("CopyToReservation", null);
        URICRReqProperties.put("ComponentRelationshipType", null);
        URICRReqProperties.put("URIValue", null);
        URICRInvalidProperties.put("ChildComponent", null);
        URICRInvalidProperties.put("VersionBindType", null);
        URICRInvalidProperties.put("LabelBindValue", null);
        URICRInvalidProperties.put("ComponentCascadeDelete", null);
        URICRInvalidProperties.put("ComponentPreventDelete", null);
    }
}
