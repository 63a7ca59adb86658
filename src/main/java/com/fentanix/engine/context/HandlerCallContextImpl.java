/*
 * Keeps one handler call context per thread. enter creates it in thread-local storage or raises a
 * nesting counter, and leave lowers the counter and destroys the context once it drops below zero,
 * so every enter must be paired with a leave. identifyHandler records a handler identity at the
 * current nesting level. That identity names the lazily built logger and the temporary-directory
 * suffix, and it is cleared when leaving that level. The instance methods read user and
 * transaction data from CallState, check another user's access by retrieving an object under that
 * user, and resolve temporary directories.
 */
package com.fentanix.engine.context;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.engine.ContentConversionServices;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.engine.HandlerCallContextTLS;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.conversion.ContentConversionServicesImpl;
import com.fentanix.engine.init.StartupUtility;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.retrieve.RetrieverClassBase;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.tasks.BackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.security.PrivilegedExceptionAction;

public class HandlerCallContextImpl extends HandlerCallContext
{
	/**
	 * Zero for the first enter on a thread; enter, enter gives 1, then leave, leave gives -1,
	 * which destroys the context.
	 */
	private int nestingLevel = 0;
	private BackgroundTask currentBackgroundTask = null;
	private Logger logger = null;
	private String tempFilesDirectory = null;
	private String handlerClassName = null;
	private Id handlerId = null;
	/**
	 * -1 means no handler identity is recorded; otherwise it holds the nesting level at which the
	 * identity was set.
	 */
	private int identityNestingLevel = -1;
    /**
     * Set at most once through setTemporaryFilesDirectory, and only before a directory has been
     * resolved.
     */
    private String tempFilesOverride = null;

	static public void enter()
	{
		HandlerCallContext hcc = HandlerCallContextTLS.getInstance();
		if (hcc == null)
		{
			HandlerCallContextTLS.create(new HandlerCallContextImpl());
		}
		else
		{
			// nested entry on a thread that already has a context
			((HandlerCallContextImpl)hcc).nestingLevel++;
		}
	}
	
	static public void leave()
	{
		// Relies on an earlier enter on this thread, since the context is taken without a null
		// check.
		HandlerCallContextImpl hcc = (HandlerCallContextImpl)HandlerCallContextTLS.getInstance();
		hcc._leave();
	}

	private void _leave()
	{
		// Checked before the decrement so it compares against the level at which identifyHandler
		// ran.
		if (nestingLevel==identityNestingLevel)
		{
			handlerClassName = null;
			handlerId = null;
			logger = null;
			identityNestingLevel = -1;
		}
		if (--nestingLevel < 0)
		{
			HandlerCallContextTLS.destroy();
		}
	}
	
	private Logger getLogger()
	{
		// Built on first use and rebuilt after the identity changes; the name is the handler class
		// name, else the handler id, else a default.
		if (logger==null)
		{
			String loggerClassName = handlerClassName;
			if (loggerClassName==null)
			{
				if (handlerId==null)
				{
					loggerClassName = "DefaultHandlerLogger";
				}
				else
				{
					loggerClassName = handlerId.toString();
				}
			}
			logger = Logger.getLogger(loggerClassName,SubSystem.Handlers);
		}
		return logger;
	}

	public final static void identifyHandler(Id handlerId, String handlerClassName)
	{
		HandlerCallContextImpl hcc = (HandlerCallContextImpl)HandlerCallContextTLS.getInstance();
		if (hcc!=null)
		{
			hcc._identifyHandler(handlerId,handlerClassName);
		}
	}

	private void _identifyHandler(Id handlerId,String handlerClassName)
	{
		// An identity is accepted only when none is recorded or the caller is at the same or an
		// outer level; with identity set at level 0, a nested call at level 1 cannot replace it.
		if (identityNestingLevel==-1 || nestingLevel <= identityNestingLevel)
		{
			this.handlerId = handlerId;
			this.handlerClassName = handlerClassName;
			identityNestingLevel = nestingLevel;
			// Dropping the cached logger makes the next log call pick up the new name.
			logger = null;
		}
	}

	public static void setTemporaryFilesDirectory(String tempDirPath)
	{
		HandlerCallContextImpl hcc = (HandlerCallContextImpl)HandlerCallContextTLS.getInstance();
		if (hcc!=null)
		{
			hcc._setTemporaryFilesDirectory(tempDirPath);
		}
	}

	private void _setTemporaryFilesDirectory(String tempDirPath)
	{
		if ((tempFilesDirectory == null) && (tempFilesOverride == null))
		{
			tempFilesOverride = tempDirPath;
		}
	}

    public void logError (Object obj)
    {
    	getLogger().error(obj);
    }

    public void logWarning (Object obj)
    {
    	getLogger().warn(obj);
    }

	
    public void traceDetail (Object obj)
    {
    	getLogger().traceDetail(obj);
    }

