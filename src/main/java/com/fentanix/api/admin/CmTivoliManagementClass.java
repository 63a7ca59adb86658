/*
 * Dependent-object type declaring no members of its own.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.DependentObject;

public interface CmTivoliManagementClass extends DependentObject {
}
