/*
 * Partition property subtype declaring no members of its own.
 */
package com.fentanix.api.admin;

public interface CmTextSearchPartitionStringProperty extends CmTextSearchPartitionProperty {
}
