/*
 * Action subtype for change preprocessors that adds nothing to Action's members.
 */
package com.fentanix.api.events;

public interface CmChangePreprocessorAction extends Action {
}
