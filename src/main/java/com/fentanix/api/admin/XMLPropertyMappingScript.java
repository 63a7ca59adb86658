/*
 * Document subtype that declares no members of its own.
 */
package com.fentanix.api.admin;

import com.fentanix.api.core.Document;

public interface XMLPropertyMappingScript extends Document {
}
