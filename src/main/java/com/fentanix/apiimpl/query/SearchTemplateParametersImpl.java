/*
 * Collects the overriding values of a search template as nullable fields: scalar limits, the
 * version selection, the content settings, and lists of folders, select properties, subclasses and
 * where properties. Setters store each value as given and getters return it unchanged. Nothing
 * here checks ranges, merges lists or compares item ids, so the values reach whatever reads them
 * exactly as set. Serialization writes the whole object graph, so every list and element must have
 * a Serializable runtime class, as the Impl classes of this package do.
 */
package com.fentanix.apiimpl.query;

import com.fentanix.api.constants.VersionSelection;
import com.fentanix.api.query.SearchTemplateContent;
import com.fentanix.api.query.SearchTemplateFolder;
import com.fentanix.api.query.SearchTemplateParameters;
import com.fentanix.api.query.SearchTemplateSelectProperty;
import com.fentanix.api.query.SearchTemplateSubclass;
import com.fentanix.api.query.SearchTemplateWhereProperty;

import java.io.Serializable;
import java.util.List;

/**
 * The values of a search template that override those the stored search holds; a value left
 * null keeps the stored one.
 */
public class SearchTemplateParametersImpl implements SearchTemplateParameters, Serializable
{
    /**
     * The id is fixed so that adding a field keeps older serialized forms readable, with the new
     * field null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These are plain strings rather than property objects. Like every list here, it is kept by
     * reference, so later changes by the caller show through.
     */
    private List<String> augmentedSelectList;
    private SearchTemplateContent content;
    /**
     * The Integer wrappers let null mean unset, which is distinct from any number, including 0.
     */
    private Integer countLimit;
    /**
     * Each SearchTemplateFolder in this list carries its own item id, and the list keeps the order
     * it was given in.
     */
    private List<SearchTemplateFolder> folders;
    private Integer maximumRecords;
    private List<SearchTemplateSelectProperty> selectProperties;
    private List<SearchTemplateSubclass> subclasses;
    private Integer timeLimit;
    private VersionSelection versionSelection;
    private List<SearchTemplateWhereProperty> whereProperties;

    public List<String> getAugmentedSelectList()
    {
        return augmentedSelectList;
    }

    public void setAugmentedSelectList(List<String> augmentedSelectList)
    {
        this.augmentedSelectList = augmentedSelectList;
    }

    public SearchTemplateContent getContent()
    {
        return content;
    }

    public void setContent(SearchTemplateContent content)
    {
        this.content = content;
    }

    public Integer getCountLimit()
    {
        return countLimit;
    }

    public void setCountLimit(Integer countLimit)
    {
        this.countLimit = countLimit;
    }

    public List<SearchTemplateFolder> getFolders()
    {
        return folders;
    }

    public void setFolders(List<SearchTemplateFolder> folders)
    {
        this.folders = folders;
    }

    public Integer getMaximumRecords()
    {
        return maximumRecords;
    }

    public void setMaximumRecords(Integer maximumRecords)
    {
        this.maximumRecords = maximumRecords;
    }

    public List<SearchTemplateSelectProperty> getSelectProperties()
    {
        return selectProperties;
    }

    public void setSelectProperties(List<SearchTemplateSelectProperty> selectProperties)
    {
        this.selectProperties = selectProperties;
    }

    public List<SearchTemplateSubclass> getSubclasses()
    {
        return subclasses;
    }

    public void setSubclasses(List<SearchTemplateSubclass> subclasses)
    {
        this.subclasses = subclasses;
    }

    public Integer getTimeLimit()
    {
        return timeLimit;
    }

    public void setTimeLimit(Integer timeLimit)
    {
        this.timeLimit = timeLimit;
    }

    public VersionSelection getVersionSelection()
    {
        return versionSelection;
    }

    public void setVersionSelection(VersionSelection versionSelection)
    {
        this.versionSelection = versionSelection;
    }

    public List<SearchTemplateWhereProperty> getWhereProperties()
    {
        return whereProperties;
    }

    public void setWhereProperties(List<SearchTemplateWhereProperty> whereProperties)
    {
        this.whereProperties = whereProperties;
    }
}
