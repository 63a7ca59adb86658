package com.fentanix.engine.handlers;

import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.ContentConversionHandler;
import com.fentanix.api.engine.DocumentClassifier;
import com.fentanix.api.engine.DocumentLifecycleActionHandler;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.SearchFunctionHandler;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.engine.TextIndexingPreprocessor;
import com.fentanix.api.events.Action;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.HandlerCallContextImpl;
import com.fentanix.engine.queueitem.DITAClassifier;
import com.fentanix.engine.queueitem.classloader.CodeModuleClassLoader;
import com.fentanix.engine.script.ScriptEngine;
import com.fentanix.engine.script.ScriptHandler;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;

/**
 * Create a handler.
 * 
 */
public class HandlerFactory{
    // logging
    private static Logger staticLogger = Logger.getLogger(HandlerFactory.class, SubSystem.Handlers);

    // map from interface to corresponding base HandlerWrapper class
    private static HashMap<Class, Class> interfaceToWrapper;
    static{
        // Each wrapper class must implement its key interface and have a public no-argument
        // constructor, since getWrapper creates it with newInstance.
        interfaceToWrapper = new HashMap<Class, Class>();
        interfaceToWrapper.put(ChangePreprocessor.class, ChangePreprocessorWrapper.class);
        interfaceToWrapper.put(ContentConversionHandler.class, ContentConversionWrapper.class);
        interfaceToWrapper.put(DocumentClassifier.class, DocumentClassifierWrapper.class);
        interfaceToWrapper.put(DocumentLifecycleActionHandler.class, DocumentLifecycleActionWrapper.class);
        interfaceToWrapper.put(EventActionHandler.class, EventActionWrapper.class);
        interfaceToWrapper.put(SearchFunctionHandler.class, SearchFunctionWrapper.class);
        interfaceToWrapper.put(SweepActionHandler.class, SweepActionWrapper.class);
        interfaceToWrapper.put(TextIndexingPreprocessor.class, TextIndexingPreprocessorWrapper.class);
    }


    /**
     * Return an instance of an interface implementation (or script wrapper).
     * 
     * @param <T> type of requested handler
     * @param interfaceClass the desired interface
     * @param action the Engine Action (handler) to load
     * @param objStoreId the object store being processed
     * @return the handler
     */
    @SuppressWarnings("unchecked")
    public static <T> T getHandler(Class<T> interfaceClass, Action action, Id objStoreId){
        // The unchecked cast holds because the wrapper mapped to interfaceClass implements that
        // interface.
        HandlerWrapper wrapper = getWrapper(interfaceClass, action, objStoreId, ExceptionCode.EVENT_ACTION_NO_HANDLER);
        return (T)wrapper;
    }


    /**
     * Validate a handler.
     * 
     * @param <T> type of requested handler
     * @param interfaceClass the desired interface
     * @param action the Engine Action (handler) to load
     * @param objStoreId the object store being processed
     */
    public static <T> void validate(Class<T> interfaceClass, Action action, Id objStoreId){
        // Load failures here are reported as validation failures rather than as a missing handler.
        HandlerWrapper wrapper = getWrapper(interfaceClass, action, objStoreId,
            ExceptionCode.EVENT_HANDLER_VALIDATION_FAILED);
        // Loading alone does not check that the handler fits the interface; this call does.
        wrapper.validate();
    }


