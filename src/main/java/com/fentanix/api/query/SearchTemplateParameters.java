/*
 * The read-only root of a search template's parameters. It gathers the lists of folders,
 * subclasses, select properties and where properties, plus the content part. It also holds limits
 * on records, count and time, the version selection and an augmented select list.
 */
package com.fentanix.api.query;

import com.fentanix.api.constants.VersionSelection;

import java.util.List;

public interface SearchTemplateParameters {

    List<String> getAugmentedSelectList();

    SearchTemplateContent getContent();

    Integer getCountLimit();

    List<SearchTemplateFolder> getFolders();

    Integer getMaximumRecords();

    List<SearchTemplateSelectProperty> getSelectProperties();

    List<SearchTemplateSubclass> getSubclasses();

    Integer getTimeLimit();

    VersionSelection getVersionSelection();

    List<SearchTemplateWhereProperty> getWhereProperties();
}
