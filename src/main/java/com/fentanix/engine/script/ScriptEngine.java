package com.fentanix.engine.script;

/**
 * Defines the methods for a script engine implementation.
 */
public interface ScriptEngine
{
	/**
	 * Initialize the script engine and provide the script text.
	 * @param script - script text.
	 */
	public void initialize(String script);

	/**
	 * Execute the method defined in the script.
	 * @param scriptMethod - method name.
	 * @param parameters - method parameters.
	 * @return return value from method call.
	 */
	Object execute(String scriptMethod, Object[] parameters);

	/**
	 * Verify that the requested methods are defined in the script.
	 * If not, throw an exception.  Precompile script text and store
	 * the result.  Also store a map of method names for quick lookup.
	 * @param scriptMethods - array of method names.
	 */
	public void verify(String[] scriptMethods);
}
