/*
 * Adds deletion, saving, an Id, an access-allowed mask and an update sequence number to
 * IndependentObject. Both save overloads take a RefreshMode, and one of them also takes a
 * PropertyFilter.
 */
package com.fentanix.api.core;

import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;

public interface IndependentlyPersistableObject extends IndependentObject {

    void delete();

    Integer getAccessAllowed();

    PendingAction[] getPendingActions();

    Integer getUpdateSequenceNumber();

    Id get_Id();

    void save(RefreshMode value);

    void save(RefreshMode refreshMode, PropertyFilter filter);

    void setUpdateSequenceNumber(Integer value);
}
