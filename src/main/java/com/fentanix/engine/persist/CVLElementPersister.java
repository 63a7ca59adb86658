package com.fentanix.engine.persist;

import com.fentanix.api.admin.LocalizedString;
import com.fentanix.api.collection.ChoiceList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.constants.ChoiceType;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ChoiceImpl;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ChoiceList persister provides the database persist functionality
 * for a nested CVL.  <p>
 *
 */
public class CVLElementPersister extends DependentPersister
{

    /**
     * Holds the ids of this element and all its descendants, collected on DELETE. It is null until
     * then and after reset.
     */
    private ArrayList deletedElements = null;
    private CVLPersister cvlp = null;
    private int nestLevel;
    private int dataType; //6=integer; 8=string



    /**
     * Free resources associated with this object.
     */
    public void reset()
    {
        // Free object descriptor resources.
        deletedElements = null;
        super.reset();
    }

    /**
     * This constructor is for top-level elements. The CVL persister is passed as the parent, and
     * the elements are persisted at nesting level 0.
     */
    public CVLElementPersister(CVLPersister cvlp, int dataType)
    {
        // this persister is for Choice objects (which have the parent
        // passed in for cvl persisters).
        super(Constants.Class_Choice, cvlp);

        this.nestLevel = 0;
        this.dataType = dataType;
        this.cvlp = cvlp;
        deletedElements = null;
    }

    /**
     * This constructor is for nested elements. The level is one deeper than the caller's, and no
     * parent persister is passed to super.
     */
    public CVLElementPersister(CVLPersister cvlp, int nestLevel, int dataType)
    {
        // this persister is for Choice objects (which have the parent
        // passed in for cvl persisters).
        super(Constants.Class_Choice);

        // Example: the children of a level-0 element are written with nesting_level 1, and their
        // children with 2.
        this.nestLevel = nestLevel + 1;
        this.dataType = dataType;
        this.cvlp = cvlp;
        deletedElements = null;
    }

    /**
     *  getTopObjectId
     *  <p>
     *  Gets the highest level parent id for this object
     *
     */
    protected Id getTopObjectId()
    {
        // The call is passed up the parent chain, so elements at every depth store the same CVL id
        // in parent_cvl_id.
        return parentPersister.getTopObjectId();
    }


    /**
     * Do our ChoiceList-specific preparation for a change.
     */
    protected void preExecuteChange()
    {
        // On DELETE this fills deletedElements, which buildDeleteStatements reads. It must run
        // before the delete statements are built, or the list is still null.
        initForUpdate();

        super.preExecuteChange();

        // A fresh persister one level deeper handles this element's ChoiceValues, so nested
        // choices get nestLevel + 1.
        CVLElementPersister cvlElementPersister = new CVLElementPersister(this.cvlp, this.nestLevel, this.dataType);
        cvlElementPersister.preChangeDependentList(this, parentPropId);


        // ======================================================================================
        // Now the localized display names.
        // LocalizedStringPersister handles their special processing.
        // ======================================================================================
        if ((this.executeChangeOp.equals(ExecuteChangeOperation.CREATE) ||
             this.executeChangeOp.equals(ExecuteChangeOperation.UPDATE)))
        {
            LocalizedStringPersister localizedStringPersister = new LocalizedStringPersister(this);
            localizedStringPersister.preChangeDependentList(Constants.Prop_DisplayNames);

        }
    }

