/*
 * A repository object that is linked to a background search through its only setter.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.core.RepositoryObject;

public interface CmAbstractSearchResult extends RepositoryObject {

    void set_BackgroundSearch(CmBackgroundSearch value);
}
