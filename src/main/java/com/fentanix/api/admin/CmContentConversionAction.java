/*
 * Action subtype declaring no members beyond those it inherits.
 */
package com.fentanix.api.admin;

import com.fentanix.api.events.Action;

public interface CmContentConversionAction extends Action {
}
