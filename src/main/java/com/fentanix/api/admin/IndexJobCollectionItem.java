/*
 * Index job item subtype naming an index area; its indexation id is writable.
 */
package com.fentanix.api.admin;

import com.fentanix.api.util.Id;

public interface IndexJobCollectionItem extends IndexJobItem {

    IndexArea get_IndexArea();

    Id get_IndexationId();

    void set_IndexationId(Id value);
}
