/*
 * Chooses a script engine implementation by script type name, case-insensitively, creates an
 * instance, initializes it with the script text and optionally caches it. ScriptEngineConfig holds
 * each implementation's class name and extra jars. It loads the class once, either through a
 * CodeModuleClassLoader built from jar URLs in the directory holding the BootstrapConfig jar, or
 * through Class.forName when that directory cannot be found or the feature is turned off.
 * getEngine is the single path that looks up, instantiates and caches engines; execute is
 * getEngine followed by one call.
 */
package com.fentanix.engine.script;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.classloader.CodeModuleClassLoader;
import com.fentanix.engine.util.Logger;
import com.fentanix.gcd.BootstrapConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptHandler
{
	private static final Logger logger = Logger.getLogger(ScriptHandler.class, SubSystem.Events);

	/**
	 * ScriptType identifier for JavaScript script type.
	 */
	public static final String SCRIPT_JAVASCRIPT = "JavaScript";
	
	/**
	 * ScriptType identifier for Jython script type.
	 */
	public static final String SCRIPT_JYTHON = "Jython";

	/**
	 * When true, engines are reused per script text, so the script is compiled once and not on
	 * every call.
	 */
	private static boolean cacheEngines =
		ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.script.CacheEngines", true);
	
	/**
	 * Read by ScriptEngineConfig's static block, and set to false there when no base URL can be
	 * found. It must be assigned before the static block below first builds a ScriptEngineConfig,
	 * which its textual order ensures.
	 */
	private static boolean useCMCL =
		ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.script.UseCMCL", true);
	
	/**
	 * Configuration data for a script engine implementation.
	 */
	private static class ScriptEngineConfig
	{
	    /**
	     * Fully qualified implementation class name, loaded by getInstance.
	     */
	    private final String className;
	    /**
	     * Bare jar file names, resolved against urlBase only when the code module class loader is
	     * used.
	     */
	    private final String[] specialJars;
	    /**
	     * Class names passed to CodeModuleClassLoader.getInstance along with the jar URLs; each
	     * list names that engine's own classes.
	     */
	    private final Collection<String> augmentedWhiteList;
	    /**
	     * Loaded class, cached after the first successful getInstance.
	     */
	    private Class clazz;
	    /**
	     * Directory URL ending in a slash, shared by every config; it stays null when the code
	     * module class loader is off or its location could not be found.
	     */
	    static String urlBase;
	    
	    static
	    {
	        if (useCMCL)
	        {
	            try
	            {
                    // Takes the location of the jar or directory that holds BootstrapConfig; any
                    // failure here is logged and leaves urlBase null.
                    URL url = BootstrapConfig.class.getProtectionDomain().
                        getCodeSource().getLocation();
                    if (url != null)
                    {
                        urlBase = url.toExternalForm();
                        // Strips the jar name to leave its directory, e.g.
                        // "file:/opt/lib/BootstrapConfig.jar" becomes "file:/opt/lib/". If a
                        // separator is absent, urlBase keeps the full location and CMCL stays on.
                        int off = urlBase.lastIndexOf('/');
                        if (off != -1)
                        {
                            urlBase = urlBase.substring(0, off + 1);
                            logger.info("ScriptHandler using CMCL with URL base " + urlBase);
                        }
                    }
                }
                catch (Throwable t)
                {
                    logger.error("ScriptHandler error when attempting to determine base URL", t);
                }
	            
	            // Without a base the jar URLs cannot be formed, so the class loader falls back to
	            // Class.forName.
	            if (urlBase == null)
	            {
	                useCMCL = false;
                    logger.info("ScriptHandler disabling CMCL usage");
	            }
	        }
	    }
	    
		ScriptEngineConfig(String className, String[] specialJars,
		    Collection<String> augmentedWhiteList)
		{
			this.className = className;
			this.specialJars = specialJars;
			this.augmentedWhiteList = augmentedWhiteList;
		}
		
		/**
		 * Joins the base and the name, for example "file:/opt/lib/" and "js.jar" give
		 * "file:/opt/lib/js.jar". A malformed result becomes E_UNEXPECTED_EXCEPTION, which the
		 * catch-all in getInstance wraps again.
		 */
		private static final URL jarNameToUrl(String jarName)
		{
            try
            {
                return new URL(urlBase + jarName);
            }
            catch (MalformedURLException e)
            {
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
		}

		/**
		 * Get an instance of the class associated with this
		 * script engine, using a Class cache to speed up repeat
		 * calls.
		 * @return implementation class instance.
		 * @throws EngineRuntimeException on error.
		 */
		ScriptEngine getInstance()
		{
			try
			{
			    // Only the class lookup is cached; each call still builds a new engine instance.
			    if (clazz == null)
			    {
			        if (useCMCL)
			        {
                        List<URL> specialJarUrls = null;
			            // With no extra jars, null is passed as the URL list.
			            if (specialJars != null && specialJars.length > 0)
			            {
			                specialJarUrls = new ArrayList<URL>();
			                for (String specialJar : specialJars)
			                {
			                    URL url = jarNameToUrl(specialJar);
			                    if (url != null)
			                    {
			                        specialJarUrls.add(url);
			                    }
			                }
			            }
			            ClassLoader cmcl = CodeModuleClassLoader.getInstance(specialJarUrls,
			                augmentedWhiteList, false, false, null);
			            clazz = cmcl.loadClass(className);
			        }
			        else
			        {
			            clazz = Class.forName(className);
			        }
			    }
				// Needs a public no-argument constructor. Failures here, or any other Throwable,
				// end up as E_UNEXPECTED_EXCEPTION, and only ClassNotFoundException gets
				// SCRIPT_ERROR with the class name.
				return (ScriptEngine)clazz.newInstance();
			}
			catch(ClassNotFoundException e)
			{
				throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null, 
					ExceptionContext.E_REF_CLASS_NOT_FOUND, new Object[] { className });
			}
			catch (Throwable t)
			{
			    throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
			}
		}
	}

	/**
	 * Map of script identifiers (as defined above) to
	 * script configurations.
	 */
	private static Map<String, ScriptEngineConfig> scriptIdToConfig =
		new HashMap<String, ScriptEngineConfig>();

	static
	{
	    // The JavaScript whitelist includes the nested CompiledScope class by its binary name with
	    // a dollar sign, alongside the engine class.
	    List<String> augmentedWhiteListForCMCL_JS = new ArrayList<String>(2);
	    augmentedWhiteListForCMCL_JS.add("com.fentanix.engine.script.JavaScriptEngine");
	    augmentedWhiteListForCMCL_JS.add("com.fentanix.engine.script.JavaScriptEngine$CompiledScope");

		// Keys are stored lowercased, so "JavaScript", "javascript" and "JAVASCRIPT" all find this
		// entry.
		scriptIdToConfig.put(ScriptHandler.SCRIPT_JAVASCRIPT.toLowerCase(),
		    new ScriptEngineConfig("com.fentanix.engine.script.JavaScriptEngine",
		    new String[] { "js.jar" }, augmentedWhiteListForCMCL_JS));
	    
        // Jython needs its BSF base class on the whitelist and both jython.jar and bsf.jar as
        // extra jars.
        List<String> augmentedWhiteListForCMCL_Jy = new ArrayList<String>(2);
        augmentedWhiteListForCMCL_Jy.add("com.fentanix.engine.script.JythonEngine");
        augmentedWhiteListForCMCL_Jy.add("com.fentanix.engine.script.BaseBSFScriptEngine");

		scriptIdToConfig.put(ScriptHandler.SCRIPT_JYTHON.toLowerCase(),
		    new ScriptEngineConfig("com.fentanix.engine.script.JythonEngine",
		    new String[] { "jython.jar", "bsf.jar" }, augmentedWhiteListForCMCL_Jy));
	}

	/**
	 * Keyed by script text alone: a later request with the same text returns the cached engine
	 * whatever type name it passes.
	 */
	private static ConcurrentHashMap<String, ScriptEngine> cachedEngines =
	    new ConcurrentHashMap<String, ScriptEngine>();
	
	/**
	 * Execute the method defined in the script.
	 * @param scriptOrClassName - script type.
	 * @param scriptText - script to execute.
	 * @param scriptMethod - method name.
	 * @param parameters - method parameters.
	 * @return return value from method call.
	 */
	public static Object execute(String scriptOrClassName, String scriptText,
		String scriptMethod, Object[] parameters)
	{
		ScriptEngine engine = getEngine(scriptOrClassName, scriptText);
		return engine.execute(scriptMethod, parameters);
	}

    /**
     * Lookup the script engine for the scriptOrClassName, reuse or create
     * using the scriptText.
     * @param scriptOrClassName - script type.
     * @param scriptText - script to execute.
     * @return ScriptEngine implementation instance.
     */
    public static ScriptEngine getEngine(String scriptOrClassName, String scriptText)
    {
        ScriptEngine engine = null;
        
        if (cacheEngines)
        {
            // On a hit the type name is not read at all, so a null type only fails on a miss.
            engine = cachedEngines.get(scriptText);
        }
        
        if (engine == null)
        {
            // Lowercased to match the keys stored in the static block; a null type throws
            // NullPointerException here.
            ScriptEngineConfig config = scriptIdToConfig.get(scriptOrClassName.toLowerCase());
            if (config == null)
            {
                // An unknown type is reported as SCRIPT_ERROR with the type name as a missing
                // class.
                throw new EngineRuntimeException(ExceptionCode.SCRIPT_ERROR, null,
                    ExceptionContext.E_REF_CLASS_NOT_FOUND, new Object[] { scriptOrClassName });
            }
    
            engine = config.getInstance();
            // Compiles or executes the script before the engine is cached, so an engine whose
            // script fails to load is never stored.
            engine.initialize(scriptText);
            
            if (cacheEngines)
            {
                // Two threads that miss on the same text at once each build an engine, and the
                // later put replaces the earlier one.
                cachedEngines.put(scriptText, engine);
            }
        }
        
        return engine;
    }
	
	/**
	 * Empty private constructor.
	 */
	private ScriptHandler()
	{
		super();
	}
}
