/*
 * Index job item subtype with a flag asking to include subclasses.
 */
package com.fentanix.api.admin;

public interface IndexJobClassItem extends IndexJobItem {

    Boolean get_IncludeSubclassesRequested();
}
