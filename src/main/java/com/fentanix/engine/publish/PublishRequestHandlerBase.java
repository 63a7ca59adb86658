/*
 * Handles publish requests. A subclass's execute runs under the request's initiating user, and the
 * helpers here do the work. createTargetDocument creates a publication document, or checks out a
 * new version of an existing one, and fills its properties from the request's apply definition.
 * complete secures, saves, checks in and files that document. It then removes older publications
 * as the request type bits direct, and audits and fires the publish-complete event and any
 * configured event action. The transaction, queue-row, timeout and stop helpers all delegate to a
 * PublishRequestExecutor, which setExecutor must supply first. The instance holds the start time,
 * the executor and a stop flag.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.SecurityTemplateList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.PublishingStatus;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.constants.VersionStatusId;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.events.PublishCompleteEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.api.security.SecurityTemplate;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.FolderImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ObjectChangeEventImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.PublishCompleteEventImpl;
import com.fentanix.apiimpl.core.PublishRequestImpl;
import com.fentanix.apiimpl.core.PublishTemplateImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.persist.EventPersister;
import com.fentanix.engine.persist.SubscribablePersister;
import com.fentanix.engine.queueitem.SubscriptionProcessor;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.PrivilegedExceptionAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply execute and call the protected helpers. Instance fields are plain except the
 * stop flag, so only the flag is written with atomic, cross-thread visibility.
 */
public abstract class PublishRequestHandlerBase
{
	   public  PublishRequestHandlerBase() {}

       /**
        * The subclass's publishing work. executeAs calls it inside the initiating user's identity,
        * after publishStartTime is set. Any throwable it raises that is not an
        * EngineRuntimeException reaches the caller wrapped as E_UNEXPECTED_EXCEPTION.
        */
       abstract protected void execute(PublishRequest publishRequest);

       //Static variables
	   private static final Logger logger = Logger.getLogger(PublishRequestHandlerBase.class,
			   SubSystem.Publish);
	   
       //Instance variables
	   protected long publishStartTime=0;
	   /**
	    * Stays null until setExecutor is called. Every helper that delegates to it calls
	    * verifyExecutor first, which turns a missing executor into an E_INVALID_ARGUMENT exception
	    * instead of a NullPointerException.
	    */
	   protected PublishRequestExecutor executor=null;
	   protected Throwable vistaException=null;
	   protected ArrayList vistaResults=null;
	   /**
	    * Only ever changes from false to true, via markStopPublishing. stopPublishing() combines
	    * it with the executor's own signal. AtomicBoolean makes a set from another thread visible
	    * to the publishing thread.
	    */
	   private AtomicBoolean stopPublishing=new AtomicBoolean(false);
	   
	   /**
	    * Reports elapsed time since publishStartTime, and only when timer tracing is enabled.
	    * Integer division drops the remainder, so 2999 ms is logged as 2 seconds and anything
	    * under 1000 ms as 0.
	    */
	   protected void logPublishTime()
	   {
		  if (logger.isTimerTraceEnabled())
		  {
			  long now=System.currentTimeMillis();
			  
			  //truncate milliseconds, report whole seconds
			  long dif=(now-publishStartTime)/1000;
			  logger.traceTimer("Publishing time (seconds): "+Long.toString(dif));
		  }
	   }
       
	   /**
	    * Must be called before beginTransaction, commitTransaction, rollbackTransaction,
	    * deleteQueueRow, getDatabaseTimeout or stopPublishing. Each of those throws while the
	    * executor is null.
	    */
	   protected void setExecutor(PublishRequestExecutor executor)
	   {
		   this.executor=executor;
	   }
	   
	   /**
	    * Sets the local stop request. It has no effect until a caller polls stopPublishing(), and
	    * it cannot be undone on this instance.
	    */
	   protected void markStopPublishing()
	   {
		   stopPublishing.set(true);
	   }
	   
