package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.LocalizedString;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocaleUtils;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * MetadataDefinitionRetriever: a base class for retriever classes for the classes derived from MetadataDefinition.
 */
public class MetadataDefinitionRetriever extends ReplicableRetriever
{
    private static final Logger logger = Logger.getLogger(MetadataDefinitionRetriever.class, SubSystem.Engine);
    /**
     * Read once when the class loads and false by default. When true, system-owned objects keep
     * the settability of their localized-string lists.
     */
    private static final boolean allowSystemOwnedStringUpdates = ConfigValueLookup.getValueAsBoolean("com.fentanix.persist.allowSystemOwnedStringUpdates",
            false);
    /**
     * Per-object retrieval state. reset() clears the selected properties and flags, while
     * loadObjectFromRow clears displayName and descriptiveText for each row.
     */
    private SelectedProperty selPropDisplayName = null;
    private SelectedProperty selPropDescriptiveText = null;
    private SelectedProperty selPropDisplayNames = null;
    private SelectedProperty selPropDescriptiveTexts = null;
    private boolean evaluateDisplayNames = false;
    private boolean evaluateDescriptiveTexts = false;
    private String displayName = null;
    private String descriptiveText = null;
    
    
    /**
     * Clears this class's state first, then the superclass's.
     */
    protected void reset()
    {
        selPropDisplayName = null;
        selPropDescriptiveText = null;
        selPropDisplayNames = null;
        selPropDescriptiveTexts = null;
        evaluateDisplayNames = false;
        evaluateDescriptiveTexts = false;
        
        super.reset();
    }

