/*
 * Accessor pairs that describe how one property appears on a class. They cover visibility, default
 * and constraint values, access and settability codes, requiredness, ordering and list flags, and
 * the column that holds it, and each entry carries an int property template id.
 */
package com.fentanix.engine.schema;

public interface MetaProperty {
    public Boolean getIsHidden();
    public void setIsHidden(Boolean value);
    public String getDefaultValue();
    public void setDefaultValue(String value);
    public Boolean getCheetahDefined();
    public void setCheetahDefined(Boolean value);
    /**
     * Deletion action, security propagation, modification access, settability and required access
     * are boxed Integer codes whose values are not defined here, and each may be null.
     */
    public Integer getDeletionAction();
    public void setDeletionAction(Integer value);
    public String getConstraintValue();
    public void setConstraintValue(String value);
    public Boolean getAllowsDefaultChange();
    public void setAllowsDefaultChange(Boolean value);
    public Boolean getNameProperty();
    public void setNameProperty(Boolean value);
    public Boolean getIsSelectable();
    public void setIsSelectable(Boolean value);
    /**
     * The column id is a String, like ColumnDef's getId.
     */
    public String getColumnId();
    public void setColumnId(String value);
    public Integer getSecurityPropagation();
    public void setSecurityPropagation(Integer value);
    public Boolean getIsValueRequired();
    public void setIsValueRequired(Boolean value);
    public Boolean getIsSupported();
    public void setIsSupported(Boolean value);
    public Integer getModificationAccess();
    public void setModificationAccess(Integer value);
    public Boolean getRequiresUniqueElements();
    public void setRequiresUniqueElements(Boolean value);
    public Boolean getIsReadOnly();
    public void setIsReadOnly(Boolean value);
    public String getInRevision();
    public void setInRevision(String value);
    public Boolean getPersistentProperty();
    public void setPersistentProperty(Boolean value);
    public Boolean getCopyToReservation();
    public void setCopyToReservation(Boolean value);
    public Integer getCbrPropagationType();
    public void setCbrPropagationType(Integer value);
    public Integer getSettability();
    public void setSettability(Integer value);
    public Boolean getDynamicSystemProp();
    public void setDynamicSystemProp(Boolean value);
    public Integer getRequiredAccess();
    public void setRequiredAccess(Integer value);
    /**
     * The template id is the only primitive field here; every other accessor uses a boxed type or
     * a String that may be null.
     */
    public int getPropertyTemplateId();
    public void setPropertyTemplateId(int value);
    public Boolean getIsOrderable();
    public void setIsOrderable(Boolean value);
    public Boolean getListIsSet();
    public void setListIsSet(Boolean value);
    public Boolean getApiOnly();
    public void setApiOnly(Boolean value);
    public Boolean getAllowsForeignObject();
    public void setAllowsForeignObject(Boolean value);
}
