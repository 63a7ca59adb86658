/*
 * A repository object that is not a CmSweep itself. It holds a filter expression, a target class,
 * a flag for whether subclasses are included, a sweep mode, effective dates and an enabled flag.
 * It also keeps a completed-iteration count, the number of iterations whose results are kept, and
 * its set of sweep subscriptions.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.CmSweepRelationshipSet;
import com.fentanix.api.constants.SweepMode;
import com.fentanix.api.core.RepositoryObject;

import java.util.Date;

public interface CmSweepPolicy extends RepositoryObject {

    Integer get_CompletedIterations();

    String get_DisplayName();

    Date get_EffectiveEndDate();

    Date get_EffectiveStartDate();

    String get_FilterExpression();

    Boolean get_IncludeSubclassesRequested();

    Boolean get_IsEnabled();

    SweepMode get_SweepMode();

    Integer get_SweepResultIterationKeepCount();

    CmSweepRelationshipSet get_SweepSubscriptions();

    ClassDefinition get_SweepTarget();
}
