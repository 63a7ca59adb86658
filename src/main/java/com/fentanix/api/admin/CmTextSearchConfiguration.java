/*
 * Independently persistable configuration type with no members of its own.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface CmTextSearchConfiguration extends IndependentlyPersistableObject {
}
