/*
 * Runs script text through a Bean Scripting Framework engine. initialize registers the subclass's
 * engine type and class name, loads one engine and executes the whole script once. execute then
 * calls named functions on that same engine. Subclasses supply only the two names, and execute
 * needs initialize to have run first, since the engine field stays null until then.
 */
package com.fentanix.engine.script;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import org.apache.bsf.BSFEngine;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

/**
 * Base class for Bean Scripting Framework-based script engines.
 */
public abstract class BaseBSFScriptEngine
	implements ScriptEngine
{
	/**
	 * Set by initialize and shared by every caller of execute on this instance.
	 */
	private BSFEngine engine;

	public BaseBSFScriptEngine()
	{
		super();
	}

	public void initialize(String scriptText)
	{
		try
		{
			BSFManager.registerScriptingEngine(getEngineType(), getEngineClassName(), null);

			BSFManager manager = new BSFManager();
			engine = manager.loadScriptingEngine(getEngineType());
			engine.exec("", 1, 1, scriptText);
		}
		catch (BSFException e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
		}
	}

	public Object execute(String scriptMethod, Object[] parameters)
	{
		Object retObj = null;

		try
		{
			synchronized (this)
			{
				// All threads share one BSF engine, so calls are serialized on this instance.
				retObj = engine.call(null, scriptMethod, parameters);
			}
		}
		catch (BSFException e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
		}

		return retObj;
	}

	/**
	 * Nothing is checked here, so a missing function only surfaces as a BSFException when execute
	 * is called.
	 */
	public void verify(String[] scriptMethods)
	{
		//  NOP; methods are not checked for BSF engines.
		return;
	}

	protected abstract String getEngineType();
	protected abstract String getEngineClassName();
}
