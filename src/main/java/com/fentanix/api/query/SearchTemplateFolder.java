/*
 * A read-only view of one template folder, giving its Folder, item id, and subfolder and exclusion
 * flags.
 */
package com.fentanix.api.query;

import com.fentanix.api.core.Folder;

public interface SearchTemplateFolder {

    Boolean getExcludeFromQuery();

    Folder getFolder();

    String getItemId();

    Boolean getSearchSubFolders();
}
