package com.fentanix.engine.publish;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.publishing.PublishStyleTemplate;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for the PublishSubsystem - Each Providers PublishRequestHandler must be added to the Factory
 *
 */
public class PublishRequestHandlerFactory {
	
	// Logger
	private static final Logger logger = Logger.getLogger(PublishRequestHandlerFactory.class, SubSystem.Publish);
	    
	//Provider PublishRequestHandler map
	private static Map handlerMap;
	static {
		// Keys are the provider IDs read from a style template, and values are handler classes. A
		// provider ID missing here fails with PUBLISH_NO_HANDLER. Each class needs an accessible
		// no-arg constructor, because it is created by reflection.
		handlerMap = new HashMap();
		handlerMap.put("PublishRequestHTMLHandler", PublishRequestHTMLHandler.class);
		handlerMap.put("PublishRequestPDFHandler", PublishRequestPDFHandler.class);
		handlerMap.put("PublishRequestDITAPDFHandler", PublishRequestDITAPDFHandler.class);
	}
	
	 /**
     * Get an instance of the appropriate PublishRequestHandler.
     * 
     * @param req PublishRequest.
     * @param executor PublishRequestExecutor set on the handler.
     * @return PublishRequestHandlerBase.
     */
	public static PublishRequestHandlerBase getHandler(PublishRequest req, PublishRequestExecutor executor) {
		
		// Check for non-null
		if (null == req)
			throw new EngineRuntimeException(ExceptionCode.PUBLISH_NO_HANDLER);
		
		try {
			Class clz = null;
			PublishStyleTemplate pst = req.get_PublishStyleTemplate();
			
			// Copy Publishing
			if (pst == null) {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Factory: produced handler for copy publishing.");
				}
								
				// A request with no style template is copy publishing, which never consults the
				// provider map.
				clz = PublishRequestCopyHandler.class;
				
			} else {
				clz = (Class)handlerMap.get(pst.get_ProviderID());
			
				// If no handler found in the map, indicate no handler exception
				if (null == clz)
					throw new EngineRuntimeException(ExceptionCode.PUBLISH_NO_HANDLER, req.getClass());
			}
	        // A new handler is created on every call, and the executor is set on it before it is
	        // returned.
	        PublishRequestHandlerBase handler = (PublishRequestHandlerBase)clz.newInstance();
	        handler.setExecutor(executor);
	        return handler;			
		}
		catch (IllegalAccessException e) {
			// Reflection failures are reported with the same code as an unknown provider.
			throw new EngineRuntimeException(e, ExceptionCode.PUBLISH_NO_HANDLER, new Object[] {req.getClass()});
		}
		catch (InstantiationException e) {
			throw new EngineRuntimeException(e, ExceptionCode.PUBLISH_NO_HANDLER, new Object[] {req.getClass()});
		}
	}
}
