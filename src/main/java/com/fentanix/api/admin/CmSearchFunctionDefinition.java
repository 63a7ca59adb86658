/*
 * Action subtype exposing one Boolean that reports whether it is enabled.
 */
package com.fentanix.api.admin;

import com.fentanix.api.events.Action;

public interface CmSearchFunctionDefinition extends Action {

    Boolean get_IsEnabled();
}
