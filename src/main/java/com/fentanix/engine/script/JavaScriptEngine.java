/*
 * Runs JavaScript functions with Rhino from a pool of independently compiled copies of one script.
 * initialize stores the text and compiles the first copy. execute and verify each enter a Context,
 * borrow a copy (compiling a fresh one when the pool is empty), use it, then hand it back and
 * exit. Each copy has its own top-level scope, so global variables set by one call are seen only
 * by later calls that borrow the same copy.
 */
package com.fentanix.engine.script;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Implements a script engine for JavaScript (Rhino).
 */
public class JavaScriptEngine
	implements ScriptEngine
{
	private static final BaseLogger logger = BaseLogger.getBaseLogger(JavaScriptEngine.class, SubSystem.Events);
	
	/**
	 * Upper bound on idle compiled copies kept for reuse, 4 by default; more copies can exist at
	 * once while many threads run, and the extras are dropped on release.
	 */
	private static final int maxPoolSize =
		ConfigValueLookup.getValueAsInt("com.fentanix.engine.script.JavaScriptPoolSize", 4);
	
	/**
	 * Passed to Context.setOptimizationLevel for every compiled copy; defaults to 9.
	 */
	private static final int optimizationLevel =
		ConfigValueLookup.getValueAsInt("com.fentanix.engine.script.JavaScriptOptimizationLevel", 9);
	
	/**
	 * Reports the Rhino version and where its classes were loaded from, and enters a Context only
	 * when detail tracing is on.
	 */
	private static void logScriptEngineInfo()
	{
		if (logger.isDetailTraceEnabled())
		{
			Context context = Context.enter();
			try
			{					
				logger.traceDetail(
					"JavaScript engine version " + context.getImplementationVersion() +
					", from " + context.getClass().getProtectionDomain().getCodeSource().getLocation());
				
				logger.traceDetail("JavaScript engine classloader " + context.getClass().getClassLoader());
			}
			finally
			{
				Context.exit();
			}
		}
	}
	
	static
	{
		logScriptEngineInfo();
	}
	
	/**
	 * Script text.
	 */
	private String scriptText;

	/**
	 * A thread safe store for precompiled and function-resolved
	 * scopes.
	 */
	private ConcurrentLinkedQueue<CompiledScope> compiledScopes =
		new ConcurrentLinkedQueue<CompiledScope>();

	/**
	 * Constructor.
	 */
	public JavaScriptEngine()
	{
		super();
	}

	/**
	 * Initialize the script engine and provide the script text.
	 * Store the text and compile one scope into the pool.
	 * @param script - script text.
	 */
	public void initialize(String script)
	{
		// Kept so that getScope can compile further copies later, when the pool runs empty under
		// concurrent use.
		this.scriptText = script;
		
		// create one compiled scope up front
        Context context = Context.enter();
        try
        {
            // Compiling here makes script syntax errors surface from initialize as SCRIPT_ERROR,
            // not on the first call.
            CompiledScope compiledScope = new CompiledScope(context, scriptText);
            compiledScopes.add(compiledScope);
        }
        finally
        {
            Context.exit();
        }
	}

	/**
	 * Execute the method defined in the script.  If necessary, compile or intialize
	 * the script.
	 * @param scriptMethod - method name.
	 * @param parameters - method parameters.
	 * @return return value from method call.
	 */
	public Object execute(String scriptMethod, Object[] parameters)
	{
		Context context = Context.enter();
		CompiledScope scope = null;
		try
		{
		    scope = getScope(context);
		    return scope.execute(context, scriptMethod, parameters);
		}
		finally
		{
	        // If getScope threw while compiling, scope is still null and releaseScope skips it.
	        // Otherwise the copy goes back even when the script function threw.
	        releaseScope(scope);
			Context.exit();
		}
	}

	/**
	 * Verify that the requested methods are defined in the script.
	 * If not, throw an exception.  Precompile script text and store
	 * the result.  Also store a map of method names for quick lookup.
	 * @param scriptMethods - array of method names.
	 */
	public void verify(String[] scriptMethods)
	{
		Context context = Context.enter();
		CompiledScope scope = null;
		try
		{
	        // Checks one borrowed copy; the others resolve and cache their functions on first
	        // execute.
	        scope = getScope(context);
	        scope.verify(context, scriptMethods);
		}
		finally 
		{
		    releaseScope(scope);
			Context.exit();
		}
	}
	
	private CompiledScope getScope(Context context)
	{
	    // Non-blocking take from the pool; a null result means every pooled copy is in use, or
	    // none was ever added.
	    CompiledScope scope = compiledScopes.poll();
	    if (scope == null)
	    {
	        scope = new CompiledScope(context, scriptText);
	    }
	    return scope;
	}
	
	private void releaseScope(CompiledScope scope)
	{
	    // With the default size of 4, a fifth copy released while four are idle is discarded and
	    // left to the garbage collector.
	    if (scope != null && compiledScopes.size() < maxPoolSize)
	    {
	        compiledScopes.add(scope);
	    }
	}
	
	/**
	 * One compiled script with its own top-level scope plus a per-copy cache from function name to
	 * resolved Function. A copy is held by one thread between getScope and releaseScope.
	 */
	private static class CompiledScope
	{
	    private Scriptable scope;
	    private ConcurrentHashMap<String, Function> functions =
	        new ConcurrentHashMap<String, Function>();
	    
	    CompiledScope(Context context, String scriptText)
	    {
	        try
	        {
                // These settings apply to the Context of the calling thread and take effect for
                // the evaluation that follows.
                context.setGeneratingDebug(true);
                context.setOptimizationLevel(optimizationLevel);
                context.setGeneratingSource(false);
                // ImporterTopLevel gives the script its global objects, plus importPackage and
                // importClass for reaching Java classes.
                scope = new ImporterTopLevel(context);
                // Runs the whole script once, so top-level function definitions become properties
                // of scope that execute and verify look up by name. Both Rhino failure types
                // become SCRIPT_ERROR.
                context.evaluateString(scope, scriptText, "", 1, null);
	        }
	        catch(JavaScriptException e)
	        {
	            throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
	        }
	        catch(EvaluatorException ee)
	        {
	            throw new EngineRuntimeException(ee, ExceptionCode.SCRIPT_ERROR, null);
	        }
	    }
	    
        Object execute(Context context, String scriptMethod, Object[] parameters)
        {
            try
            {
                Function func = functions.get(scriptMethod);
                if (func == null)
                {
                    // Any value that is not a Function, including an undefined name or a plain
                    // variable, is rejected with SCRIPT_NO_SUCH_METHOD naming the method.
                    Object funObj = scope.get(scriptMethod, scope);
                    if ( !(funObj instanceof Function) )
                    {
                        throw new EngineRuntimeException(
                            ExceptionCode.SCRIPT_NO_SUCH_METHOD, new Object[] { scriptMethod });
                    }
                    
                    func = (Function)funObj;
                    functions.put(scriptMethod, func);
                }
                
                // The scope serves both as the lookup scope and as this for the call.
                Object retObj = ScriptRuntime.call(context, func, scope, parameters, scope);
                
                // Java objects returned by the script come back wrapped, so they are unwrapped to
                // give callers the plain Java object; other values are returned as Rhino produced
                // them.
                if (retObj != null &&
                    retObj instanceof NativeJavaObject)
                {
                    NativeJavaObject njo = (NativeJavaObject)retObj;
                    retObj = njo.unwrap();
                }
                
                return retObj;
            }
            catch(JavaScriptException e)
            {
                throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
            }
            catch(EvaluatorException ee)
            {
                throw new EngineRuntimeException(ee, ExceptionCode.SCRIPT_ERROR, null);
            }
        }
        
        void verify(Context context, String[] scriptMethods)
        {
            // Stops at the first name that is not a function; names checked before it stay cached.
            for (int i = 0; i < scriptMethods.length; i++)
            {
                Object funObj = scope.get(scriptMethods[i], scope);
                if ( !(funObj instanceof Function) )
                {
                    throw new EngineRuntimeException(
                        ExceptionCode.SCRIPT_NO_SUCH_METHOD, new Object[] { scriptMethods[i] });
                }
                
                functions.put(scriptMethods[i], (Function)funObj);
            }
        }
	}
}
