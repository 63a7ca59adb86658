/*
 * Accessor pairs that describe one class in the metadata. They cover its identity (int id, GUID,
 * symbolic, Java alias and display names), its place in the hierarchy (superclass id, mixin and
 * root flags), behaviour flags, security, storage table and its own list of properties.
 */
package com.fentanix.engine.schema;

public interface MetaClass {
    public String getImplType();
    public void setImplType(String value);
    public Boolean getUserCreatable();
    public void setUserCreatable(Boolean value);
    public Boolean getAllowsSubclasses();
    public void setAllowsSubclasses(Boolean value);
    public Boolean getSearchable();
    public void setSearchable(Boolean value);
    public int getGroupId();
    public void setGroupId(int value);
    /**
     * Properties are held in an ArrayOfMetaProperty wrapper, whose getProperty returns the untyped
     * List of entries.
     */
    public ArrayOfMetaProperty getProperties();
    public void setProperties(ArrayOfMetaProperty value);
    public String getClassSecurity();
    public void setClassSecurity(String value);
    public Integer getClassesInGroupsId();
    public void setClassesInGroupsId(Integer value);
    public String getJavaAlias();
    public void setJavaAlias(String value);
    public Boolean getSupportsSubclassesQuery();
    public void setSupportsSubclassesQuery(Boolean value);
    public Boolean getDispatchable();
    public void setDispatchable(Boolean value);
    public String getDispatchGuid();
    public void setDispatchGuid(String value);
    public String getClassGuid();
    public void setClassGuid(String value);
    public String getDescription();
    public void setDescription(String value);
    /**
     * The superclass is referenced by a primitive int id rather than an object, so it cannot be
     * null.
     */
    public int getSuperclassId();
    public void setSuperclassId(int value);
    public String getSymbolicName();
    public void setSymbolicName(String value);
    public Boolean getNotRoot();
    public void setNotRoot(Boolean value);
    public Boolean getHidden();
    public void setHidden(Boolean value);
    public String getInRevision();
    public void setInRevision(String value);
    public String getClassDefClass();
    public void setClassDefClass(String value);
    public String getNameSpace();
    public void setNameSpace(String value);
    public Integer getResCategory();
    public void setResCategory(Integer value);
    public String getClassDefineName();
    public void setClassDefineName(String value);
    public String getName();
    public void setName(String value);
    public Integer getObjectType();
    public void setObjectType(Integer value);
    /**
     * isIsMixin and setIsMixin use a primitive boolean, so unlike the boxed Boolean flags this
     * field has no unset state.
     */
    public boolean isIsMixin();
    public void setIsMixin(boolean value);
    public Boolean getAllowsUserProps();
    public void setAllowsUserProps(Boolean value);
    public Boolean getWsiAddressable();
    public void setWsiAddressable(Boolean value);
    public Boolean getApiOnly();
    public void setApiOnly(Boolean value);
    public Boolean getSupportsDescendants();
    public void setSupportsDescendants(Boolean value);
    public int getId();
    public void setId(int value);
    public Boolean getPersistent();
    public void setPersistent(Boolean value);
    public Boolean getAbstract();
    public void setAbstract(Boolean value);
    /**
     * The table id is a boxed Integer and may be null, while getId, getGroupId and getSuperclassId
     * are primitive ints.
     */
    public Integer getTableId();
    public void setTableId(Integer value);
}
