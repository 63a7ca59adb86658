/*
 * A read-only view of a search template's content part. It gives the content items and their query
 * settings: a dynamic threshold, maximum records, optimization, and the rank and summary flags.
 */
package com.fentanix.api.query;

import com.fentanix.api.constants.ContentQueryOptimization;

import java.util.List;

public interface SearchTemplateContent {

    List<SearchTemplateContentItem> getContentItems();

    Integer getContentQueryDynamicThreshold();

    Integer getContentQueryMaximumRecords();

    ContentQueryOptimization getContentQueryOptimization();

    Boolean getRank();

    Boolean getSummary();
}
