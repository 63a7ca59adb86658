/*
 * A serializable row whose only member returns its Properties.
 */
package com.fentanix.api.query;

import com.fentanix.api.property.Properties;

import java.io.Serializable;

public interface RepositoryRow extends Serializable {

    Properties getProperties();
}
