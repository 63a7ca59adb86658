package com.fentanix.engine.metadatacache;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.util.Logger;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * Metadata cache for one object store, loaded from its definition tables. It holds classes,
 * properties, aliases, choice lists, add-on records and localized strings.
 */
public class ObjectStoreCache extends MetadataCacheBase {
    /**
     * Maps a main id to an ArrayList of its alias Ids, without duplicates.
     */
    private HashMap idToAliasId = new HashMap();
    private HashSet badConstantSet = new HashSet();
    /**
     * Maps a parent id to a LocaleString[] laid out as in saveLocaleStrings.
     */
    private HashMap idToDisplayNames = new HashMap();
    private HashMap idToDescText = new HashMap();
    private static final Logger logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);
    public static final Id zeroId = Id.ZERO_ID;
    /**
     * Holds up to two roots. numRootClasses counts the slots in use.
     */
    protected ClassInfo[] rootClassInfo = new ClassInfo[2];
    protected int numRootClasses = 0;
    private HashMap symbolicNameById = new HashMap();
    private transient CaseInsensitiveMap idBySymbolicName = new CaseInsensitiveMap();
    
    /**
    *-----------------------------------------------------------------------
    *  Sets all classes to not complete, except the root classes and
    *   certain hard coded classes that we want to be cached complete
    *-----------------------------------------------------------------------
    */
    private void remodelStaticData() {
        // Root classes are marked complete only after setClassesComplete has cleared the whole
        // tree, which would otherwise reset them as well.
        for (int i = 0; i < numRootClasses; i++)
        {
            setClassesComplete(rootClassInfo[i], false);
            rootClassInfo[i].isComplete = true;
        }
        
        // Both classes must already be cached: the result is dereferenced without a null check.
        ClassInfo ci = getCachedClassInfoById(Constants.Class_Subscribable);
        ci.isComplete = true;
        ci = getCachedClassInfoById(Constants.Class_Containable);
        ci.isComplete = true;
    }
    
    private void loadDBClassAndPropertyInfo(DBContext dbContext) {
        DBStatement stmt = new DBStatement(dbContext);
        
        String classSelectSQL = "select cd.object_id, cd.superclass_id, " + 
            "cd.root_class_id, cd.table_id, " + 
            "cd.sup_user_instances, cd.persistent_bool, cd.sup_user_subclasses, " + 
            "cd.security_id, cd.default_instance_security_id, cd.symbolic_name, " + 
            "cd.is_hidden, cd.is_cbr_enabled, cd.retention_period, cd.retention_units, " + 
            "td.table_name from " + 
            stmt.getQualifiedDBObjectName("ClassDefinition") + " cd left outer join " + 
            stmt.getQualifiedDBObjectName("TableDefinition") + 
            " td on cd.table_id = td.object_id";
        
        String propertySelectSQL = "select pd.object_id, pd.parent_id, " + 
            "pd.primary_id, pd.datatype, pd.cardinality, " + 
            "pd.column_id, pd.settability, pd.value_required_bool, pd.hidden_bool, " + 
            "pd.persistence_type, pd.list_is_set_bool, pd.name_property_bool, " + 
            "pd.cvl_id, pd.max_length, pd.default_binary, pd.default_bool, " + 
            "pd.default_datetime, pd.default_float64, pd.default_id, pd.default_int32, " + 
            "pd.default_string, pd.minimum_datetime, pd.minimum_float64, " + 
            "pd.minimum_int32, pd.maximum_datetime, pd.maximum_float64, " + 
            "pd.maximum_int32, pd.required_class_id, pd.reflective_prop_id, " + 
            "pd.deletion_action, pd.security_propagation, pd.required_access, " + 
            "pd.default_object_id, pd.sys_owned_bool, pd.copy_to_reservation, " + 
            "pd.modification_access, pd.allows_foreign_object, pd.default_object_id_class, " + 
            "pd.dbg_display_name, pd.use_long_column, pd.is_cbr_enabled, cd.column_name, " + 
            "cd.is_single_indexed, gpd.symbolic_name, gpd.marking_set_id, td.table_name, " + 
            "pd.audit_as_id, pd.dbg_class_name, pd.ordinal, cd.column_size, " + 
            "pd.inherited_bool, pd.long_default_string, pd.date_only_bool, pd.read_protected_bool, pd.cbr_propagation " + 
            "from " + 
            stmt.getQualifiedDBObjectName("PropertyDefinition") + " pd " + 
            "left outer join " + 
            stmt.getQualifiedDBObjectName("ColumnDefinition") + " cd " + 
            "on pd.column_id = cd.object_id " + 
            "left outer join " + 
            stmt.getQualifiedDBObjectName("GlobalPropertyDef") + " gpd " + 
            "on pd.global_prop_id = gpd.object_id " + 
            "left outer join " + 
            stmt.getQualifiedDBObjectName("TableDefinition") + " td " + 
            "on cd.parent_id = td.object_id ";
        
        try {
            stmt.addSQL(classSelectSQL);
            DBResult res = stmt.execute();
            // Class rows are loaded before property rows. Property rows arrive grouped by parent
            // and in ordinal order.
            loadDBClassInfo(res, null);
            
            stmt.close();
            
            // addSQL appends, as the order-by clause shows, so the statement is closed after each
            // query before the next one is built.
            stmt.addSQL(propertySelectSQL);
            stmt.addSQL("order by pd.parent_id, pd.ordinal");
            res = stmt.execute();
            loadDBPropertyInfo(res);
            
            stmt.close();
            
            // fetch audit definitions
            stmt.addSQL("select object_id, parent_id, event_class_id, " + 
                "audit_success, audit_failure,  include_subclasses, recording_level, filter_expression, filtered_property_name, enabled_bool, display_name " + 
                "from " + stmt.getQualifiedDBObjectName("AuditDefinition"));
            res = stmt.execute();
            loadDBAuditDefinitions(res);
            stmt.close();
            
            // Only enabled preprocessors are loaded, grouped by parent in ordinal order.
            stmt.addSQL("select parent_id, parent_prop_id, action_id, display_name " + 
                "from " + stmt.getQualifiedDBObjectName("PreprocessorDefinition") + 
                " where enabled_bool = 1 order by parent_id, ordinal");
            res = stmt.execute();
            loadDBPreprocessorDefinitions(res);
            stmt.close();
        }
        finally {
            // Closes the statement when a query or loader throws partway through.
            stmt.close();
        }
    }
    
    private void loadDBAliases(DBContext dbContext) {
        DBStatement stmt = new DBStatement(dbContext);
        stmt.addSQL("select parent_id, alias_id from " + stmt.getQualifiedDBObjectName("AliasId"));
        try {
            DBResult res = stmt.execute();
            while (res.nextRow()) {
                Id parentId = getUniqueIdInstance(res, "parent_id");
                Id aliasId = getUniqueIdInstance(res, "alias_id");
                addGlobalAlias(idToAliasId, parentId, aliasId);
            }
        }
        finally {
            stmt.close();
        }
        
    }
    
    private void addGlobalAlias(HashMap aliasMap, Id mainId, Id aliasId) {
        ArrayList al = (ArrayList) aliasMap.get(mainId);
        if (al == null)
        {
            al = new ArrayList();
            aliasMap.put(mainId, al);
        }
        
        // A duplicate alias for the same main id is logged and dropped, keeping the first
        // occurrence.
        for (int i = 0; i < al.size(); i++)
        {
            if (((Id) al.get(i)).equals(aliasId))
            {
                logLoadWarning("***Duplicate alias id: " + aliasId.toString() + " for: " + mainId.toString());
                return;
            }
        }
        
        al.add(aliasId);
    }
    
    private void addAliasesToClass(ClassInfo ci) {
        // Aliases must be loaded into idToAliasId before this is called.
        ArrayList al = (ArrayList) idToAliasId.get(ci.getClassId());
        if (al != null)
        {
            for (int i = 0; i < al.size(); i++)
            {
                Id aliasId = (Id) al.get(i);
                addClassAlias(ci, aliasId);
            }
        }
        
        for (int i = 0; i < ci.getNumProperties(); i++)
        {
            PropertyInfo pi = ci.getPropertyInfo(i);
            if (pi.objectId != null)
            {
                al = (ArrayList) idToAliasId.get(pi.objectId);
                if (al != null)
                {
                    for (int j = 0; j < al.size(); j++)
                    {
                        Id aliasId = (Id) al.get(j);
                        addPropertyAlias(ci, pi, aliasId);
                    }
                }
                // no longer need object id in property definition
                pi.objectId = null;
            }
        }
    }
    
    private void loadDBCvlInfo(DBContext dbContext) {
        DBStatement stmt = new DBStatement(dbContext);
        stmt.addSQL(
            "select parent_cvl_id, choice_type, val_integer, val_string from " + 
                stmt.getQualifiedDBObjectName("CvlElement") + 
                " inner join " + 
                stmt.getQualifiedDBObjectName("PropertyDefinition") + 
                " on parent_cvl_id = cvl_id " + 
                "where " + 
                "val_integer is not null " + 
                "or val_string is not null " + 
                "order by parent_cvl_id");
        
        try {
            DBResult res = stmt.execute();
            Id priorCvlId = null;
            ConstantValueList cvl = null;
            while (res.nextRow()) {
                Object defaultValue = null;
                Id cvlId = getUniqueIdInstance(res, "parent_cvl_id");
                int choiceType = res.getInt("choice_type");
                // Choice types 0 and 2 read the integer column, and 1 and 3 read the string
                // column. Other types leave defaultValue null.
                if (choiceType == 0 || 
                    choiceType == 2)
                {
                    defaultValue = res.getValue("val_integer", 6);
                }
                else if (choiceType == 1 || 
                    choiceType == 3)
                {
                    defaultValue = res.getValue("val_string", 8);
                }
                
                // Rows are ordered by parent_cvl_id, so a new list is started at each change of
                // id. The list is registered even if none of its elements has a usable choice
                // type.
                if (!cvlId.equals(priorCvlId))
                {
                    cvl = new ConstantValueList(cvlId);
                    priorCvlId = cvlId;
                    addCvl(cvl);
                }
                
                // elements of any other choice type add no value
                if ((choiceType == 0) ||
                    (choiceType == 2) ||
                    (choiceType == 1) ||
                    (choiceType == 3))
                {
                    cvl.addValue(defaultValue);
                }
            }
        }
        finally {
            stmt.close();
        }
    }
    
    private void loadDBAddOnRecords(DBContext dbContext) {
        DBStatement stmt = new DBStatement(dbContext);
        stmt.addSQL("select addon_id, object_id, ordinal, " + 
            "installer, install_date, " + 
            "install_status, install_report from " + 
            stmt.getQualifiedDBObjectName("AddOnRecord") + " " + 
            "order by ordinal");
        
        try {
            DBResult res = stmt.execute();
            // Rows come in ordinal order, so records are added in installation order.
            while (res.nextRow()) {
                AddOnInstallationRecord aoir = new AddOnInstallationRecord();
                aoir.addOnId = getUniqueIdInstance(res, "addon_id");
                aoir.objectId = res.getId("object_id");
                aoir.ordinal = res.getInt("ordinal");
                aoir.installer = res.getString("installer");
                aoir.installDate = res.getDate("install_date");
                aoir.installStatus = res.getInt("install_status");
                aoir.installReport = res.getString("install_report");
                addAoir(aoir);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Adding addOn installation record for: '" + 
                        aoir.addOnId + "' with status: " + 
                        aoir.installStatus);
                }
            }
        }
        finally {
            stmt.close();
        }
    }
    
    private void loadDBLocalizedStrings(DBContext dbContext) {
        // ensure supported locales are initialized
        SupportedLocales.localesSupported();
        DBStatement stmt = new DBStatement(dbContext);
        stmt.addSQL("select parent_id, parent_prop_id, locale_name, text, cd.object_id " + 
            "from " + stmt.getQualifiedDBObjectName("LocalizedString") + 
            " ls left outer join " + 
            stmt.getQualifiedDBObjectName("ClassDefinition") + 
            " cd " + 
            "on ls.parent_id = cd.object_id " + 
            "order by parent_id, ordinal");
        
        try {
            DBResult res = stmt.execute();
            ArrayList<LocaleString> dispNameAry = new ArrayList<>();
            ArrayList<LocaleString> descTextAry = new ArrayList<>();
            Id lastParentId = null;
            while (res.nextRow()) {
                LocaleString ls = new LocaleString();
                Id parentId = getUniqueIdInstance(res, "parent_id");
                Id parentPropId = getUniqueIdInstance(res, "parent_prop_id");
                // Locale names are lowercased before splitting, so "en-US" gives lang "en" and
                // country "us". Parts after the second are ignored.
                String localeName = res.getString("locale_name").toLowerCase();
                String[] parts = localeName.split("-");
                // Strings are interned so that equal locale values share one instance across the
                // cache.
                ls.lang = parts[0].intern();
                if (parts.length > 1)
                {
                    ls.country = parts[1].intern();
                }
                ls.text = res.getString("text").intern();
                ls = ls.intern();
                // Rows are ordered by parent_id, so a change of parent means the previous parent's
                // strings are complete and can be stored.
                if ((lastParentId != null) && !lastParentId.equals(parentId))
                {
                    // save current entries before changing to a new parent
                    saveLocaleStrings(lastParentId, dispNameAry, idToDisplayNames);
                    saveLocaleStrings(lastParentId, descTextAry, idToDescText);
                    dispNameAry.clear();
                    descTextAry.clear();
                }
                
                if (parentPropId.equals(Constants.Prop_DisplayNames))
                {
                    dispNameAry.add(ls);
                }
                else if (parentPropId.equals(Constants.Prop_DescriptiveTexts))
                {
                    descTextAry.add(ls);
                }
                
                // Rows for other properties add nothing but still advance the parent, so they do
                // not split a parent's group.
                lastParentId = parentId;
            }
            
            // Stores the last parent's group. When there are no rows, lastParentId stays null but
            // both lists are empty, so nothing is stored.
            saveLocaleStrings(lastParentId, dispNameAry, idToDisplayNames);
            saveLocaleStrings(lastParentId, descTextAry, idToDescText);
            dispNameAry.clear();
            descTextAry.clear();
            
        }
        finally {
            stmt.close();
        }
    }
    
    /**
     * Walks the class tree from ci downward, parent before child, so a subclass can inherit arrays
     * its parent already inherited. A property with no strings of its own takes the superclass
     * property at the same index, which assumes subclass properties begin with the superclass
     * properties in the same order.
     */
    private void addTranslatableInfo(ClassInfo ci, ClassInfo superCi) {
        LocaleString[] lsa = (LocaleString[]) idToDisplayNames.get(ci.getClassId());
        if (lsa != null)
        {
            ci.classDisplayNameArray = lsa;
        }
        lsa = (LocaleString[]) idToDescText.get(ci.getClassId());
        if (lsa != null)
        {
            ci.classDescTextArray = lsa;
        }
        for (int i = 0; i < ci.getNumProperties(); i++)
        {
            PropertyInfo pi = ci.getPropertyInfo(i);
            lsa = (LocaleString[]) idToDescText.get(pi.getPrimaryId());
            if (lsa != null)
            {
                pi.propDescTextArray = lsa;
            }
            lsa = (LocaleString[]) idToDisplayNames.get(pi.getPrimaryId());
            if (lsa != null)
            {
                pi.propDisplayNameArray = lsa;
            }
            if (pi.propDisplayNameArray == null)
            {
                if (i < superCi.getNumProperties())
                {
                    pi.propDisplayNameArray = superCi.getPropertyInfo(i).propDisplayNameArray;
                }
            }
            if (pi.propDescTextArray == null)
            {
                if (i < superCi.getNumProperties())
                {
                    pi.propDescTextArray = superCi.getPropertyInfo(i).propDescTextArray;
                }
            }
        }
        for (int i = 0; i < ci.getNumSubClasses(); i++)
        {
            addTranslatableInfo(getClassInfo(ci.getSubClassId(i)), ci);
        }
    }
    
    /**
     * Picks the entry for lang and country. An exact match returns at once. Among entries of the
     * right language, one with no country wins over one with a country, and otherwise the first
     * one seen is kept. For example, [fr, en-gb, en] asked for en/us gives en. With no language
     * match the first entry is returned, so lsa must be null or non-empty; null gives null.
     */
    protected static LocaleString chooseBestLS(LocaleString[] lsa
        , String lang
        , String country) {
        LocaleString bestLS = null;
        if (lsa != null)
        {
            for (int j = 0; j < lsa.length; j++)
            {
                LocaleString ls = lsa[j];
                if (ls.lang.equals(lang))
                {
                    if (country == null)
                    {
                        if (ls.country == null)
                        {
                            return ls;
                        }
                    }
                    else if (country.equals(ls.country))
                    {
                        return ls;
                    }
                    
                    if (bestLS == null || ls.country == null)
                    {
                        bestLS = ls;
                    }
                }
            }
            
            if (bestLS == null)
            {
                return lsa[0];
            }
        }
        return bestLS;
    }
    
    /**
     * Same rules as the array version, but a one-element list always returns that element and a
     * list with no language match returns defaultLS.
     */
    private static LocaleString chooseBestLS(ArrayList<LocaleString> ary
        , String lang
        , String country
        , LocaleString defaultLS) {
        // special case one element.  any element is as good as any other
        if (ary.size() == 1)
        {
            return ary.get(0);
        }
        
        LocaleString bestLS = null;
        for (int j = 0; j < ary.size(); j++)
        {
            LocaleString ls = ary.get(j);
            if (ls.lang.equals(lang))
            {
                if (country == null)
                {
                    if (ls.country == null)
                    {
                        return ls;
                    }
                }
                else if (country.equals(ls.country))
                {
                    return ls;
                }
                
                if (bestLS == null || ls.country == null)
                {
                    bestLS = ls;
                }
            }
        }
        
        if (bestLS == null)
        {
            return defaultLS;
        }
        return bestLS;
    }
    
    /**
     * Prefers the default locale's language with its country, then that language with no country,
     * then the first entry of that language. With no match it returns the first element, so the
     * list must not be empty; saveLocaleStrings returns early on empty.
     */
    private static LocaleString chooseDefaultLS(ArrayList<LocaleString> ary) {
        // special case one element.  any element is as good as any other
        if (ary.size() == 1)
        {
            return ary.get(0);
        }
        
        LocaleString bestLS = null;
        for (int j = 0; j < ary.size(); j++)
        {
            LocaleString ls = ary.get(j);
            if (ls.lang.equals(SupportedLocales.getDefaultLocaleLanguage()))
            {
                if (SupportedLocales.getDefaultLocaleCountry().equals(ls.country))
                {
                    return ls;
                }
                else if (bestLS == null || ls.country == null)
                {
                    bestLS = ls;
                }
            }
        }
        
        if (bestLS == null)
        {
            return ary.get(0);
        }
        return bestLS;
    }
    
    private void saveLocaleStrings(Id lastParentId, ArrayList<LocaleString> ary, HashMap idToLocale) {
        if (ary.size() == 0)
        {
            return;
        }
        
        String[] localesSupported = SupportedLocales.localesSupported();
        String[] languagesSupported = SupportedLocales.languagesSupported();
        String[] countriesSupported = SupportedLocales.countriesSupported();

        LocaleString defaultLS = chooseDefaultLS(ary);
        
        ArrayList<LocaleString> customLanguageEntries = getCustomLanguageEntries(languagesSupported, ary);
        // One slot per supported locale, in the same order as localesSupported, then one slot for
        // each element whose language is not supported. For example, 3 supported locales and
        // strings for en, fr and xx give 4 slots. No slot is null, because defaultLS is never null
        // for a non-empty list.
        LocaleString[] lsaFull = new LocaleString[localesSupported.length + customLanguageEntries.size()];
        
        // languagesSupported and countriesSupported are read at the same index as
        // localesSupported.
        for (int i = 0; i < localesSupported.length; i++)
        {
            lsaFull[i] = chooseBestLS(ary, languagesSupported[i], countriesSupported[i], defaultLS);
        }
        
        for (int i = 0; i < customLanguageEntries.size(); i++)
        {
            // Each element with an unsupported language gets its own slot, so two strings in the
            // same custom language make two slots.
            String customLang = customLanguageEntries.get(i).lang;
            String customCountry = customLanguageEntries.get(i).country;
            lsaFull[i + localesSupported.length] = chooseBestLS(ary, customLang, customCountry, defaultLS);
        }
        
        idToLocale.put(lastParentId, lsaFull);
    }
    
    private ArrayList<LocaleString> getCustomLanguageEntries(String[] languagesSupported, ArrayList<LocaleString> ary)
    {
        ArrayList<LocaleString> customLanguages = new ArrayList<>();
        for (int i = 0; i < ary.size(); i++)
        {
            LocaleString ls = ary.get(i);
            boolean isCustom = true;
            for (int j =0; j < languagesSupported.length; j++)
            {
                if (ls.lang.equals(languagesSupported[j]))
                {
                    isCustom = false;
                    break;
                }
            }
            if (isCustom)
            {
                customLanguages.add(ls);
            }
        }
        return customLanguages;
    }
    
    /**
     * Needs an exact match of language and country, where a null country matches only null.
     * Returns -1 when there is no match.
     */
    private int findLocale(String lang, String country, LocaleString[] lsa) {
        for (int i = 0; i < lsa.length; i++)
        {
            if (lsa[i].lang.equals(lang) && Objects.equals(lsa[i].country, country))
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * The two maps are kept in step. A second name that differs only in case replaces the first in
     * the reverse lookup.
     */
    private void addPropertySymbolicName(Id Id, String symbolicName) {
        symbolicNameById.put(Id, symbolicName);
        // lookup by symbolic name is case insensitive
        idBySymbolicName.put(symbolicName, Id);
    }
    
    private String getPropertySymbolicName(Id Id) {
        return (String) symbolicNameById.get(Id);
    }
    
    private Id getPropertyId(String symbolicName) {
        // lookup by symbolic name is case insensitive
        return (Id) idBySymbolicName.get(symbolicName);
    }
    
    private Id getIdFromConstant(String constantName, Id defaultVal, boolean logError) {
        Field fld = null;
        String IdVal = null;
        
        try {
            fld = Constants.class.getDeclaredField(constantName);
            IdVal = (String) fld.get(null);
        }
        catch (NoSuchFieldException e) {
            // IdVal will be null
        }
        catch (IllegalAccessException e) {
            // IdVal will be null
        }
        
        if (IdVal == null)
        {
            if (logError && !badConstantSet.contains(constantName))
            {
                String errStr = "***Bad Id constant name: " + constantName;
                // A missing or inaccessible field gives defaultVal. The warning is logged once per
                // constant name, and only when logError is set; a call with logError false does
                // not record the name.
                logLoadWarning(errStr);
                badConstantSet.add(constantName);
            }
            return defaultVal;
        }
        Id Id = getUniqueIdInstance(IdVal);
        return Id;
    }
    
    /**
     * classInfosAdded may be null when the caller does not need the list of touched classes.
     */
    private int loadDBClassInfo(DBResult res, ArrayList classInfosAdded) {
        int index = 0;
        ClassInfo ci;
        
        while (res.nextRow()) {
            index++;
            
            // look for a class already cached under this symbolic name
            ci = getCachedClassInfoByName(res.getString("symbolic_name"));
            // A class already cached under this symbolic name stays the ClassInfo that gets
            // updated. A differing object id is only logged, and the cached id is kept.
            if (ci != null) {
                loadClassFromDBResult(res);
                if (!res.getId("object_id").equals(ci.getClassId())) {
                    logLoadWarning("***Class " + ci.getSymbolicClassName() + " Id mismatch");
                }
                // A zeroId superclass is a placeholder and is replaced with the database value. A
                // null superclass is left as it is.
                if ((ci.superClassId != null) && ci.superClassId.equals(zeroId)) {
                    ci.superClassId = getUniqueIdInstance(res, "superclass_id");
                }
            } else {
                ci = loadClassFromDBResult(res);
                addClassInfo(ci, false);
            }
            
            // values read from the database for every class row
            ci.defaultInstanceSecurityId = res.getId("default_instance_security_id");
            ci.securityId = res.getId("security_id");
            ci.isCBREnabled = res.getBoolean("is_cbr_enabled");
            ci.defaultRetentionPeriod = res.getInteger("retention_period");
            // A null retention_units leaves any value already set on the class unchanged.
            if (!res.isNull("retention_units"))
            {
                ci.retentionUnits = res.getInt("retention_units");
            }
            ci.isLoadedFromDB = true;
            
            if (classInfosAdded != null) {
                classInfosAdded.add(ci);
            }
        }
        
        // Counts every class row, including rows merged into classes that were already cached.
        return index;
    }
}
