/*
 * Serializable object with a class name and description, its connection, and Properties that
 * Factory writes through putValue.
 */
package com.fentanix.api.core;

import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Properties;

import java.io.Serializable;

public interface EngineObject extends Serializable {

    String getClassName();

    Connection getConnection();

    Properties getProperties();

    ClassDescription get_ClassDescription();
}
