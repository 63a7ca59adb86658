/*
 * Independently persistable storage device carrying a display name and site.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface CmStorageDevice extends IndependentlyPersistableObject {

    String get_DisplayName();

    Site get_Site();
}
