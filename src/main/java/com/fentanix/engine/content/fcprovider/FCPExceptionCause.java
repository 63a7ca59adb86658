package com.fentanix.engine.content.fcprovider;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ErrorRecord;
import com.fentanix.api.exception.ErrorStack;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * FCPExceptionCause provides an API for synthesizing exceptions caught by
 * the executing FixedContentProvider into a consistent text string.
 * 
 *
 */
public class FCPExceptionCause{

	private static final Logger logger = Logger.getLogger(	FCPExceptionCause.class, SubSystem.FixedContentProvider);

	//The exception whose error stack is turned into the caused-by chain
	EngineRuntimeException  nestedEx = null;

	//Used to hold last caused-by string that was added to the output message
	String rootCause = null;
	
		
	/**
	 * Default constructor for FCPExceptionCause
	 */
	private FCPExceptionCause(){}	
	

	
	/**
	 * Constructor for FCPExceptionCause
	 * @param e  from a thrown nested exception
	 */
	public FCPExceptionCause(Exception e) {
		
		
		// A non-engine exception is wrapped under CONTENT_FCP_OPERATION_FAILED_WITH_CONTEXT.
		// buildCausedbyChain skips records with that code, so only the wrapped causes show.
		if(!(e instanceof EngineRuntimeException)){
			nestedEx = new EngineRuntimeException(e, 
					ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTEXT,	
					null);
		}else
			nestedEx = (EngineRuntimeException) e ;
		
	}


	/**
	 * build a string containing a caused-by chain from all ErrorRecords of the
	 * nested exception
	 * @return the caused-by chain
	 */
	private String buildCausedbyChain() {	
		
		ErrorStack es = null;
		ErrorRecord[] errorRecords = null;
		String lastCause = null;
		
		EngineRuntimeException  fcpRootException = nestedEx;
		es = fcpRootException.getAsErrorStack();
		errorRecords = es.getErrorRecords();
		
		StringBuffer causeStr = new StringBuffer();			
		String exCodeName = null;
		String description = null;
		String cause = null;
		boolean firstCause = true;

		for(int i=0; i< errorRecords.length; i++){
			
			exCodeName = (String)errorRecords[i].getDiagnosticTypes().get("exceptionCode");
			if(exCodeName != null){
				if(ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTEXT.getKey().equals(exCodeName)){
					// The skip comes before the separator is added, so a skipped record leaves no
					// extra "; ".
					continue;	//ignore this engine runtime exception
				}
				ExceptionCode exCode = ExceptionCode.getExceptionCode(exCodeName);
				exCodeName = exCode.getErrorId();				
				
				description = errorRecords[i].getDescription();
				cause = exCodeName + ": " + description;
			}else {
				// Records without an exception code are named by their source, and the source
				// stands in for a missing description.
				exCodeName = errorRecords[i].getSource();
				description = errorRecords[i].getDescription();
				if(description == null) {
					description = exCodeName;
					cause = exCodeName;
				} else
					cause = exCodeName + ": " + description;
			}
			
			// This compares only against the most recently appended cause, so a repeat that is not
			// adjacent is printed again.
			if (lastCause != null && description != null && lastCause.contains(description)) {
				//Current 'cause' has already appeared in the output string from last index
				//So skip printing the duplicates
				if(logger.isDetailTraceEnabled())
					logger.traceDetail("FCPExceptionCause: Skipping duplicate cause " + cause);
			}
			else {
				if(!firstCause)
					causeStr.append("; ");
				firstCause = false;
				causeStr.append(ExceptionContext.CONTENT_FCP_CAUSED_BY.toString(new Object[] {cause}));	
				lastCause = cause;
			}
		}//for(int i=0;
		
		//Save the last cause, it might be the rootCause
		rootCause = lastCause;

		return (causeStr.toString());
	}//private String buildCausedbyChain()


	/**
	 * Returns only the rootCause as a string. The root cause is the last cause added to the
	 * caused-by chain and is better suited to generate pertinent info messages without wading
	 * through maze of exceptions.
	 */
	public String getRootCause()
	{
		// This is built lazily. If no record is appended, rootCause stays null and the chain is
		// rebuilt on every call.
		if (rootCause == null)
			buildCausedbyChain();
		return rootCause;
	}

	public String toString(){
		return buildCausedbyChain();
	}

}
