package com.fentanix.engine.script;

/**
 * Implements a Jython script engine.
 *
 * Prerequisites: jython.jar, bsf.jar.
 */
public class JythonEngine extends BaseBSFScriptEngine
{
	/**
	 * Constructor
	 */
	public JythonEngine()
	{
		super();
	}

	protected String getEngineType()
	{
		// Also used as the BSF language name when registering and loading the engine.
		return ScriptHandler.SCRIPT_JYTHON;
	}

	protected String getEngineClassName()
	{
		// The BSF adapter class registered under that name. It needs jython.jar and bsf.jar.
		return "org.apache.bsf.engines.jython.JythonEngine";
	}
}