    /**
     * Return an instance of an interface (really a HandlerWrapper instance that
     * implements the interface). The HandlerWrapper object actually implements
     * the interface methods, by invoking the methods on the target action which
     * is a regular Java class implementing the interface.
     * 
     * @param interfaceClass the desired interface
     * @param action the Engine Action (handler) to load
     * @param objStoreId the object store being processed
     * @param ecForFailure the exception code to throw on failure
     * @return the wrapper
     */
    private static HandlerWrapper getWrapper(Class interfaceClass, Action action, Id objStoreId,
        ExceptionCode ecForFailure){
        // Guarded so the message string is only built when detail tracing is on.
        if (staticLogger.isDetailTraceEnabled()){
            staticLogger.traceDetail("Attempting to load handler for interface " + interfaceClass.getName()
                + " from Action " + action.get_Id());
        }

        // get the corresponding wrapper
        Class wrapperClass = interfaceToWrapper.get(interfaceClass);

        // A new wrapper is created on every call; nothing is shared between callers.
        try{
            // create the wrapper and initialize it
            HandlerWrapper wrapper = (HandlerWrapper)wrapperClass.newInstance();
            wrapper.initialize(interfaceClass, action, objStoreId, ecForFailure);
            return wrapper;
        }
        catch(Throwable t){
            // Exceptions that already carry an engine code, such as those from initialize, pass
            // through unchanged so their code and context are kept.
            if (t instanceof EngineRuntimeException)
                throw (EngineRuntimeException)t;
            // Anything else is logged and wrapped with the caller's failure code, naming the
            // wrapper class.
            staticLogger.error(
                "Error loading handler for interface " + interfaceClass.getName() + " from Action "
                    + action.get_Id(), t);
            throw new EngineRuntimeException(t, ecForFailure, new Object[]
            {
                wrapperClass.getName()
            });
        }
    }

    /**
     * Base class for wrappers. Each wrapper extends this class and implements
     * the corresponding interface, with every method invoking the target
     * method. Such a method calls <code>enter</code> at the beginning and
     * <code>leave</code> at the end. In between it looks like this:
     * 
     * <pre>
     * try{
     *     if(isScripted()){
     *         callScript("onEvent", new Object[]
     *         {
     *             event, subscriptionId
     *         });
     *     }
     *     else{
     *         ((EventActionHandler)handlerInterface).onEvent(event, subscriptionId);
     *     }
     * }
     * catch(Throwable t){
     *     standardCatch("onEvent", t);
     * }
     * </pre>
     * 
     */
    public static abstract class HandlerWrapper{
        /**
         * The target interface.
         */
        private Class interfaceClass;

        /**
         * The name of the class implementing the handler; used for logging.
         */
        protected String actionClassName;

        /**
         * The id of the associated Action object.
         */
        protected Id actionId;

        /**
         * The object store being processed.
         */
        protected Id objStoreId;

        /**
         * The script engine if the handler is scripted; otherwise null.
         */
        protected ScriptEngine scriptEngine;

        /**
         * The handler (target) implementing the interface.
         */
        protected Object handlerInterface;

        /**
         * Logger used in wrapper methods; could be specific to the interface,
         * defaults to the static logger.
         */
        protected Logger instanceLogger;

        /**
         * Names of the methods in the interface.
         */
        protected String[] methodNames;


        /**
         * Constructor.
         * 
         * @param instanceLogger the logger
         * @param methodNames names of the methods of the target interface
         */
        protected HandlerWrapper(Logger instanceLogger, String[] methodNames){
            // A null logger falls back to the factory's static logger.
            this.instanceLogger = instanceLogger;
            this.methodNames = methodNames;
            if (instanceLogger == null)
                this.instanceLogger = staticLogger;
        }


        /**
         * Initialize.
         * 
         * @param interfaceClass the target interface
         * @param action the Engine Action (handler) to load
         * @param objStoreId the object store being processed
         * @param ecForFailure the exception code to throw on failure
         */
        private void initialize(Class interfaceClass, Action action, Id objStoreId, ExceptionCode ecForFailure){
            // save for later
            this.interfaceClass = interfaceClass;
            // objStoreId selects the object store whose code modules the class loader reads.
            this.objStoreId = objStoreId;

            // get the configured properties
            Properties props = action.getProperties();

            // set up actionId
            this.actionId = action.get_Id();

            // get fully-qualified class name of handler
            if (props.isPropertyPresent("ProgId"))
                this.actionClassName = action.get_ProgId();
            // ProgId is required for compiled and scripted handlers alike: it is the class to load
            // or the name given to the script engine.
            if (this.actionClassName == null)
                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                    ExceptionContext.PERSIST_REQUIRED_SINGLETON_PROPERTY_NO_VALUE, new Object[]
                    {
                        "ProgId"
                    });

            // ScriptText is read only when present in the fetched properties; otherwise the
            // handler is treated as compiled.
            String scriptText = null;
            if (props.isPropertyPresent("ScriptText"))
                scriptText = action.get_ScriptText();