    /**
     * Remembers which of the four localized-string properties are selected. The superclass runs
     * last, so any hidden list added here becomes part of the select.
     */
    protected void augmentScalarProperties(SelectStatementEx selectStmt, ClassInfo ci, int tableNum,
            boolean includeSubclasses, HashMap nameToPropIndexMap, PropertyFilter filter)
    {
        for (int i = 0; i < numSelectedProperties(); i++)
        {
            SelectedProperty sp =  getSelectedProperty(i);
            //  Find singular localized string properties that are selected.
            if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DisplayName))
            {
                selPropDisplayName = sp;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DisplayNames))
            {
                selPropDisplayNames = sp;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DescriptiveText))
            {
                selPropDescriptiveText = sp;
            }
            else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DescriptiveTexts))
            {
                selPropDescriptiveTexts = sp;
            }
        }
        if (selPropDisplayName != null && selPropDisplayNames == null)
        {
            //  If DisplayName is selected, select DisplayNames in order to compute the effective display name,
            //  but don't return the DisplayNames to the client.
            selPropDisplayNames = SelectedProperty.createForSearch(ci, 
                    ci.getPropertyInfo(Constants.Prop_DisplayNames), tableNum, this); 
            // A hidden list is still loaded, but loadDependentProperty never assigns it a value
            // for the client.
            selPropDisplayNames.returnToClient = false;
            addSelectedProperty(selPropDisplayNames);
        }
        if (selPropDescriptiveText != null && selPropDescriptiveTexts == null)
        {
            //  If DescriptiveText is selected, select DescriptiveTexts in order to compute the effective descriptive text,
            //  but don't return the DescriptiveTexts to the client.
            selPropDescriptiveTexts = SelectedProperty.createForSearch(ci, 
                    ci.getPropertyInfo(Constants.Prop_DescriptiveTexts), tableNum, this); 
            selPropDescriptiveTexts.returnToClient = false;
            addSelectedProperty(selPropDescriptiveTexts);
        }
        super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses, nameToPropIndexMap, filter);
    }
    
    
    /**
     * Records whether the filter asks for the list itself, but also returns true when only the
     * singular property is selected. That way the list is still loaded to compute the effective
     * value. For example, with only DisplayName selected, evaluateDisplayNames is false but this
     * returns true.
     */
    protected boolean evaluateDependent(int curLevel, SelectedProperty sp, PropertyFilter propertyFilter)
    {
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DisplayNames))
        {
            evaluateDisplayNames = super.evaluateDependent(curLevel, sp, propertyFilter);
            return evaluateDisplayNames || (selPropDisplayName != null);
        }
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DescriptiveTexts))
        {
            evaluateDescriptiveTexts = super.evaluateDependent(curLevel, sp, propertyFilter);
            return evaluateDescriptiveTexts || (selPropDescriptiveText != null);
        }
        return super.evaluateDependent(curLevel, sp, propertyFilter);
    }
    
    
    protected DependentRetriever getDependentRetriever(SelectedProperty sp)
    {
        //  Localized strings for DisplayNames or DescriptiveTexts have their own retriever.
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DisplayNames) ||
            sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DescriptiveTexts))
        {
            return new LocalizedStringRetriever(sp, this);
        }
        return super.getDependentRetriever(sp);
    }
    
    
    /**
     * Load the value for a selected property that is a dependent object
     * @param stmtList: open DB statement list
     * @param sp: a SelectedProperty object
     * @param filter: the subscription's root property filter
     * @param objectMap: a map of objects in the current retrieval tree
     */
    protected void loadDependentProperty(DBStatementList stmtList, SelectedProperty sp, PropertyFilter filter, 
            HashMap objectMap)
    {
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DisplayNames))
        {
            List listObj = null;
            // Without a dependent retriever, listObj stays null and the singular property is left
            // untouched.
            if (sp.dependentRetriever != null)
            {
                listObj = sp.dependentRetriever.loadDependents(getSelectedObjectReference(), stmtList, filter, 
                        objectMap);
                if (selPropDisplayName != null)
                {
                    // The singular value is derived from the list just loaded, or taken from the
                    // static class info when loadObjectFromRow set it.
                    selPropDisplayName.setValue(getEffectiveDisplayName(listObj));
                    selPropDisplayName.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                }
            }
            // A hidden list gets no value. A client-visible list gets the loaded values only if
            // the filter asked for it, otherwise an unevaluated marker.
            if (sp.returnToClient)
            {
                if (evaluateDisplayNames)
                {
                    sp.setValue(listObj);
                }
                else
                {
                    setUnevaluatedObject(sp);
                }
            }
            // The column status is set whether or not a value was assigned.
            sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
        }
        else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_DescriptiveTexts))
        {
            List listObj = null;
            if (sp.dependentRetriever != null)
            {
                listObj = sp.dependentRetriever.loadDependents(getSelectedObjectReference(), stmtList, filter, 
                        objectMap);
                if (selPropDescriptiveText != null)
                {
                    selPropDescriptiveText.setValue(getEffectiveDescriptiveText(listObj));
                    selPropDescriptiveText.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
                }
            }
            if (sp.returnToClient)
            {
                if (evaluateDescriptiveTexts)
                {
                    sp.setValue(listObj);
                }
                else
                {
                    setUnevaluatedObject(sp);
                }
            }
            sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
        }
        else
        {
            super.loadDependentProperty(stmtList, sp, filter, objectMap);
        }
    }
    

    /**
     * Load scalar properties and id field from a single row (in a table object)
     * @param result: column values of the row being processed
     * @param filter: property filter pecified in retrieve command, at level 0.
     * @param setSkippedToNull: if a property is skipped because it is a better property for its category 
     * (e.g. SecurityParent vs LockParent), set it's value to null if this parameter is specified as true.
     */
    protected void loadObjectFromRow(DBResult result, PropertyFilter filter, boolean setSkippedToNull)
    {
        //  If the class is a static EO class, use its effective localized names, falling back to the symbolic name.
        displayName = null;
        // Both values are cleared for every row, so a static class's names cannot carry over to
        // the next object. Non-static classes leave them null, and the value is computed from the
        // list.
        descriptiveText = null;
        ClassInfo classInfo = ObjectStoreCache.getStaticObjectStoreCache().getClassInfoNoError(getSelectedObjectId());
        if (classInfo != null && classInfo.isStatic())
        {
            if (classInfo.getEffectiveDisplayName() != null)
            {
                displayName = classInfo.getEffectiveDisplayName().text;
            }
            else
            {
                displayName = classInfo.getSymbolicClassName();
            }
            if (classInfo.getEffectiveDescriptiveText() != null)
            {
                descriptiveText = classInfo.getEffectiveDescriptiveText().text;
            }
            else
            {
                // Descriptive text falls back to the symbolic class name as well, not to a
                // description.
                descriptiveText = classInfo.getSymbolicClassName();
            }
        }
        
        super.loadObjectFromRow(result, filter, setSkippedToNull);
    }
    
    
    /**
     * Return the effective value of a singular DisplayName or DescriptiveText property
     * @param stringsList  the corresponding list property (DisplayNames or DescriptiveTexts)
     * @return a String
     */
    private String getEffectiveDisplayName(List stringsList)
    {
        // A name from a static class's info takes precedence over the stored list.
        if (displayName != null)
        {
            return displayName;
        }
        
        return getEffectiveStringFromList(stringsList);
    }
    
    
    /**
     * Return the effective value of a singular DisplayName or DescriptiveText property
     * @param stringsList  the corresponding list property (DisplayNames or DescriptiveTexts)
     * @return a String
     */
    private String getEffectiveDescriptiveText(List stringsList)
    {
        if (descriptiveText != null)
        {
            return descriptiveText;
        }

        return getEffectiveStringFromList(stringsList);
    }

    
    /**
     * Chooses one text from a list of localized strings. A null list gives null, and an empty list
     * also gives null. A single entry is returned whatever its locale. Otherwise the order of
     * preference is the user's language and country (the search stops there), then the user's
     * language with no country, then the user's language with another country (the last one seen).
     * Entries in the default language count only until an entry in the user's language appears. If
     * nothing matches, the first entry wins. Example: user fr-CA, default en-US, list [en-US,
     * fr-FR, fr] gives "fr". Adding fr-CA to that list would return the fr-CA entry.
     */
    public static String getEffectiveStringFromList(List stringsList)
    {
        if (stringsList == null)
        {
            return null;
        }
        if (stringsList.size() == 1)
        {
            return ((LocalizedString)stringsList.get(0)).get_LocalizedText();
        }

        String userLang = UserContext.get().getLocale().getLanguage();
        String userCountry  = UserContext.get().getLocale().getCountry();
        String defaultLang = SupportedLocales.getDefaultLocaleLanguage();
        String defaultCountry = SupportedLocales.getDefaultLocaleCountry();
        String firstString = null;
        String bestString = null;
        String firstLocale = null;
        String bestLocale = null;
        boolean nullCountry = false;
        boolean userLangMatch = false;

        String[] lc = { userLang, userCountry };
        // The language and country may be rewritten in place. The rewritten values are used both
        // for matching and for the trace.
        boolean didChange = LocaleUtils.localeSpecialCaseSwitcheroo(lc);
        if (didChange)
        {
            userLang = lc[0];
            userCountry = lc[1];
        }
        for (Iterator iter = stringsList.iterator(); iter.hasNext();)
        {
            LocalizedString ls = (LocalizedString)iter.next();
            // "fr-CA" splits into language "fr" and country "CA". A name with no "-", or with more
            // than two parts, is treated as having no country.
            String[] langCountry = ls.get_LocaleName().split("-");
            String thisLang = langCountry[0];
            String thisCountry = null;
            if (langCountry.length == 2)
            {
                thisCountry = langCountry[1];
            }
            // The first entry is kept as the fallback used after the loop.
            if (firstString == null)
            {
                firstString = ls.get_LocalizedText();
                firstLocale = ls.get_LocaleName();
            }
            if (thisLang == null || !thisLang.equalsIgnoreCase(userLang))
            {
                // Once an entry in the user's language has been seen, default-language entries are
                // ignored.
                if (!userLangMatch && thisLang != null && thisLang.equalsIgnoreCase(defaultLang))
                {
                    if (thisCountry == null)
                    {
                        bestString = ls.get_LocalizedText();
                        bestLocale = ls.get_LocaleName();
                        nullCountry = true;
                    }
                    else if (thisCountry.equalsIgnoreCase(defaultCountry))
                    {
                        bestString = ls.get_LocalizedText();
                        bestLocale = ls.get_LocaleName();
                    }
                    else if (!nullCountry && bestString == null)
                    {
                        //  Country doesn't match the default country, but use it if we have no match at all yet.
                        bestString = ls.get_LocalizedText();
                        bestLocale = ls.get_LocaleName();
                    }
                }
                continue;
            }
            nullCountry = nullCountry && userLangMatch;
            userLangMatch = true;
            if (thisCountry == null)
            {
                bestString = ls.get_LocalizedText();
                bestLocale = ls.get_LocaleName();
                nullCountry = true;
            }
            else if (thisCountry.equalsIgnoreCase(userCountry))
            {
                bestString = ls.get_LocalizedText();         
                bestLocale = ls.get_LocaleName();         
                break; 
            }
            else if (!nullCountry)
            {
                //  Country doesn't match client's country, but the language matches.  There may be multiple such
                //  countries; the last one seen is kept.
                bestString = ls.get_LocalizedText();
                bestLocale = ls.get_LocaleName();
            }
        }
        
        if (bestString == null)
        {
            //  None of the locales match client language/country: pick the first one.
            bestString = firstString;
            bestLocale = firstLocale;
        }

        traceEffectiveLocale(userLang, userCountry, bestLocale);
        return bestString;
    }
    
    
    private static void traceEffectiveLocale(String userLang, String userCountry, String bestLocale)
    {
        if (logger.isDetailTraceEnabled())
        {
            // Traces only when detail tracing is on and the user's language differs from the
            // default language.
            if (!SupportedLocales.getDefaultLocaleLanguage().equalsIgnoreCase(userLang)) 
            {
                logger.traceDetail("Effective locale from language = '" + userLang + "', country = '" + userCountry + 
                        "' is '" + bestLocale + "'");
            }
        }
    }
    
    
    /**
     * Return true if the current object is system owned and is not allowed to shadow its properties and be updated
     * @return true if the current object is system owned and is not allowed to shadow its properties and be updated
     */
    protected boolean isSystemOwned()
    {
        // This class itself never reports an object as system owned.
        return false;
    }

    
    protected void setPropertyAccess()
    {
        // This runs after the superclass, so the settability set below overrides whatever the
        // superclass assigned.
        super.setPropertyAccess();
        
        //  System owned objects are not allowed to be shadowed in order to make their properties updatable.
        if (isSystemOwned() && !allowSystemOwnedStringUpdates)
        {
            //  Don't shadow system owned localized string properties.
            if (selPropDisplayNames != null)
            {
                selPropDisplayNames.setSettability((byte) 1);
            }
            if (selPropDescriptiveTexts != null)
            {
                selPropDescriptiveTexts.setSettability((byte) 1);
            }
        }
    }
}
