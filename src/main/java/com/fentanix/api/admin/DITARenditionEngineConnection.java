/*
 * Independently persistable connection holding the DITA home, JVM arguments and working directory
 * strings.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface DITARenditionEngineConnection extends IndependentlyPersistableObject {

    String get_DITAHome();

    String get_DITAJVMArguments();

    String get_DITAWorkingDirectory();
}