            // A null, empty or whitespace-only script means a compiled handler.
            if (scriptText == null || scriptText.trim().length() == 0){
                // compiled code action, set up class loader
                Id cmId = null;
                if (props.isPropertyPresent("CodeModule"))
                    cmId = action.getProperties().getIdValue("CodeModule");

                ClassLoader eaClassLoader;
                // DITAClassifier is always loaded by class name, even when the action names a code
                // module.
                if (this.actionClassName.equals(DITAClassifier.class.getName()) || cmId == null){
                    // no code module: load by class name
                    eaClassLoader =
                        CodeModuleClassLoader.factory(HandlerFactory.class.getClassLoader(), objStoreId,
                            this.actionClassName);
                }
                else{
                    // load from the action's code module
                    eaClassLoader =
                        CodeModuleClassLoader.factory(HandlerFactory.class.getClassLoader(), objStoreId, cmId);
                }

                try{
                    // get handler instance
                    @SuppressWarnings("rawtypes")
                    Class handlerClass = eaClassLoader.loadClass(this.actionClassName);
                    // Needs a public no-argument constructor; any loading or construction failure
                    // is logged and rethrown with ecForFailure.
                    this.handlerInterface = handlerClass.newInstance();
                }
                catch(Throwable t){
                    this.instanceLogger.error("Error initializing handler " + this.actionClassName, t);
                    throw new EngineRuntimeException(t, ecForFailure, new Object[]
                    {
                        this.actionClassName
                    });
                }
            }
            else {
                // script handler
                this.scriptEngine = ScriptHandler.getEngine(actionClassName, scriptText);
            }
        }


        /**
         * Check that the handler class is valid, i.e., implements the interface.
         * For scripts, look for all methods.
         */
        protected void validate(){
            // Scripts are checked for every name in methodNames; compiled handlers only for being
            // an instance of the interface.
            if (scriptEngine != null)
                scriptEngine.verify(methodNames);
            else if (interfaceClass.isInstance(handlerInterface) == false){
                throw new EngineRuntimeException(ExceptionCode.EVENT_HANDLER_VALIDATION_FAILED, new Object[]
                {
                    actionClassName
                });
            }
        }


        /**
         * Set up for method.
         * 
         * @param methodName the name of the calling method
         */
        protected void enter(String methodName){
            // Guarded so the trace message is only built when detail tracing is enabled.
            if (instanceLogger.isDetailTraceEnabled())
                instanceLogger.traceDetail("Calling method " + methodName + " of handler " + actionClassName);

            // set up the call context for the handler
            HandlerCallContextImpl.enter();
            // The context is entered before the handler is identified in it; every enter must be
            // matched by leave, which wrapper methods call in finally.
            HandlerCallContextImpl.identifyHandler(actionId, actionClassName);
        }


        /**
         * Clean up after callback method.
         */
        protected void leave(){
            // clear the call context
            HandlerCallContextImpl.leave();
        }


        /**
         * Is this handler scripted?.
         * 
         * @return true if script engine set, else false
         */
        protected boolean isScripted(){
            // scriptEngine is set only for a handler with non-blank script text; handlerInterface
            // is set only otherwise.
            return scriptEngine != null;
        }


        /**
         * Call a method on the script.
         * 
         * @param method the name of the method
         * @param params the parameter values
         * @return the return value
         */
        protected Object callScript(String method, Object[] params){
            // params may be null, as for interface methods without parameters.
            return scriptEngine.execute(method, params);
        }


        /**
         * Do error handling for the typical callback method.
         * 
         * @param methodName the name of the target method
         * @param t the exception that was caught
         */
        protected void standardCatch(String methodName, Throwable t){
            // Every exception is logged, including engine exceptions that are then rethrown as
            // they are.
            instanceLogger.error(
                "Exception in method " + methodName + " of handler " + actionClassName, t);
            if (t instanceof EngineRuntimeException)
                throw (EngineRuntimeException)t;
            // Other throwables, errors included, are wrapped with EVENT_HANDLER_THREW; this method
            // never returns normally.
            throw new EngineRuntimeException(t, ExceptionCode.EVENT_HANDLER_THREW, null);
        }
    }
}
