package com.fentanix.engine.content.fcprovider.is;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.AnnotationImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.util.List;

// Declare that our class implements the EventActionHandler Interface
public class ISAnnotationCheckSupportedEventHandler implements
		EventActionHandler {
	
	private static final Logger logger = 
		Logger.getLogger(ISAnnotationCheckSupportedEventHandler.class, SubSystem.FixedContentProvider);
	
	private static final String IS_ANNOTATION = "ISAnnotation";
	/**
	 * LastModifier is compared case-insensitively against this exact value; any other value makes
	 * the change count as coming from an end-user application.
	 */
	private static final String CFS_IS_IMPORT_SERVICE = "[CFS-IS Import Service]";

	/**
	 * OnEvent method - called by Content Engine for events on an ISAnnotation. This will check the 
	 * last modifier field to see if the annotation is being updated by the CFS Import agent. If not, 
	 * it rejects content changes of existing annotations as well as creation of new annotations. 
	 *
	 * @param event - the ObjectChangeEvent containing all the event info
	 * @param subId - the subscription ID, ignored
	 */
	@Override
	public void onEvent(ObjectChangeEvent event, Id subId) {
		
		logger.traceEnter();
		
        ObjectStore os = event.getObjectStore();
        IndependentObject obj = event.get_SourceObject();
        Id classId = event.get_SourceClassId();
        
    	ClassDescription cd = Factory.ClassDescription.fetchInstance(os, classId, null);
		if (false == cd.describedIsOfClass(IS_ANNOTATION))
		{
			throw new EngineRuntimeException(new Exception("Not an " + IS_ANNOTATION), 
					ExceptionCode.E_UNEXPECTED_EXCEPTION, 
					null);
		}
		
		if (false == obj instanceof AnnotationImpl)
		{
			throw new EngineRuntimeException(new Exception("Not instanceof Annotation"), 
					ExceptionCode.E_UNEXPECTED_EXCEPTION, 
					null);
		}

		AnnotationImpl isAnno = (AnnotationImpl)obj;
		// A null LastModifier never equals the import agent name, so the content and creation
		// rules below still apply to it.
		String lastModifier = isAnno.get_LastModifier();
		logger.traceDetail("ISAnnotationCheckSupportedEventHandler " + IS_ANNOTATION + " LastModifier: " + lastModifier);

		// if the last modifier is NOT the import agent, this must be an end user application 
		// trying to create or update annotations, so content changes and creation are rejected
		if (false == CFS_IS_IMPORT_SERVICE.equalsIgnoreCase(lastModifier))
		{					
			// A dirty CONTENT_ELEMENTS property counts as a content change only when it has a
			// non-null update list; other dirty properties are allowed through.
			boolean contentChanged = false;
			
			// for annotations, content changed means the contentElementUpdateList has a value
			PropertyImpl contentElemsProp = (PropertyImpl) isAnno.getDirtyProperty(PropertyNames.CONTENT_ELEMENTS);
			if (contentElemsProp != null)
			{
				logger.traceDetail("ISAnnotationCheckSupportedEventHandler: has dirty CONTENT_ELEMENTS property");
				List contentElementUpdateList = contentElemsProp.getUpdateListValue();
				if (contentElementUpdateList != null)
					contentChanged = true;					
			}
			logger.traceDetail("ISAnnotationCheckSupportedEventHandler Content changed: " + contentChanged);
			
			// Content changes and new annotations both fail with the same access-denied context,
			// so the order of these two checks does not change what the caller sees.
			if (contentChanged == true)
			{
				throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED,
                        null,
                        ExceptionContext.CONTENT_FCP_IS_ANNOTATION_ACCESS_DENIED,
                        null);
			}
			
			// Creation is rejected even when no content was supplied, so only the import agent can
			// add ISAnnotations.
			if (isAnno.isNew())
			{
				throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED,
                        null,
                        ExceptionContext.CONTENT_FCP_IS_ANNOTATION_ACCESS_DENIED,
                        null);
			}						
		}										
	}
}
