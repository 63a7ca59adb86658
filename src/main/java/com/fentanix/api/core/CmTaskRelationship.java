/*
 * Repository link from one CmTask, the predecessor, to another, the successor; both ends can be
 * set.
 */
package com.fentanix.api.core;

public interface CmTaskRelationship extends RepositoryObject {

    Boolean get_CmDefinesAlternatePredecessor();

    CmTask get_PredecessorTask();

    CmTask get_SuccessorTask();

    void set_PredecessorTask(CmTask value);

    void set_SuccessorTask(CmTask value);
}
