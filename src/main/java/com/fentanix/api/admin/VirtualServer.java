/*
 * Persistable object whose one added getter returns a Site.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface VirtualServer extends IndependentlyPersistableObject {

    Site get_Site();
}
