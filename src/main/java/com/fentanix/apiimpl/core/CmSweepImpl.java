package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.CmTimeslotList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.sweep.CmSweep;

/**
 * Implementation of {@link CmSweep}: its properties are read and written through the object's
 * property collection.
 */
public class CmSweepImpl extends RepositoryObjectImpl implements CmSweep {

    // ---- property accessors ----

    public String get_Owner() {
        return getProperties().getStringValue(PropertyNames.Owner);
    }

    public ClassDefinition get_SweepTarget() {
        return (ClassDefinition) getProperties().getEngineObjectValue(PropertyNames.SweepTarget);
    }

    public CmTimeslotList get_SweepTimeslots() {
        return (CmTimeslotList) getProperties().getDependentObjectListValue(PropertyNames.SweepTimeslots);
    }
}