    public void traceModerate (Object obj)
    {
    	getLogger().traceModerate(obj);
    }

    public void traceSummary (Object obj)
    {
    	getLogger().traceSummary(obj);
    }

    public boolean isDetailTraceEnabled()
    {
    	return getLogger().isDetailTraceEnabled();
    }

    public boolean isModerateTraceEnabled()
    {
        return getLogger().isModerateTraceEnabled();
    }

    public boolean isSummaryTraceEnabled()
    {
    	return getLogger().isSummaryTraceEnabled();
    }

    public Object getTransactionKey()
	{
		return CallState.getCallContext().getTransactionKey();
	}

    public String getCurrentUserId()
    {
		String userId = null;
		// Returns null when there is no call context, no security context or no current user SID.
		ServerCallContext scc = CallState.getCallContext();
		if (scc!=null)
		{
			if (scc.getSecurityContext()!=null)
			{
				SecurityId si = scc.getSecurityContext().getCurrentUserSid();
				if (si!=null)
				{
					userId = si.toString();
				}			
			}
		}
		return userId;
	}

    private final static Connection localConn = Factory.Connection.getConnection("/FileNet/Engine");

    public int getAccessAllowedFor(ObjectReference objref, String user)
    {
    	if (objref==null)
    		throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,"objref");
    	if (user==null || user.length() == 0)
    		throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,"principal");
    	
    	// The thread's UserContext is put back in the finally block whether or not the access
    	// check succeeds.
    	UserContext savedUC = UserContext.get();
    	int access = 0;
    	try
    	{
			// The Integer comes back from AccessAllowedFor.run.
			access = ((Integer) CallState.doAs(user, new AccessAllowedFor(objref))).intValue();
		}
    	finally
    	{
    		UserContext.set(savedUC);
    	}
    	return access;
    }
    
    private static class AccessAllowedFor implements PrivilegedExceptionAction {
    	final ObjectReference objref;
    	/**
    	 * Shared by all instances; it includes only the Id property, so the retrieval fetches as
    	 * little as possible.
    	 */
    	static final PropertyFilter pf = new PropertyFilter();
    	static{
    		pf.addIncludeProperty(new FilterElement(null,null,null, "Id", null));
    	}

    	AccessAllowedFor(ObjectReference objref)
    	{
    		this.objref = objref;
    	}

		public Object run() throws Exception {
			int access = 0;
			try
			{
				// The reference must be an ObjectReferenceBase for the cast to succeed.
				CompactObjectId coid = new CompactObjectId((ObjectReferenceBase)objref);
				ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(coid.getObjectStoreId());
				ClassInfo ci = osc.getClassInfo(coid.getClassId());
				IndependentlyPersistableObject ipo = IndependentClassRetriever.getObjectById(osc, ci, coid.getObjectId(), pf, pf, false, false);
				if(ipo != null) 	
					access = ipo.getAccessAllowed();
			}
			catch (EngineRuntimeException ere)
			{
				// A missing object yields access 0, while any other engine error propagates to the
				// caller.
				if (ere.getExceptionCode()!=ExceptionCode.E_OBJECT_NOT_FOUND)
				{
					throw ere;
				}
			}
	        return access;
		}
    }
    
	/**
	 * Returns the previous task so the caller can restore it afterwards.
	 */
	public BackgroundTask setBackgroundTask(BackgroundTask newBT) {
		BackgroundTask prev = currentBackgroundTask;
		currentBackgroundTask = newBT;
		return prev;
	}

    public boolean isShuttingDown() 
    {
    	// A current background task's stop flag takes precedence over the global shutdown state.
    	if(null != currentBackgroundTask)
    		return currentBackgroundTask.shouldStop();
        return StartupUtility.isShuttingDown();
    }

    public ContentConversionServices getContentConversionServices() 
    {
    	// Builds a new services object on every call and passes the override, which may be null.
    	return new ContentConversionServicesImpl(tempFilesOverride);
    }

	public Property getReadProtectedProperty(EngineObject src, String propertyName)
	{
		 return RetrieverClassBase.getReadProtectedProperty(src, propertyName);
	}

	private static String baseDirSuffix = "handlers" + File.separator;
    public String getTemporaryFilesDirectory()
    {
    	// Resolved once and then cached. The override wins; otherwise the suffix is the handler
    	// id, then the class name, then "anonymous", so handler id X gives "handlers" + separator
    	// + X.
    	if (this.tempFilesDirectory == null)
    	{
    		if (this.tempFilesOverride != null)
    			this.tempFilesDirectory = this.tempFilesOverride;
    		else
    		{
				String suffix = "anonymous";
				if (handlerId != null)
					suffix = handlerId.toString();
				else if (handlerClassName != null)
					suffix = handlerClassName;
				tempFilesDirectory = DomainContext.getCurrent().getTemporaryFilesDirectory(null, baseDirSuffix + suffix);
    		}
    	}
        return this.tempFilesDirectory;
    }
}