	   /**
	    * Shared guard for all executor-backed helpers. It reports a missing executor as an invalid
	    * argument naming PublishRequestExecutor.
	    */
	   protected void verifyExecutor()
	   {
		   if (executor==null)
			   throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT,"PublishRequestExecutor==null");     
	   }
	   
	   /**
	    * Begins the executor's publish transaction after the executor check and an optional detail
	    * trace. The transaction itself is managed entirely by the executor.
	    */
	   protected void beginTransaction()
	   {
		   verifyExecutor();
		   if (logger.isDetailTraceEnabled())
			   logger.traceDetail("begin local publish transaction");
		   executor.beginPublishTransaction();
	   }

	   /**
	    * Commits through the executor. Like the other wrappers, it adds only the null-executor
	    * guard and a trace line.
	    */
	   protected void commitTransaction()
	   {
		   verifyExecutor();
		   if (logger.isDetailTraceEnabled())
			   logger.traceDetail("commit local publish transaction");
		   executor.commitPublishTransaction();
	   }
	   
	   /**
	    * Rolls back through the executor after the same guard.
	    */
	   protected void rollbackTransaction()
	   {
		   verifyExecutor();
		   if (logger.isDetailTraceEnabled())
			   logger.traceDetail("rollback local publish transaction");
		   executor.rollbackPublishTransaction();
	   }

	   /**
	    * Asks the executor to delete the queued row for this request. It throws if no executor has
	    * been set.
	    */
	   protected void deleteQueueRow()
	   {
		   verifyExecutor();
		   if (logger.isDetailTraceEnabled())
			   logger.traceDetail("delete queued row");
		   executor.deleteTheQueuedRow();
	   }

	   /**
	    * Throws if no executor has been set; otherwise it passes the executor's value through
	    * unchanged.
	    */
	   protected int getDatabaseTimeout()
	   {
		   verifyExecutor();
		   //This value is in seconds.
		   return executor.getDatabaseTimeoutSeconds();
	   }
	   
	   /**
	    * The executor is always asked first, so verifyExecutor throws even if markStopPublishing
	    * was already called. The local flag is read only when the executor says false. For
	    * example, executor false and flag true gives true, and executor true gives true without
	    * reading the flag.
	    */
	   protected boolean stopPublishing()
	   {
		   verifyExecutor();
		   boolean stop=executor.shouldStopPublishing();
		   if (!stop)
			   stop=stopPublishing.get();
		   return stop;
	   }
	   
	   
       /**
        * Runs execute under CallState.doAs with the request's initiating user, so security lookups
        * made during execute see that user. traceExit is reached only when execute returns
        * normally. run always returns null, and the result of doAs is ignored.
        */
       public void executeAs(final PublishRequest publishRequest)
       {
              logger.traceEnter();
              CallState.doAs(publishRequest.get_InitiatingUser(), new PrivilegedExceptionAction()
              {
                     public Object run() {
                            try {
                            	
                            // Set inside run so that the measured time covers execute itself, not
                            // the identity switch done by doAs.
                            publishStartTime=System.currentTimeMillis();
                            PublishRequestHandlerBase.this.execute(publishRequest);
                            logger.traceExit();
                            }
                            catch(Throwable t) {
                            	// EngineRuntimeExceptions pass through unchanged to keep their
                            	// codes. Everything else, including Errors because the catch is on
                            	// Throwable, is wrapped with E_UNEXPECTED_EXCEPTION.
                            	if (t instanceof EngineRuntimeException)                 
                            		throw (EngineRuntimeException)t;
                                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                            }
                            return null;
                     }
              });
       }
       
       /**
        * Builds the target publication from the request's InputDocument, PublicationDocument,
        * OutputFolder, PublishTemplate, ApplyDefinition and PublishRequestType properties. A
        * brand-new document is returned unsaved. On the version path the reservation is saved once
        * inside createPublicationVersion. In both cases the security, check-in and filing steps
        * are left to complete.
        */
       protected DocumentImpl createTargetDocument(PublishRequestImpl request) throws Exception
       {
              logger.traceEnter();
              // Only the request itself is checked. OutputFolder and PublishTemplate are
              // dereferenced below, so they must also be present on the request.
              if (request==null) {
                     String errMsg = "ERROR: Bad parameter found.";
                     logger.error(errMsg);
                     throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "PublishRequest");                     
              }     
              ObjectStore os = request.getObjectStore();
              DocumentImpl srcDoc = (DocumentImpl) request.getProperties().getObjectValue("InputDocument");
              DocumentImpl publicationDoc = (DocumentImpl) request.getProperties().getObjectValue("PublicationDocument");
              FolderImpl fldr = (FolderImpl) request.getProperties().getObjectValue("OutputFolder");
              PublishTemplateImpl pt = (PublishTemplateImpl) request.getProperties().getObjectValue("PublishTemplate");  
    	      String applyDef = request.getProperties().getStringValue("ApplyDefinition");
              int type = request.getProperties().getInteger32Value("PublishRequestType");
              DocumentImpl doc = null;
              // True when either the VERSIONKEEP or the VERSIONREMOVE bit is set in the request
              // type. processComplete recomputes the same flag from the same property.
              boolean bVersionPub = ((type & PublishUtil.PR_TYPE_VERSIONKEEP) > 0) ||
                          		    ((type & PublishUtil.PR_TYPE_VERSIONREMOVE) > 0);
	          try
	          {
	        	  if (logger.isDetailTraceEnabled())
				      logger.traceDetail("  applyDef ="+applyDef);                          
                  ApplyDefConverter adc = ApplyDefConverter.getInstance(applyDef);             
                  
                  // A new document is created when the NEW bit is set or when neither version bit
                  // is set. Only a request with a version bit and without NEW checks out a new
                  // version of PublicationDocument. For example, VERSIONKEEP alone takes the
                  // version path, while VERSIONKEEP plus NEW creates a fresh document.
                  if ( ((type & PublishUtil.PR_TYPE_NEW) > 0) || !bVersionPub )
                  {
                      doc = createNewPublicationDocument(os, adc);
                  }
                  else
                  {
                  	  // The template's content converter is needed only on the version path. There
                  	  // it decides whether apply-definition property values overwrite the values
                  	  // carried on the reservation.
                  	  PTContentConverter ptc = PublishUtil.getPTContentConverter(pt);
                      doc = createPublicationVersion(publicationDoc, adc, ptc);  
                  }
                  // The input document is always recorded as the source, whichever branch produced
                  // doc.
                  doc.set_SourceDocument(srcDoc);
                   // Re-reads the type through the typed getter and tests ISSOURCEDEPENDENT_MASK.
                   // Only source-dependent requests make the input document the owner of the
                   // publication.
                   if ((request.get_PublishRequestType().intValue() & PublishUtil.ISSOURCEDEPENDENT_MASK) > 0)	                 
                      doc.set_OwnerDocument(srcDoc);
                  // Packs the output folder id, template id and template version-series id into
                  // the publication info string. The fourth argument is passed as null.
                  String strPublicationInfo = PublishUtil.createPublicationInfo(fldr.get_Id().toString(), 
                          pt.get_Id().toString(), pt.get_VersionSeries().get_Id().toString(), null);
                  // Stored as UTF-16LE bytes. getBytes(String) declares the checked
                  // UnsupportedEncodingException, which is one reason the method declares throws
                  // Exception. UTF-16LE is a charset every Java platform must support.
                  doc.set_PublicationInfo(strPublicationInfo.getBytes("UTF-16LE"));
              }
              catch (Exception ex) {
                     // The failure is logged, and the same exception object is rethrown without
                     // wrapping, so callers see its original type and code.
                     logger.error("ERROR: Failed to create publication.  Got exception: " + ex.getMessage());
                     throw ex;     
              }
              logger.traceExit();
              return doc;
       }
       
       /**
        * Creates an unsaved document of the apply definition's class and makes pubDoc its owner.
        * It sets IgnoreRedirect to true when the class defines that property, and applies the
        * apply definition's permissions and security policy. finalizeSubsidiaryDocument is the
        * matching step that saves and checks it in.
        */
       protected DocumentImpl createSubsidiaryDocument(PublishRequestImpl pubReq, DocumentImpl pubDoc) throws Exception
       {
              logger.traceEnter();
              if (pubReq==null) {
                     String errMsg = "ERROR: Bad parameter found.";
                     logger.error(errMsg);
                     throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "PublishRequestImpl==null");                     
              }    
              if (pubDoc==null) {
                  String errMsg = "ERROR: Bad parameter found.";
                  logger.error(errMsg);
                  throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "DocumentImpl==null");                     
              }
              ObjectStore os = pubReq.getObjectStore();
	          String applyDef = pubReq.get_ApplyDefinition();
              DocumentImpl doc = null;
	          try
	          {
	        	  if (logger.isDetailTraceEnabled())
				      logger.traceDetail("  applyDef ="+applyDef);                          
                  ApplyDefConverter adc = ApplyDefConverter.getInstance(applyDef);              
                  doc = createNewPublicationDocument(os, adc);
                  doc.set_OwnerDocument(pubDoc);
                  
                  //Get ClassInfo
                  String propName = "IgnoreRedirect";
                  ObjectReferenceBase oa = doc.getObjectReference();
                  // Chooses which metadata cache holds the class definition. References that are
                  // GlobalIdentity use ObjectStoreCache.zeroId; any other reference uses the
                  // object store id it carries. The same selection appears in
                  // createNewPublicationDocument and createPublicationVersion.
                  Id dataStoreId = (oa instanceof GlobalIdentity)?ObjectStoreCache.zeroId:EngineObjectFactory.getObjectStoreId(oa);
                  ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(dataStoreId);
                  ClassInfo classInfo = osc.getClassInfo(oa.getClassIdentity());
                  //Set IgnoreRedirect if present on this class  
                  Properties props = doc.getProperties();
                  // The NoError lookup is paired with a null check, so a class without
                  // IgnoreRedirect is handled by skipping the property rather than failing the
                  // publish.
                  PropertyInfo propInfo = classInfo.getPropertyInfoNoError(propName);
                  if (propInfo != null) {
                	   props.putValue(propName, Boolean.valueOf(true)); 
                       if (logger.isDetailTraceEnabled())
            	           logger.traceDetail("  IgnoreRedirect property set to true");
                  }
                  else
                  {
                	  if (logger.isDetailTraceEnabled())
                		  logger.traceDetail("  IgnoreRedirect property not set because not present");
                  }
                  
                  // Security is applied here at creation. For the main publication,
                  // setPubDocSecurity runs only later, in processComplete.
                  setPubDocSecurity(doc, adc);           	                 
              }
              catch (Exception ex) {
                     logger.error("ERROR: Failed to create subsidiary publication.  Got exception: " + ex.getMessage());
                     throw ex;     
              }
              logger.traceExit();
              return doc;
       }
       
       /**
        * Persists a subsidiary document built by createSubsidiaryDocument. It saves, re-reads
        * VersionStatus and, when that status is 3, checks it in as a major version and saves
        * again. Any failure is logged and rethrown unchanged.
        */
       protected void finalizeSubsidiaryDocument(DocumentImpl subDoc) throws Exception
       {
              logger.traceEnter();

              if (subDoc ==null)
              {
                  logger.error("ERROR: Bad parameter found."); 
                  throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "DocumentImpl==null");                                    
              }

              try 
              {
                  //save subsidiary document
            	  if (logger.isDetailTraceEnabled())
  			          logger.traceDetail("  calling subDoc.save");
  			      // The first save persists the new object. Without it there is no stored state
  			      // for the VersionStatus refresh that follows.
  			      subDoc.save(RefreshMode.REFRESH);
  			        
                  //This will refresh versionstatus property of the subsidiary document
              	  if (logger.isDetailTraceEnabled())
  			      logger.traceDetail("  calling subDoc.refresh");
                  // Refreshes only VersionStatus. That is the one value read next, so the other
                  // properties are not reloaded.
                  subDoc.refresh(new String[]{"VersionStatus"});
                  
                  //Determine if versionstatus of the subsidiary document
                  //needs to be checked in 
                  int vStatus = subDoc.getProperties().getInteger32Value("VersionStatus");
                  // 3 is the status value this code treats as needing check-in. Any other value
                  // leaves the document as saved. The same test appears in processComplete.
                  if (vStatus == 3)
                  {
                      //checkin subsidiary document
                	  if (logger.isDetailTraceEnabled())
  			        logger.traceDetail("  calling subDoc.checkin");
                      // Check-in is only recorded on the object at this point. The save below
                      // sends it, and it uses NO_REFRESH because nothing is read from the document
                      // afterwards.
                      subDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,CheckinType.MAJOR_VERSION );
 
                      //save subsidiary document
                	  if (logger.isDetailTraceEnabled())
    			        logger.traceDetail("  calling subDoc.save");
        			      subDoc.save(RefreshMode.NO_REFRESH);
                  }
              }
              catch (Exception ex) {
                  logger.error("ERROR: Failed to checkin or save subsidiary publication.  Got exception: " + ex.getMessage());
                  throw ex;     
              }  
                       
              logger.traceExit();
       }
       
       /**
        * Applies the apply definition's security to a subsidiary folder, and
        * setSubsidiaryFolderSecurity also saves the folder. If anything fails, subFolder.delete()
        * is called before the original exception is rethrown.
        */
       protected void finalizeSubsidiaryFolder(PublishRequestImpl pubReq, 
                                               FolderImpl subFolder,
                                               DocumentImpl pubDoc) throws Exception
       {
              logger.traceEnter();
              if (pubReq==null) {
                  String errMsg = "ERROR: Bad parameter found.";
                  logger.error(errMsg);
                  throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "PublishRequestImpl==null");                     
              }
              if (subFolder==null) {
                  String errMsg = "ERROR: Bad parameter found.";
                  logger.error(errMsg);
                  throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "FolderImpl==null");                     
              }       
              try
              {
                  // The apply definition is read from the request's properties, not from the typed
                  // getter used in createSubsidiaryDocument.
                  String applyDef = pubReq.getProperties().getStringValue("ApplyDefinition");
                  ApplyDefConverter adc = ApplyDefConverter.getInstance(applyDef);    
                  setSubsidiaryFolderSecurity(subFolder, adc);
              }
              catch (Exception ex) {
                  logger.error("ERROR: Failed to finalize the subsidiary folder.  Got exception: " + ex.getMessage());
                  subFolder.delete();
                  throw ex;     
              }
              logger.traceExit();
       }
       
       /**
        * Finishes a publish. excep carries a failure from earlier work, or null on success. On
        * success it runs processComplete, then audits and fires the publish-complete event and any
        * event action. On failure it audits the failure and throws PUBLISH_HANDLER_THREW wrapping
        * the cause. request is read in every path, so it must not be null even when excep is
        * given.
        */
       protected void complete(PublishRequestImpl request, 
                               DocumentImpl destDoc,
                               Exception excep) {
              logger.traceEnter();
                     
              // The argument checks apply only when no exception was passed in. A caller reporting
              // a failure may pass a null destDoc.
              if ( (excep == null) && ((request==null) || (destDoc==null)) ) {
                     String errMsg = "ERROR: Bad parameter found.";
                     logger.error(errMsg);
                     throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "PublishRequest or Document");                     
              }
              
              // Verify request's state 
              if ( (excep == null) && (!request.get_PublishingStatus().equals(PublishingStatus.PUBLISHING_IN_WORK)) ) {
                     String errMsg = "ERROR: Publish request needs to be in IN_WORK state.";
                     logger.error(errMsg);
                     throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
              }
          
              // Read once here and used both by processComplete and by the event-action step on
              // the success path.
              String applyDef = request.getProperties().getStringValue("ApplyDefinition");  
              
              if (excep == null) {	            	  
	              try
	              {
	            	  // If processComplete throws, the exception is captured into excep instead of
	            	  // propagating. That sends control to the failure branch below, so a save or
	            	  // check-in error is audited just like a failure reported by the caller.
	            	  processComplete(request, destDoc, applyDef);
	              }       
	              catch (Exception ex)
	              {
	            	  logger.error("ERROR: Got exception in processComplete - " + ex.getMessage()); 
	            	  // Also writes the stack trace to standard error, in addition to the logger.
	            	  ex.printStackTrace();
	            	  excep = ex;
	            	  //note we do not throw here.
	              }
              }//no else
              
              //Perform event action processing in complete case
              DocumentImpl srcDoc = (DocumentImpl) request.getProperties().getObjectValue("InputDocument");
	          if (excep == null) {
	               ObjectStore os = request.getObjectStore();
                   ApplyDefConverter adc = ApplyDefConverter.getInstance(applyDef);                   
                   // A null exception code makes processEventAction audit a successful completion,
                   // fire subscriptions and run any configured event action.
                   processEventAction(srcDoc, destDoc, os,adc,null);
                   
                   if (logger.isSummaryTraceEnabled())
                	       logger.traceSummary(" *** publication completed - publication name: " +   
                	  destDoc.getProperties().getStringValue("DocumentTitle")); 
                   logger.traceExit();
                   // Early return on success. The failure branch ends by throwing, so traceExit is
                   // logged only for successful completions.
                   return;
	            }
	            else
	            {
	               // The object store identity comes from the source document's reference and keys
	               // the metadata cache used to initialize the audit event.
	               String objectStoreIdentity = ((IndependentObjectImpl) srcDoc).getObjectStoreReference().getObjectIdentity();
	               ObjectStoreCache osCache = ObjectStoreCache.getObjectStoreCache(objectStoreIdentity);
	               
	      		   // Audit PUBLISH_COMPLETE Event to record the failure
	               PublishCompleteEvent evt = EventPersister.createPublishCompleteEventInstance(srcDoc.getObjectStore());
	               // Records the failure as a PublishCompleteEvent with PUBLISH_HANDLER_THREW.
	               // auditCompleteEvent swallows its own errors, so the throw below happens even
	               // if auditing fails.
	               auditCompleteEvent(srcDoc, osCache, evt, ExceptionCode.PUBLISH_HANDLER_THREW);

	               // Wraps whichever exception caused the failure, either the caller's or the one
	               // from processComplete.
	               throw new EngineRuntimeException(excep, ExceptionCode.PUBLISH_HANDLER_THREW, null);
	            }
              }
       
	   /**
	    * Order matters here. First security is applied and the containment name is derived. Then
	    * the document is saved with refresh, so VersionStatus is current, and checked in if
	    * needed. Non-version publications are filed into the output folder. Finally, older
	    * publications are deleted according to the request type bits.
	    */
	   private void processComplete(PublishRequestImpl request, 
	   								DocumentImpl destDoc,
                                    String applyDef) 
	   {
          logger.traceEnter();                         
          DocumentImpl publicationDoc = (DocumentImpl) request.getProperties().getObjectValue("PublicationDocument");
          FolderImpl fldr = (FolderImpl) request.getProperties().getObjectValue("OutputFolder");
          int type = request.getProperties().getInteger32Value("PublishRequestType");
          boolean bVersionPub = ((type & PublishUtil.PR_TYPE_VERSIONKEEP) > 0) ||
                                ((type & PublishUtil.PR_TYPE_VERSIONREMOVE) > 0);
          // Old publications are removed when the ADDREMOVE or the VERSIONREMOVE bit is set. Which
          // of the two is set decides below whether the whole version series or a single document
          // goes.
          boolean bRemoveOldPub = ((type & PublishUtil.PR_TYPE_ADDREMOVE) > 0) ||
                                  ((type & PublishUtil.PR_TYPE_VERSIONREMOVE) > 0);

          ApplyDefConverter adc = ApplyDefConverter.getInstance(applyDef);
          // Applied before the first save, so the permissions and policy are stored with the
          // document.
          setPubDocSecurity(destDoc, adc);
          
          String containmentName;
          Property prop = null;
          // The name property value must be non-null, because createContainmentName calls replace
          // on it.
          prop = PublishUtil.getNameProperty(destDoc);
          containmentName = createContainmentName(prop.getStringValue());
          if (logger.isDetailTraceEnabled())
              logger.traceDetail("  containment name: "+containmentName);
          //save destination document
    	  if (logger.isDetailTraceEnabled())
	         logger.traceDetail("  calling destDoc.save");
          // REFRESH reloads server state, so the VersionStatus read next reflects the save rather
          // than a stale local value.
          destDoc.save(RefreshMode.REFRESH);
          
          // Checkin the target document
          int vStatus = destDoc.getProperties().getInteger32Value("VersionStatus");
          // Same status-3 rule as finalizeSubsidiaryDocument. The check-in is recorded here and
          // sent by the following NO_REFRESH save.
          if (vStatus==3)
          {
              if (logger.isDetailTraceEnabled())
                  logger.traceDetail("  calling destDoc.checkin");   
              destDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,CheckinType.MAJOR_VERSION );
        	  if (logger.isDetailTraceEnabled())
   		         logger.traceDetail("  calling destDoc.save");
              destDoc.save(RefreshMode.NO_REFRESH);
          }

          // Only non-version publications are filed here. The relationship uses AUTO_UNIQUE naming
          // and DO_NOT_DEFINE_SECURITY_PARENTAGE, and it is stored only when rcr.save runs.
          if ( bVersionPub == false ) {
              ReferentialContainmentRelationship rcr = 
                  fldr.file(destDoc, AutoUniqueName.AUTO_UNIQUE, containmentName,  
                          DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
        	  if (logger.isDetailTraceEnabled())
                  logger.traceDetail("  calling rcr.save");
    	      rcr.save(RefreshMode.NO_REFRESH);
          }
          
          // If both ADDREMOVE and VERSIONREMOVE are set, the ADDREMOVE branch is taken. The whole
          // version series is deleted, not only the old document.
          if (bRemoveOldPub)
          {
              if ( (type & PublishUtil.PR_TYPE_ADDREMOVE) > 0 )
              {
            	  if (logger.isDetailTraceEnabled())
		          logger.traceDetail("  calling publicationDoc.refresh");
                  // Refreshes before deleting, so get_Name and get_VersionSeries read stored
                  // values for the PublicationDocument object held by the request.
                  publicationDoc.refresh();
                  
                  if (logger.isDetailTraceEnabled())
                      logger.traceDetail("  DELETING ALL VERSIONS of publication name="+publicationDoc.get_Name());           	                  
                  VersionSeries vs = publicationDoc.get_VersionSeries();
                  // Marks every version in PublicationDocument's series for deletion. Nothing is
                  // removed until vs.save runs.
                  vs.delete();
            	  if (logger.isDetailTraceEnabled())
      	              logger.traceDetail("  calling vs.save");
                  vs.save(RefreshMode.NO_REFRESH);
              }
              else
              {
            	  if (logger.isDetailTraceEnabled())
      	          logger.traceDetail("  calling publicationDoc.refresh");
                  publicationDoc.refresh();
                  
                  if (logger.isDetailTraceEnabled())
                      logger.traceDetail("  DELETING publication name="+publicationDoc.get_Name());           	                  
                  publicationDoc.delete();
                  if (logger.isDetailTraceEnabled())
                      logger.traceDetail("  calling publicationDoc.save");
                  publicationDoc.save(RefreshMode.NO_REFRESH);
              }                
          }
          logger.traceExit();
       }
       
       /**
        * Replaces the document's permissions with entries built from the apply definition, when it
        * has a permissions list. A null list keeps the default permissions, while a non-null empty
        * list installs an empty permission list. For the policy, a null id keeps the default,
        * ZERO_ID clears it, and any other id is fetched and set.
        */
       private void setPubDocSecurity(DocumentImpl pubDoc, ApplyDefConverter adc)
       {
    	   logger.traceEnter();
              //Set AccessPermissionList
              AccessPermissionList apl = Factory.AccessPermission.createList();
              List pl = adc.getPermissions();
              if( pl != null) {
                     if (logger.isDetailTraceEnabled())
                     {
                         int size = pl.size();
                         logger.traceDetail("  pl.size="+size);           	
                     }
                     
                     Iterator it = pl.iterator();
                     while ( it.hasNext() ) {
                            PublishXMLNode permNode = (PublishXMLNode)it.next();
                            String granteeId = PublishXMLUtil.getValue(permNode, "granteeid");
                            // Entries without a granteeid are skipped, as are ids getGranteeName
                            // cannot resolve. The remaining entries keep their order in the list.
                            if ( granteeId == null ) continue;
                            
                            String granteeName = getGranteeName(granteeId);
                            if (granteeName == null) continue;
                            
                            String accessType = PublishXMLUtil.getValue(permNode, "accesstype");
                            String access = PublishXMLUtil.getValue(permNode, "access");
                            
                            if (logger.isDetailTraceEnabled())
                                logger.traceDetail("  granteeName="+granteeName+", granteeId="+granteeId);
                            AccessPermission ap = Factory.AccessPermission.createInstance();
                            ap.set_GranteeName(granteeName);
                            // accesstype and access must be numeric strings. A missing or
                            // non-numeric value throws NumberFormatException, which is not
                            // wrapped.
                            ap.set_AccessType(AccessType.getInstanceFromInt(Integer.parseInt(accessType)));
                            ap.set_AccessMask(Integer.valueOf(access));
                            // Document entries get depth 0, whereas setSubsidiaryFolderSecurity
                            // gives folder entries -1.
                            ap.set_InheritableDepth(0);
                            apl.add(ap);
                     }
                     pubDoc.set_Permissions(apl);
              } 
              else
              {
            	  if (logger.isDetailTraceEnabled())
                      logger.traceDetail(" retain default permissions");
              }
              
              // Set Security Policy
              Id policyId = adc.getPublishSecurityPolicyId();                
              if(policyId != null)
              {
                  // ZERO_ID works as an explicit request to remove any policy, which differs from
                  // a null id that leaves the policy unchanged.
                  if (policyId.compareTo(Id.ZERO_ID) == 0)
                  {
                      pubDoc.set_SecurityPolicy(null);
                  }
                  else
                  {
                      SecurityPolicy secPolicy = 
                          Factory.SecurityPolicy.fetchInstance(pubDoc.getObjectStore(), policyId, null);
                      pubDoc.set_SecurityPolicy(secPolicy);
                  }
              }
              else
              {
            	  if (logger.isDetailTraceEnabled())
                      logger.traceDetail(" retain default security policy");
              }
              logger.traceExit();
       }   
       
       /**
        * Mirrors setPubDocSecurity for a folder, with three differences. Access masks are adapted
        * and entries get depth -1. A null id and ZERO_ID both clear the policy. A chosen policy
        * also has one of its templates applied. The method ends by saving the folder with refresh.
        */
       protected void setSubsidiaryFolderSecurity(FolderImpl subFolder, ApplyDefConverter adc) throws Exception
       {
    	   logger.traceEnter();
              //Set AccessPermissionList
              AccessPermissionList apl = Factory.AccessPermission.createList();
              List pl = adc.getPermissions();
              
              if( pl != null) {
                     if (logger.isDetailTraceEnabled())
                     {
                         int size = pl.size();
                         logger.traceDetail("  pl.size="+size);           	
                     }
                     
                     Iterator iter = pl.iterator();
                     while ( iter.hasNext() ) {
                            PublishXMLNode permNode = (PublishXMLNode)iter.next();
                            String granteeId = PublishXMLUtil.getValue(permNode, "granteeid");
                            if ( granteeId == null ) continue;
                            
                            String granteeName = getGranteeName(granteeId);
                            if (granteeName == null) continue;
                            
                            String accessType = PublishXMLUtil.getValue(permNode, "accesstype");
                            String access = PublishXMLUtil.getValue(permNode, "access");
                            
                            if (logger.isDetailTraceEnabled())
                            	  logger.traceDetail("  granteeName="+granteeName+", granteeId="+granteeId);
                            
                            //adapt the document access mask to a folder access mask
                     	      int accessMask = Integer.parseInt(access);
                            if((accessMask & 2) == 2)
                                accessMask |= 0x200;                                
                            accessMask &= 0xf3ff7; 

                            AccessPermission ap = Factory.AccessPermission.createInstance();
                            ap.set_GranteeName(granteeName);
                            ap.set_AccessType(AccessType.getInstanceFromInt(Integer.parseInt(accessType)));
                            ap.set_AccessMask(accessMask);
                            ap.set_InheritableDepth(-1);
                            apl.add(ap);
                     }
                     subFolder.set_Permissions(apl);
              } 
              else
              {
		          if (logger.isDetailTraceEnabled())
                	   logger.traceDetail("  pl==null");
              }
              
              // Set Security Policy
              Id policyId = adc.getPublishSecurityPolicyId();                
              // Unlike the document case, a missing policy id clears the folder's policy instead
              // of keeping a default.
              if( (policyId == null) || (policyId.compareTo(Id.ZERO_ID) == 0) )
              {
                  subFolder.set_SecurityPolicy(null);
		          if (logger.isDetailTraceEnabled())
                	   logger.traceDetail("  set security policy=null");
              }
              else
              {
                  SecurityPolicy secPolicy = 
                       Factory.SecurityPolicy.fetchInstance(subFolder.getObjectStore(), policyId, null);
                  subFolder.set_SecurityPolicy(secPolicy);
		          if (logger.isDetailTraceEnabled())
      		           logger.traceDetail("  set security policy="+policyId);
                  
                  //Go through Security Policy's Security Templates. Apply the one
                  //who's in Released state and enabled.
                  SecurityTemplateList stl = secPolicy.get_SecurityTemplates();
                  if (logger.isDetailTraceEnabled())
                  {
                      int templates = stl.size();
                      logger.traceDetail("  security policy templates="+templates);           	
                  }
                  
                  Iterator iter = stl.iterator();
                  while(iter.hasNext())
                  {
                	 SecurityTemplate st = (SecurityTemplate)iter.next();

 	                String dn = st.get_DisplayName();
 	                if (logger.isDetailTraceEnabled())
		                logger.traceDetail("  security policy DisplayName="+dn);
 	                
     	            // The id read here is the value passed to applySecurityTemplate. The condition
     	            // reads get_ApplyStateID again for the RELEASED comparison.
     	            Id id =   st.get_ApplyStateID();
		            if (logger.isDetailTraceEnabled())
		                logger.traceDetail("  security policy ApplyStateID="+id);
		            
                     if (st.get_IsEnabled().booleanValue() &&
                         st.get_ApplyStateID().equals(VersionStatusId.RELEASED))
                     {
                         subFolder.applySecurityTemplate(id);
                         if (logger.isDetailTraceEnabled())
        		             logger.traceDetail("  called applySecurityTemplate with ApplyStateID="+id);
                         break;
                     }
                  }
              } 
                              
              if (logger.isDetailTraceEnabled())
	              logger.traceDetail("  calling subFolder.save");
              // The only save in this method. Permissions, policy and template application all
              // persist through it, which finalizeSubsidiaryFolder relies on.
              subFolder.save(RefreshMode.REFRESH);
              logger.traceExit();
       }   
    
       /**
        * Maps a grantee id string to a principal name. CREATOR_OWNER_ID, compared without regard
        * to case, resolves to the current caller's principal, which under executeAs is the
        * request's initiating user. It returns null when there is no current user SID. Any other
        * id is resolved through SecurityProvider. Callers skip entries whose result is null.
        */
       private String getGranteeName(String granteeId)
       {
    	    logger.traceEnter();
    	    
          if (logger.isDetailTraceEnabled())
          {
              logger.traceDetail("  granteeId="+granteeId);
          }
              
          String granteeName=null;
          if (granteeId.equalsIgnoreCase(SecurityId.CREATOR_OWNER_ID.toString())) {
                 SecurityId userSid = CallState.getCallContext().getSecurityContext().getCurrentUserSid();
                 if (userSid!=null)
                     granteeName = SecurityProvider.getPrincipalName(userSid);
          }
          else
          {
              granteeName = SecurityProvider.getPrincipalName(new SecurityId(granteeId));
          }   
          logger.traceExit(granteeName);
          return granteeName;
       }

       /**
        * Audits the publish-complete event with excepCode. When excepCode is null it also fires
        * subscriptions for the event and runs the apply definition's event action, if one is set.
        * The single caller passes null. A subscription failure is rethrown as
        * PUBLISH_HANDLER_THREW.
        */
       private void processEventAction(DocumentImpl srcDoc, DocumentImpl destDoc, 
                                       ObjectStore os, ApplyDefConverter adc, ExceptionCode excepCode)
       {
    	   logger.traceEnter();
              String eaIdStr = adc.getEventActionId(); 
              
              String objectStoreIdentity = ((IndependentObjectImpl) srcDoc).getObjectStoreReference().getObjectIdentity();
              ObjectStoreCache osCache = ObjectStoreCache.getObjectStoreCache(objectStoreIdentity);
              
              // Audit PUBLISH_COMPLETE Event
              PublishCompleteEvent evt= EventPersister.createPublishCompleteEventInstance(srcDoc.getObjectStore());
              auditCompleteEvent(srcDoc, osCache, evt, excepCode);
              
              try {
                  if (excepCode == null)
                	  firePublishCompleteEvent(os, osCache, srcDoc, destDoc, evt);
              }catch(Exception ex) {
                     throw new EngineRuntimeException(ex, ExceptionCode.PUBLISH_HANDLER_THREW, null);
              }
              
              // A null or empty action id ends processing after auditing and firing. This return
              // skips traceExit.
              if ( (eaIdStr == null) || (eaIdStr.length() == 0)) return;              
              if (excepCode == null) {
                     Id eaId = new Id(eaIdStr);
                     Id objStoreId = new Id(objectStoreIdentity);
                     // The action is looked up through ActionCache by object store id and action
                     // id, then executed against the same event.
                     EventAction ea = (EventAction)ActionCache.getAction(objStoreId,eaId);              
                     SubscriptionProcessor.execute(objStoreId, evt, null, ea);              
              }
              logger.traceExit();
       }
       
       /**
        * Initializes the event for the source document as a PublishCompleteEvent, records the
        * current principal as the initiating user and posts it with errCode. Any throwable from
        * posting is logged and swallowed, so auditing never aborts a publish or hides the failure
        * complete is about to throw.
        */
       private void auditCompleteEvent(DocumentImpl srcDoc, ObjectStoreCache osCache,
    		   								PublishCompleteEvent evt, ExceptionCode errCode)
       {
    	   logger.traceEnter();
    	   // Audit PUBLISH_COMPLETE Event
              SubscribablePersister.initializedEvent( 
            		  evt, srcDoc, Constants.Class_PublishCompleteEvent, osCache, srcDoc);
              
              ((ObjectChangeEventImpl)evt).set_InitiatingUser(
                     CallState.getCallContext().getSecurityContext().getPrincipal().getName());
       
                     try {
                         SubscriptionProcessor.postEvent(((ObjectChangeEventImpl)evt), errCode, osCache, true);
                     }
                     catch(Throwable t) {
                         logger.error("ERROR: Failed to audit PublishCompleteEvent!", t);
              }
          logger.traceExit();
       }  
       
       /**
        * Replaces each of the nine listed characters with a space and keeps the length unchanged.
        * For example, "Q1/Q2: Plan?" becomes "Q1 Q2  Plan ". Nothing is trimmed, so names can end
        * in spaces, and name must not be null.
        */
       private String createContainmentName(String name)
       {
    	   logger.traceEnter();

    	   //replace characters that are not allowed in a containment name
           char[] INVALID_PATH_CHARS = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
           for ( int i=0; i < INVALID_PATH_CHARS.length ; ++i)  {
                  name = name.replace(INVALID_PATH_CHARS[i], ' ');
           
           }
           logger.traceExit();
           return name;
       }
       
       /**
        * Creates an unsaved instance of the apply definition's class in os, which must be an
        * ObjectStoreImpl for the cast. It then looks up that class's metadata and applies all
        * listed property values, with bNewPubDoc true, followed by the publication name.
        */
       private DocumentImpl createNewPublicationDocument(ObjectStore os, ApplyDefConverter adc) 
       {
    	   logger.traceEnter();
              DocumentImpl pObj;
              String className = adc.getClassDescriptionName();
              if (logger.isDetailTraceEnabled())
                  logger.traceDetail("  creating publication of class: "+className);         
              // Create new publication document
              
              if (logger.isDetailTraceEnabled())
			         logger.traceDetail("  calling EngineObjectFactory.createInstance");          
			  pObj = (DocumentImpl) EngineObjectFactory.createInstance(className, (ObjectStoreImpl)os, null, null);
			  
                //Get ClassInfo
                ObjectReferenceBase oa = pObj.getObjectReference();
                Id dataStoreId = (oa instanceof GlobalIdentity)?ObjectStoreCache.zeroId:EngineObjectFactory.getObjectStoreId(oa);

              	// Trace-only block. It logs the current domain and the resolved data store id,
              	// which helps diagnose a class lookup against the wrong metadata cache.
              	if (logger.isDetailTraceEnabled())
              	{
              		DomainContext domCtx = DomainContext.getCurrent();
              		logger.traceDetail("  domainId: "+domCtx.getId());
              		logger.traceDetail("  domainName: "+domCtx.getSymbolicName());
              		logger.traceDetail("  doc object reference: "+oa);
              		logger.traceDetail("  dataStoreId: "+dataStoreId);
              	}
                ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(dataStoreId);
              	if (logger.isDetailTraceEnabled())
              	{
              		logger.traceDetail("  osc.getObjectStoreName: "+osc.getObjectStoreName());
              		logger.traceDetail("  osc.getObjectStoreId: "+osc.getObjectStoreId());
              	}
                ClassInfo classInfo = osc.getClassInfo(oa.getClassIdentity());
                
              setBasicProperties(pObj, adc, classInfo, true);
              setNameProperty(pObj, adc, classInfo); 
              logger.traceExit();
              return pObj;
       }
       
       /**
        * Checks out the existing publication exclusively and saves with refresh, so
        * get_Reservation yields the new version. It switches that version to the apply
        * definition's class if needed and applies properties and the name. The reservation is
        * saved and returned.
        */
       private DocumentImpl createPublicationVersion(DocumentImpl publication, 
    		   							ApplyDefConverter adc, PTContentConverter ptc) 
       {
    	   logger.traceEnter();
              DocumentImpl doc = null;
              // Check out publication document
              publication.checkout(ReservationType.EXCLUSIVE, null, null, null);

    	      if (logger.isDetailTraceEnabled())
	           logger.traceDetail("  calling publication.save");                     
              publication.save(RefreshMode.REFRESH);        
                 
    	      if (logger.isDetailTraceEnabled())
	           logger.traceDetail("  calling doc.save");
              doc = (DocumentImpl)publication.get_Reservation();
              
              String className = adc.getClassDescriptionName();
              if (logger.isDetailTraceEnabled())
                  logger.traceDetail("  creating publication version of class: "+className);         
              // changeClass runs only when the reservation's class name differs from the apply
              // definition's class, so an unchanged class does not trigger a reclassification.
              if (!doc.getClassName().equals(className))
            	  doc.changeClass(className);

            //Get ClassInfo
              ObjectReferenceBase oa = publication.getObjectReference();
              Id dataStoreId = (oa instanceof GlobalIdentity)?ObjectStoreCache.zeroId:EngineObjectFactory.getObjectStoreId(oa);
              ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(dataStoreId);
              // The class info is looked up by the apply definition's class name rather than by
              // the publication's own class identity, so it matches the reservation after any
              // changeClass.
              ClassInfo classInfo = osc.getClassInfo(className);
              // The value "destination", in any letter case, skips property copying and keeps the
              // values already on the reservation. Any other value applies them with bNewPubDoc
              // false. The setting must be non-null.
              if(!ptc.getRepublishApplyPropertiesFrom().equalsIgnoreCase("destination"))
                  setBasicProperties(doc, adc, classInfo, false); 
              setNameProperty(doc, adc, classInfo);
              
              if (logger.isDetailTraceEnabled())
		           logger.traceDetail("  calling doc.save");
              doc.save(RefreshMode.REFRESH); 
              logger.traceExit();
              return doc;
       }
 
       /**
        * A null or empty publication name leaves the document's name untouched.
        */
       private void setNameProperty(DocumentImpl doc, ApplyDefConverter adc, ClassInfo classInfo) 
       {
    	   logger.traceEnter();
              // Update publication name if specified
              String title = adc.getPublicationName();
              if (logger.isDetailTraceEnabled())
                  logger.traceDetail("  publication name ="+title);
              if (title != null && title.length() > 0)
                     setPublicationNameProperty(doc, title, classInfo); 
              logger.traceExit();
       }
       
       /**
        * Scans the class's properties in index order, and the first one flagged as the name
        * property receives the title. An error on one index is logged as a warning and the scan
        * continues. If no property is flagged, nothing is set.
        */
       private void setPublicationNameProperty(DocumentImpl pubObj, String title, ClassInfo classInfo) 
       {
              PropertiesImpl props = pubObj.getPropertiesImpl();
              int numOfProps = classInfo.getNumProperties();
              if (title != null) {
                 for(int i=0;i < numOfProps; ++i) {
                        try{
                               String propName = classInfo.getPropertyInfo(i).getSymbolicPropertyName();
                               if(classInfo.getPropertyInfo(i).isNameProperty())  {
                                      byte access = 3;
                                      props.putObjectValue(propName,title, access);	
                                      if (logger.isDetailTraceEnabled())
                                          logger.traceDetail("  Set NameProperty="+propName+" with value="+title);
                                      break;
                               }
                        }
                        catch(Throwable t) {
                               logger.warn("WARN: Failed to augment publication object: " , t);
                        }
                 }
              }       	
       }

       /**
        * Writes each property node from the apply definition, read as name, value and, for
        * multi-valued properties, a values child, using the class metadata for type, settability
        * and cardinality. A null property list returns without changes.
        */
       private void setBasicProperties(DocumentImpl publication, 
    		   							ApplyDefConverter adc, 
						    		   	ClassInfo classInfo,
						    		   	boolean bNewPubDoc) 
       {
    	   logger.traceEnter();
              Iterator it;
              PublishXMLNode propNode, valuesNode;
              String propName, valueInString;
              Properties props = publication.getProperties();           
              List propNodes = adc.getProperties();
              
              if(propNodes == null)
              {
                  if (logger.isDetailTraceEnabled())
                      logger.traceDetail("  publication properties is NULL ");
                  return;
              }
              
              if (logger.isDetailTraceEnabled())
                  logger.traceDetail("  publication properties size: "+propNodes.size());

              for ( it = propNodes.iterator(); it.hasNext(); ) {
                  propNode = (PublishXMLNode)it.next();
                  propName = PublishXMLUtil.getValue(propNode, "name");
                  valueInString = PublishXMLUtil.getValue(propNode, "value");
                 
                  PropertyInfo propInfo = classInfo.getPropertyInfo(propName);		                     
                  if (logger.isDetailTraceEnabled())
                  {
                        if (propInfo.getSettability() == 3)
                            logger.traceDetail("  propName= "+propName+", propSettability=READ_ONLY");          
                        if (propInfo.getSettability() == 2)
                            logger.traceDetail("  propName= "+propName+", propSettability=SETTABLE_ONLY_ON_CREATE");          
                        if (propInfo.getSettability() == 1)
                            logger.traceDetail("  propName= "+propName+", propSettability=SETTABLE_ONLY_BEFORE_CHECKIN");          
                        if (propInfo.getSettability() == 0)
                             logger.traceDetail("  propName= "+propName+", propSettability=READ_WRITE");          
                  }
                  
                 // new documents take all properties; new versions only those settable before checkin or read/write
                 if ( (bNewPubDoc || propInfo.getSettability() == 1) || 
                		 (bNewPubDoc || propInfo.getSettability() == 0) ) {
                     // SINGLE properties use the node's value attribute. Anything else reads the
                     // nested values node as a list.
                     if (propInfo.getCardinality() == Cardinality.SINGLE)
                         putSinglePropertyValue(props, propInfo, propName, valueInString);
                     else {
                         valuesNode = PublishXMLUtil.getNode(propNode, "values");
                         putPropertyValueList( props, propInfo, propName, valuesNode);
                     }
                 }
                 	 
              }
              logger.traceExit();
       }
       
       /**
        * Converts the value nodes to a typed list by the property's data type and puts it on the
        * properties. Null or empty entries are dropped, so a list of only empty values stores an
        * empty list. A missing or empty value list stores a typed null. Binary and other unlisted
        * types throw E_BAD_PARAMETER.
        */
       private void putPropertyValueList(Properties props, 
										   PropertyInfo propInfo, 
				                           String propName, 
				                           PublishXMLNode valuesNode) 
       {
    	   logger.traceEnter();
              List valueList = PublishXMLUtil.getListByName(valuesNode,"value");
              if (valueList != null && valueList.size() != 0) {
                     List valueCollection = null;
                  
                     switch ( propInfo.getDataType() ) {
                           case TypeID.BOOLEAN_AS_INT: {
                                  BooleanList typedList = Factory.BooleanList.createList();
                                  for  (Iterator it = valueList.iterator();it.hasNext();  ) {
                                         String  valueInString = 
                                         ((PublishXMLNode)(it.next())).getValue();
                                         if ((valueInString != null) && (valueInString.length() > 0))
                                      	   typedList.add(Boolean.valueOf(valueInString));
                                  }
                                  props.putValue(propName, typedList);
                                  break;
                           }
                           case TypeID.DATE_AS_INT: {
                                  DateTimeList typedList = Factory.DateTimeList.createList();
                                  for ( Iterator it = valueList.iterator(); it.hasNext(); ) {
                                         String  valueInString =  
                                      	 ((PublishXMLNode)(it.next())).getValue();
                                         try {
                                                if( valueInString != null && valueInString.length() > 0) {
                                                       // Removes the character at index 22, so an offset
                                                       // like +hh:mm after a 19-character date-time becomes
                                                       // +hhmm, which the Z pattern accepts. Values shorter
                                                       // than 23 characters throw inside the try and are
                                                       // reported as E_BAD_PARAMETER.
                                                       String timeString = valueInString.substring(0,22) + valueInString.substring(23);
                                                       // A new formatter is made for each value, so no
                                                       // SimpleDateFormat instance is shared between calls.
                                                       DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                                       java.util.Date dateVal = dateFormat.parse(timeString);
                                                       typedList.add(dateVal);
                                                }
                                         }
                                         catch(Exception ex){
                                                logger.error("ERROR: Failed to get date from string - " + valueInString);
                                                throw new EngineRuntimeException(ex, ExceptionCode.E_BAD_PARAMETER, 
                                                                                 new Object[]{propName, valueInString});
                                         }
                                  }
                                  props.putValue(propName, typedList);
                                  break;
                           }
                           case TypeID.DOUBLE_AS_INT: {
                                  Float64List typedList = Factory.Float64List.createList();
                           	
                                  for ( Iterator it = valueList.iterator(); it.hasNext(); ) {
                                         String valueInString = 
                                      	 ((PublishXMLNode)(it.next())).getValue();                                     
                                         if( valueInString != null && valueInString.length() > 0)
                                      	   typedList.add(new Double(valueInString));
                                  }
                                  props.putValue(propName, typedList);
                                  break;
                           }
                           case TypeID.GUID_AS_INT: {
                                  // GUID and string lists are built through the raw List variable
                                  // and cast to IdList or StringList when put, so the typed
                                  // putValue overload is chosen.
                                  valueCollection = Factory.IdList.createList();
                                  for ( Iterator it = valueList.iterator(); it.hasNext(); ) {
                                         String valueInString =   
                                      	 ((PublishXMLNode)(it.next())).getValue();
                                         if( valueInString != null && valueInString.length() > 0)
                                      	   valueCollection.add( (new Id(valueInString)) );
                                  }
                                  props.putValue(propName, (IdList)valueCollection);
                                  break;
                           }
                           case TypeID.LONG_AS_INT: {
                                  Integer32List typedList = Factory.Integer32List.createList();
                                  
                                  for ( Iterator it = valueList.iterator(); it.hasNext(); ) {
                                         String valueInString =   
                                         ((PublishXMLNode)(it.next())).getValue();
                                         if( valueInString != null && valueInString.length() > 0)
                                      	   typedList.add( (new Integer(valueInString)) );
                                  }
                                  props.putValue(propName, typedList);
                                  break;
                           }
                           case TypeID.STRING_AS_INT: {
                                  valueCollection = Factory.StringList.createList();
                                  for ( Iterator it = valueList.iterator(); it.hasNext(); ) {
                                         String valueInString =  
                                      	 ((PublishXMLNode)(it.next())).getValue();
                                         if( valueInString != null && valueInString.length() > 0)
                                      	   valueCollection.add( valueInString);
                                  }
                                  props.putValue(propName, (StringList)valueCollection);
                                  break;
                           }
                           default:
                                  throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{propName});
                     }
            	  
              }
              else { //list == empty or null 
                  // Each case casts null to the property's list type, so that the matching typed
                  // putValue overload is chosen and the property is cleared.
                  switch ( propInfo.getDataType() ) {
	                  case TypeID.BOOLEAN_AS_INT: {  
	                         props.putValue(propName, (BooleanList)null);
	                         break;
	                  }
	                  case TypeID.DATE_AS_INT: {  
	                         props.putValue(propName, (DateTimeList)null);
	                         break;
	                  }
                      case TypeID.DOUBLE_AS_INT: {
	                         props.putValue(propName, (Float64List)null);
	                         break;
                      }
	                  case TypeID.GUID_AS_INT: {  
	                         props.putValue(propName, (IdList)null);
	                         break;
		              }
		              case TypeID.LONG_AS_INT: {
	                         props.putValue(propName, (Integer32List)null);
	                         break;
                      }
                      case TypeID.STRING_AS_INT: {
                          props.putValue(propName, (StringList)null);
                          break;
                      }
                      default: {
                          throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{propName});
                      }
                  }
              }
              logger.traceExit();
       }
       
            
       /**
        * A null or empty string clears the property with a typed null. Otherwise the string is
        * converted by data type: bytes, boolean, date, double, Id, integer or string. Unlisted
        * types throw E_BAD_PARAMETER, and unlike the list version, binary is supported here.
        */
       private void putSinglePropertyValue(Properties props,
      			   							 PropertyInfo propInfo, 
      			   							 String propName,
      			   							 String propValueInString)
       {
    	   logger.traceEnter();
              if ( (propValueInString == null) || (propValueInString.length() == 0)) {        	   
	              switch( propInfo.getDataType()) {
		                     case TypeID.BINARY_AS_INT: {
		                            props.putValue(propName, (byte[]) null);
		                            break;
		                     }
		                     case TypeID.BOOLEAN_AS_INT: {
		                            props.putValue(propName, (Boolean) null);
		                            break;
		                     }
		                     case TypeID.DATE_AS_INT: {
		                            props.putValue(propName, (java.util.Date) null);
		                            break;
		                     }
		                     case TypeID.DOUBLE_AS_INT: {
		                            props.putValue(propName, (Double) null);
		                            break;
		                     }
		                     case TypeID.GUID_AS_INT: {
		                            props.putValue(propName, (Id) null);
		                            break;
		                     }
		                     case TypeID.LONG_AS_INT: {
		                            props.putValue(propName, (Integer) null);
		                            break;
		                     }
		                     case TypeID.STRING_AS_INT: {
		                            props.putValue(propName, (String) null);
		                            break;
		                     }
		                     default: {
                                 throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{propName, propValueInString});
		                     }
		             }
        	  
           
            }
        	  //single object w/value
        	  else {
		             switch( propInfo.getDataType()) {
			                     case TypeID.BINARY_AS_INT: {
			                            byte[] binValue;
			                            try {
			              	               // Encodes with the JVM's default charset, so the stored
			              	               // bytes depend on that platform setting. The catch is
			              	               // there because getBytes(String) declares
			              	               // UnsupportedEncodingException.
			              	               binValue = propValueInString.getBytes(Charset.defaultCharset().name());
			                             }
			                            catch ( UnsupportedEncodingException  ex) {
				                            logger.error("ERROR: Failed to get binary value from string - " + propValueInString 
																			    	+ " Exception=" + ex.getMessage());
			                               throw new EngineRuntimeException(ex, ExceptionCode.E_BAD_PARAMETER, 
			                                       new Object[]{propName, propValueInString}); 
			                             }
			                     props.putValue(propName, binValue);
			                            break;
			                     }
			                     case TypeID.BOOLEAN_AS_INT: {
			                         // Boolean.valueOf yields true only for "true" in any letter
			                         // case. Any other text, such as "yes", stores false.
			                         props.putValue(propName, Boolean.valueOf(propValueInString));
			                            break;
			                     }
			                     case TypeID.DATE_AS_INT: {
			                            java.util.Date date = null;
			                            try {
			                                   // Same offset-colon removal as the list case. Short
			                                   // or unparsable strings become E_BAD_PARAMETER
			                                   // carrying the property name and value.
			                                   String timeString = propValueInString.substring(0,22) + 
			                                                      propValueInString.substring(23);
			                                   DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			                                   date = dateFormat.parse(timeString);
			                            }
			                            catch(Exception ex){
							                  logger.error("ERROR: Failed to get date from string - " + propValueInString 
							                   								                   							+ " Exception=" + ex.getMessage());                         
			                                   throw new EngineRuntimeException(ex, ExceptionCode.E_BAD_PARAMETER, 
			                                           new Object[]{propName, propValueInString}); 
			                            }
			                            props.putValue(propName, date);
			                            break;
			                     }
			                     case TypeID.DOUBLE_AS_INT: {			                     
			                            props.putValue(propName, new Double(propValueInString));
			                            break;
			                     }
			                     case TypeID.GUID_AS_INT: {
			                            props.putValue(propName, new Id(propValueInString));
			                            break;
			                     }
			                     case TypeID.LONG_AS_INT: {
			                      props.putValue(propName, new Integer(propValueInString));
			                            break;
			                     }
			                     case TypeID.STRING_AS_INT: {
			                      props.putValue(propName, propValueInString);
			                            break;
			                     }
			                     default: {
			                         throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[]{propName, propValueInString});
			                     }
		             }
             }
             logger.traceExit();
       }
       
       /**
        * Fills the event with the source object, as both SourceObject and OriginalObject, and with
        * the destination's version series id. It then runs subscription pre-processing and
        * post-processing for that single event in the object store's DB context. Errors are logged
        * and rethrown.
        */
       private void firePublishCompleteEvent(ObjectStore objStore,
                                             ObjectStoreCache osCache,
                                             IndependentObject srcObj, 
                                             DocumentImpl destObj,
                                             PublishCompleteEvent evt) throws Exception
       {
    	   logger.traceEnter();
              DBStatementList subStmtList = null;
              try {
                     ((PublishCompleteEventImpl) evt).getPropertiesImpl().putValue("SourceObject", srcObj );
                     ((PublishCompleteEventImpl) evt).getPropertiesImpl().putValue("OriginalObject", srcObj );
                     ((PublishCompleteEventImpl) evt).getPropertiesImpl().putValue("VersionSeriesId", destObj.getVersionSeriesId());  
                     
                     // Get source object class info for subscription processing
                     ClassInfo classInfo = osCache.getClassInfo(srcObj.getObjectReference().getClassIdentity());
                     
                     ArrayList eventList = new ArrayList();
                     DBContext dbContext = CallState.getCallContext().getDBContext(objStore.getObjectReference());
                     SubscriptionProcessor subProc = new SubscriptionProcessor();
                     eventList.add(evt);
                     // Pre-processing may return no statement. The statement list is then left
                     // null, and post-processing is still called with that null list.
                     DBStatement subStatement = subProc.preProcessSubscriptions(dbContext, srcObj, eventList, classInfo);
                     if (subStatement != null) {
                            subStmtList = new DBStatementList(dbContext);
                            subStmtList.addStatement(subStatement);
                     }
                     subProc.postProcessSubscriptions(dbContext, subStmtList, eventList, classInfo);
              }
              catch(Exception e) {
                     logger.error("ERROR: Failed to fire publish complete event!", e);
                     throw e;
              }
              finally {
                     // The statement list is closed whether or not processing succeeded. A failure
                     // while closing is only logged, so it cannot replace an exception already in
                     // flight.
                     try {
                         if (subStmtList != null)
                            subStmtList.close();
                     }
                     catch(Throwable t) {
                            logger.warn("ERROR: failed to close db statement list.");
                     }
              }
              logger.traceExit();
       }
}
