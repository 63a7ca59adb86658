/*
 * Index job item subtype exposing the indexation id it targets.
 */
package com.fentanix.api.admin;

import com.fentanix.api.util.Id;

public interface CmIndexJobResyncItem extends IndexJobItem {

    Id get_IndexationId();
}
