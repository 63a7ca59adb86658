/*
 * Contract for a sweep handler: it names the properties to load for candidate objects and turns
 * each batch of candidates into per-object results.
 */
package com.fentanix.engine.sweep.handler;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;

public abstract interface SweepHandler {

	public abstract SweepHandlerResult[] processObjects(EngineObject policy,
			IndependentlyPersistableObject[] candidateObjects);

	public abstract String[] getQueryPropertyNames(EngineObject policy);
}
