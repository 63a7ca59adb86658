/*
 * Holds the content search settings of a search template as plain fields, each set through its
 * setter and read back unchanged. Nothing here checks ranges or links one field to another. Every
 * field is a wrapper or object type, so each starts null until set. A caller that unboxes an unset
 * Integer or Boolean gets a NullPointerException.
 */
package com.fentanix.apiimpl.query;

import com.fentanix.api.constants.ContentQueryOptimization;
import com.fentanix.api.query.SearchTemplateContent;
import com.fentanix.api.query.SearchTemplateContentItem;

import java.io.Serializable;
import java.util.List;

/**
 * The content search values of a search template.
 */
public class SearchTemplateContentImpl implements SearchTemplateContent, Serializable
{
    /**
     * The id is fixed so serialized forms stay readable when fields are added; a field missing
     * from an older stream reads back as null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The list is kept as the very object passed in, not a copy, so later changes made through
     * either reference show in the other.
     */
    private List<SearchTemplateContentItem> contentItems;
    private Integer contentQueryDynamicThreshold;
    private Integer contentQueryMaximumRecords;
    private ContentQueryOptimization contentQueryOptimization;
    private Boolean rank;
    private Boolean summary;

    public List<SearchTemplateContentItem> getContentItems()
    {
        return contentItems;
    }

    public void setContentItems(List<SearchTemplateContentItem> contentItems)
    {
        this.contentItems = contentItems;
    }

    public Integer getContentQueryDynamicThreshold()
    {
        return contentQueryDynamicThreshold;
    }

    public void setContentQueryDynamicThreshold(Integer contentQueryDynamicThreshold)
    {
        this.contentQueryDynamicThreshold = contentQueryDynamicThreshold;
    }

    public Integer getContentQueryMaximumRecords()
    {
        return contentQueryMaximumRecords;
    }

    public void setContentQueryMaximumRecords(Integer contentQueryMaximumRecords)
    {
        this.contentQueryMaximumRecords = contentQueryMaximumRecords;
    }

    public ContentQueryOptimization getContentQueryOptimization()
    {
        return contentQueryOptimization;
    }

    public void setContentQueryOptimization(ContentQueryOptimization contentQueryOptimization)
    {
        this.contentQueryOptimization = contentQueryOptimization;
    }

    public Boolean getRank()
    {
        return rank;
    }

    public void setRank(Boolean rank)
    {
        this.rank = rank;
    }

    public Boolean getSummary()
    {
        return summary;
    }

    public void setSummary(Boolean summary)
    {
        this.summary = summary;
    }
}
