/*
 * Dependent object describing a weekly slot through a weekday, a start offset in minutes and a
 * duration.
 */
package com.fentanix.api.admin;

import com.fentanix.api.constants.Weekday;
import com.fentanix.api.core.DependentObject;

public interface CmTimeslot extends DependentObject {

    Integer get_Duration();

    Integer get_StartMinutesPastMidnight();

    Weekday get_Weekday();
}
