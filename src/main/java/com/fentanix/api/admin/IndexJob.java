/*
 * Repository object describing an index job: its items, status, request flags, counters and
 * timestamps. Only the description and item list are writable.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.IndexJobItemList;
import com.fentanix.api.constants.IndexJobStatus;
import com.fentanix.api.core.RepositoryObject;

import java.util.Date;

public interface IndexJob extends RepositoryObject {

    Date get_DateCreated();

    String get_DescriptiveText();

    IndexJobItemList get_IndexItems();

    Boolean get_IsMigrationJob();

    /**
     * Abort and pause requests are read-only here; no setters exist.
     */
    Boolean get_JobAbortRequested();

    Boolean get_JobPauseRequested();

    IndexJobStatus get_JobStatus();

    Integer get_MaxRequestQueueSize();

    Integer get_SubmittedCount();

    Date get_TimeLastProcessed();

    void set_DescriptiveText(String value);

    /**
     * Replaces the whole item list rather than adding single items.
     */
    void set_IndexItems(IndexJobItemList value);
}