    /**
     * Initialize for possible property data characteristics used during preExecuteChange.
     */
    private void initForUpdate()
    {
        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE) ||
            executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
        {
            // Type checks run only when ChoiceType has a value. Without one they are all skipped,
            // but the display names are still validated.
            Property propChoiceType = obj.getPropertyWithValueSet("ChoiceType");

            if(propChoiceType != null)
            {
                int choiceType = propChoiceType.getInteger32Value();

                // The data-type compatibility rule and the no-ChoiceValues rule apply only when
                // ChoiceType itself is being changed. The required-value checks below run on every
                // create or update.
                if (propChoiceType.isDirty())
                {
                    // On create, ensure the ChoiceType fits the parent CVL's datatype
                    if (executeChangeOp.equals(ExecuteChangeOperation.CREATE))
                    {
                        // An integer list accepts types 0 and 2, and a string list accepts 1 and
                        // 3. Any other dataType, including 0, skips this check.
                        if (dataType == 6)
                        {
                            if ((choiceType != 0) && (choiceType != 2))
                            {
                                // OK...  throw the runtime exception...
                                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                                                                 ExceptionContext.PERSIST_CVL_INCOMPATIBLE_CHOICE_TYPE,
                                                                 new Object[] {"(Integer)"});
                            }//if ((choiceType != 0) && (choiceType != 2))

                        }//if (dataType == 6)
                        else if (dataType == 8)
                        {
                            if ((choiceType != 1) && (choiceType != 3))
                            {
                                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                                                 ExceptionContext.PERSIST_CVL_INCOMPATIBLE_CHOICE_TYPE, new Object[] {"(String)"});
                            }
                        }//else if (dataType == 8)
                    }//if (executeChangeOp.equals(ExecuteChangeOperation.CREATE))

                    // A leaf node (ChoiceType 0 or 1): ensure the ChoiceValues property has NOT been set.
                    if ((choiceType == 0) || (choiceType == 1))
                    {
                        // Leaf types 0 and 1 may not carry ChoiceValues, whatever their content.
                        Property propChoiceValues = obj.getPropertyWithValueSet("ChoiceValues");
                        if (propChoiceValues != null)
                        {
                            // oh...  throw the runtime exception...
                            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                             null,
                                                             ExceptionContext.PERSIST_CVL_CHOICE_VALUES_NOT_ALLOWED,
                                                             null);
                        }//if (propChoiceValues != null)
                    }//if ((choiceType == 0) || (choiceType == 1))
                }//if (propChoiceType.isDirty())

                // LEAF-NODE
                // ChoiceType == 0
                if (choiceType == 0)
                {
                    // An integer leaf must have a ChoiceIntegerValue.
                    Property prop = obj.getPropertyWithValueSet("ChoiceIntegerValue");
                    // An integer leaf without ChoiceIntegerValue is rejected on every create or
                    // update, not only when ChoiceType changes.
                    if (prop == null)
                    {
                        // oh...  throw the runtime exception...
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                         null,
                                                         ExceptionContext.PERSIST_PROP_VALUE_NOT_SET,
                                                         new Object[] {"ChoiceIntegerValue"});
                    }//if (prop == null)
                }//if (choiceType == 0)
                //MIDNODE
                // ChoiceType = 2
                else if(choiceType == 2)
                {

                    // This is a midnode integer so check if there is a ChoiceStringValue
                    Property prop = obj.getPropertyWithValueSet("ChoiceStringValue");
                    // An integer midnode may not also carry a string value. The error names the
                    // midnode type and the value property it should use.
                    if(prop != null)
                    {
                        // oh...  throw the runtime exception...
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                         null,
                                                         ExceptionContext.PERSIST_CVL_INVALID_MIDNODE_VALUE,
                                                         new Object[] {ChoiceType.MIDNODE_INTEGER,
                                                         "ChoiceIntegerValue"});
                    }
                }
                // LEAF-NODE
                // ChoiceType == 1
                else if (choiceType == 1)
                {
                    // A string leaf must have a ChoiceStringValue.
                    Property prop = obj.getPropertyWithValueSet("ChoiceStringValue");
                    if (prop == null)
                    {
                        // oh...  throw the runtime exception...
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                         null,
                                                         ExceptionContext.PERSIST_PROP_VALUE_NOT_SET,
                                                         new Object[] {"ChoiceStringValue"});
                    }//if (prop == null)
                }//if (choiceType == 1)
                //MIDNODE
                // ChoiceType = 3
                else if (choiceType == 3)
                {
                    // This is a midnode string so check if there is a ChoiceIntegerValue
                    Property prop = obj.getPropertyWithValueSet("ChoiceIntegerValue");
                    // A string midnode may not also carry an integer value.
                    if(prop != null)
                    {
                        // oh...  throw the runtime exception...
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                         null,
                                                         ExceptionContext.PERSIST_CVL_INVALID_MIDNODE_VALUE,
                                                         new Object[] {ChoiceType.MIDNODE_STRING,
                                                         "ChoiceStringValue"});
                    }
                }
            }

            // Display names are validated whether or not ChoiceType is set.
            validateDisplayName();
        }//if CREATE or UPDATE
        else if (this.executeChangeOp.equals(ExecuteChangeOperation.DELETE))
        {
            // If being deleted, collect the ids of this element and of all its subordinate
            // elements, so their rows and their LocalizedString rows can be deleted.


            int choiceType;
            ChoiceImpl ci = (ChoiceImpl)obj;
            // The list is rebuilt on each delete, with this element's id first and its descendants
            // after it.
            deletedElements = new ArrayList();
            deletedElements.add(ci.get_Id());

            // Now get the CVL element's ChoiceType
            choiceType = ci.getProperties().getInteger32Value("ChoiceType");

            // A midnode has children, which may be of any type; sweep into them.
            if ((choiceType == 2) ||
                (choiceType == 3))
            {
                // Only midnodes (types 2 and 3) have children to descend into. Leaves contribute
                // only their own id.
                getSubChoiceIds(ci.get_ChoiceValues());
            }
        }
    }

    /**
     * This is a depth-first walk that appends every descendant id. Recursion depth equals the
     * nesting depth of the list. An empty ChoiceList adds nothing.
     */
    private void getSubChoiceIds(ChoiceList cl)
    {
        Iterator iter = cl.iterator();
        while(iter.hasNext())
        {
            ChoiceImpl ci = null;

            ci = (ChoiceImpl)iter.next();
            deletedElements.add(ci.get_Id());

            // Now get the CVL element's ChoiceType
            int choiceType = ci.getProperties().getInteger32Value("ChoiceType");

            // A midnode has children, which may be of any type; sweep into them.
            if ((choiceType == 2) ||
                (choiceType == 3))
            {
                getSubChoiceIds(ci.get_ChoiceValues());
            }
        }
    }


    /**
     * Build any insert statements needed.
     */
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        super.buildInsertStatements(sql);

        sql.addInsertValue("nesting_level", Integer.valueOf(this.nestLevel));
        // Every element row, at any depth, records its level and the id of the top-level CVL.
        sql.addInsertValue("parent_cvl_id", getTopObjectId());
    }



    /**
     * Build the delete statements.  We overrode the default because
     * we need to also delete subordinate elements and their LocalizedString rows.
     */
    protected void buildDeleteStatements(DBStatementDelete sql)
    {
        int numSubElements = deletedElements.size();

        // With an empty list no statement is changed, so sql keeps whatever table and where clause
        // it already has.
        if (deletedElements.size() > 0)
        {
            int i = 0;
            while (i < numSubElements)
            {
                // Ids are bound in batches of at most 950
                int numItems = Math.min(numSubElements - i, 950);
                // Each ", ?" is three characters, and 16 covers the "object_id IN (" or "parent_id
                // IN (" prefix. The buffer can still grow past this.
                StringBuffer objectIdsIn = new StringBuffer(3*numItems+16);
                StringBuffer parentIdsIn = new StringBuffer(3*numItems+16);

                DBInBindingList objectIdBindings = new DBInBindingList();

                for (int j=0; j<numItems; j++)
                {
                    if (j == 0)
                    {
                        objectIdsIn.append("object_id IN (?");
                        parentIdsIn.append("parent_id IN (?");
                    }
                    else
                    {
                        objectIdsIn.append(", ?");
                        parentIdsIn.append(", ?");
                    }

                    // i advances only here and is shared across batches. Example: 2000 ids give
                    // batches of 950, 950 and 100.
                    objectIdBindings.add(deletedElements.get(i++));
                }//for (int j=0; j<numItems; j++)

                objectIdsIn.append(")");
                parentIdsIn.append(")");

                sql.setTableName("CvlElement");
                // Each batch removes exactly one row per id it binds.
                sql.setExpectedRowsAffected(numItems, numItems);
                // The same binding list feeds both the CvlElement delete and the LocalizedString
                // delete, so each batch removes the elements and their localized strings by the
                // same ids.
                sql.setWhereClauseWithBindings(objectIdsIn.toString(), objectIdBindings);

                // Delete any dependent rows in LocalizedString
                DBStatementDelete delLocalizedStrings = new DBStatementDelete(stmtList.getDBContext());
                // The LocalizedString delete for a batch is added to the list after that batch's
                // element statement.
                stmtList.addStatement(delLocalizedStrings);

                delLocalizedStrings.setTableName("LocalizedString");
                delLocalizedStrings.setWhereClauseWithBindings(parentIdsIn.toString(), objectIdBindings);


                // More ids remain: add a new delete statement for the next batch.
                if (i < numSubElements)
                {
                    DBStatementDelete sqlDel = new DBStatementDelete(stmtList.getDBContext());

                    stmtList.addStatement(sqlDel);
                    // The next batch fills this new statement instead of the one passed in.
                    sql = sqlDel;
                }
            }//while (i < numSubElements)
        }//if (numSubElements > 0)
    }

    // --------------------------------------------------------------------
    // | Function: validateDisplayName()
    // |
    // | Validates the property DisplayName of ChoiceList.
    // |    1.  If both DisplayName and DisplayNames are set then the
    // |        DisplayNames text for the current locale must match DisplayName.
    // |    2.  If the DisplayName is set but the DisplayNames isn't.
    // |        If operation is UPDATE then update the  DisplayNames text for current locale
    // |        to DisplayName text being set.
    // |        If operation is CREATE then put the DisplayName text inside DisplayNames property
    // |        for current locale
    //  -------------------------------------------------------------------
    private void validateDisplayName()
    {
        // Only values being changed count. An unchanged stored DisplayName or DisplayNames is
        // ignored.
        Property displayName = obj.getDirtyPropertyWithValueSet("DisplayName");
        Property displayNames = obj.getDirtyPropertyWithValueSet("DisplayNames");

        if ((displayNames != null) || (displayName != null))
        {
            if ((displayNames != null) && (displayName!= null))
            {
                //Case 1
                nameUpdateAllowed(displayName.getStringValue(), true);
            }//if ((displayNames != null) && (displayName != null))

            // Case 2: only DisplayName is set. DisplayNames is derived from it.
            if (displayNames == null)
            {
                //Case 2
                if (this.executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
                {
                    // On update, the stored DisplayNames must hold exactly one entry for the
                    // current locale, and its text is overwritten with DisplayName.
                    nameUpdateAllowed(displayName.getStringValue(), false);
                }//if (this.executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
                else
                {
                    List displayNamesList = null;
                    String localeName = null;

                    // The locale name is language and country joined by a hyphen. Example: Locale
                    // en_US gives "en-US".
                    localeName = UserContext.get().getLocale().getLanguage() + "-" +
                        UserContext.get().getLocale().getCountry();
                    // On create, DisplayNames is built with a single entry for the caller's
                    // locale, carrying the DisplayName text.
                    displayNamesList = new SubListImpl(LocalizedString.class);

                    LocalizedString ls = Factory.LocalizedString.createInstance();
                    ls.set_LocaleName(localeName);
                    ls.set_LocalizedText(displayName.getStringValue());

                    displayNamesList.add(ls);

                    //Finally update displayNames property value
                    obj.getProperties().putValue("DisplayNames", (DependentObjectList)displayNamesList);
                }//else (this.executeChangeOp.equals(ExecuteChangeOperation.UPDATE))
            }//if (displayNames == null)
        }//if ((displayNames != null) || (displayName != null))
    }

    // --------------------------------------------------------------------
    // | Function: nameUpdateAllowed(String displayName, boolean matchBoth)
    // |
    // | Requires DisplayNames to hold exactly one entry, for the current locale,
    // | and sets its text to displayName. With matchBoth, the existing text
    // | must already equal displayName.
    //  -------------------------------------------------------------------
    private void nameUpdateAllowed(String displayName, boolean matchBoth)
    {
        List displayNamesList = null;
        String localeName = null;
        // If DisplayNames is not present, nothing is checked or updated.
        if (obj.getProperties().isPropertyPresent("DisplayNames"))
        {
            displayNamesList = obj.getProperties().getDependentObjectListValue("DisplayNames");

            if(displayNamesList.size() != 1)
            {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                 null,
                                                 ExceptionContext.PERSIST_CHOICE_MUTLILOCALE,
                                                 null);
            }//if(displayNamesList.size() != 1)

            LocalizedString ls = (LocalizedString)displayNamesList.get(0);

            localeName = UserContext.get().getLocale().getLanguage() + "-" +
                UserContext.get().getLocale().getCountry();

            // The locale name is compared ignoring case. The text comparison below is
            // case-sensitive.
            if(! ls.get_LocaleName().equalsIgnoreCase(localeName) )
            {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                 null,
                                                 ExceptionContext.PERSIST_CHOICE_MUTLILOCALE,
                                                 null);
            }//if(! ls.get_LocaleName().equalsIgnoreCase(localeName) )

            if(matchBoth && (!ls.get_LocalizedText().equals(displayName)))
            {
                // Both DisplayName and DisplayNames can't be set with different values
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                 null,
                                                 ExceptionContext.PERSIST_CHOICE_BOTH_NAMES_SET,
                                                 null);
            }//if(matchBoth && (!ls.get_LocalizedText().equals(displayName)))

            // update DisplayNames text with DisplayName text
            ls.set_LocalizedText(displayName);
        }//if (obj.getProperties().isPropertyPresent("DisplayNames"))
    }

}
