/*
 * Persists publish requests, filling in their defaults and checks before the base persister writes
 * them. On create, preExecuteChange checks that the caller may publish the input document and
 * takes the publish template either from the request or from the publication info of an existing
 * publication. It then fills style template, status, request type, output folder, initiating user
 * and a rebuilt ApplyDefinition. On delete, a request whose status value is 2 is marked deleting
 * and handled as an update instead. initializeNewObject supplies a retry count from the publishing
 * configuration, and the insert and update builders set next_retry_date.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.PublishingStatus;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.publishing.PublishTemplate;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.PublishRequestImpl;
import com.fentanix.apiimpl.core.PublishStyleTemplateImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.publish.PTContentConverter;
import com.fentanix.engine.publish.PublicationInfoConverter;
import com.fentanix.engine.publish.PublishOptionsConverter;
import com.fentanix.engine.publish.PublishRequestManager;
import com.fentanix.engine.publish.PublishUtil;
import com.fentanix.engine.queueitem.QueueDispatcher;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.Logger;

import java.io.UnsupportedEncodingException;

/**
 * The persister for a PublishRequest object.
 *
 */
public class PublishRequestPersister extends SubscribablePersister
{
    private static final Logger logger = Logger.getLogger(PublishRequestPersister.class, SubSystem.Publish);

    /**
     * Reset all members
     */
    public void reset()
    {
        super.reset();
    }
    
    /**
     * ApplyDefinition may be set on create.
     */
    protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
    {
        String propName = propInfo.getSymbolicPropertyName();
        // ApplyDefinition is exempt from the read-only check only on create. On any update it goes
        // through the base rule.
        if (isCreate && "ApplyDefinition".equals(propName)) 
        {
            return;
        }
        
        super.checkForReadOnlyUpdate(propInfo, isCreate);
    }

    /**
     * Fills in defaults on create and marks in-progress requests as deleting on delete.
     */
    protected void preExecuteChange()
    {
        if (ExecuteChangeOperation.CREATE == executeChangeOp) 
        {
            Document srcDoc = ((PublishRequestImpl)obj).get_InputDocument();
            // Access is checked first, so a caller without publish rights fails before any
            // template, folder or publication is fetched.
            checkPublishAccess(srcDoc);
            Property publicationProp = ((PublishRequestImpl)obj).getDirtyProperty( "PublicationDocument" );
            // Type 1 means no PublicationDocument was set on this request, and the template comes
            // from the request. Type 2 means a publication is being republished, and the template
            // comes from its publication info. This value also seeds the bits of
            // PublishRequestType.
            int type = (publicationProp == null)?1:2; 
            String opts = null;
            // The caller's ApplyDefinition is read only as input options here. It is replaced
            // later by the rebuilt definition.
            if (obj.getProperties().isPropertyPresent("ApplyDefinition"))
            {
                opts = ((PublishRequestImpl)obj).get_ApplyDefinition();
            }
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail(" publishOptions: "+opts);
            }
            PublishOptionsConverter poc = PublishOptionsConverter.getInstance(opts);
            PublishTemplate pt = null;
            PublicationInfoConverter pic = null;
            Document publication = null;
            if (type == 1)
            {
                pt = ((PublishRequestImpl)obj).get_PublishTemplate();
            }
            else
            {
                //get the PublicationInfo from the publication parameter
                //if it's not set, that's an error
                publication = (Document)publicationProp.getObjectValue();
                logger.info(" retrieve publication from publication prop, pub title="+publication.get_Name());
                byte[] pubInfo = publication.get_PublicationInfo();
                // A publication without publication info cannot yield a template, so the request
                // fails instead of continuing with no template.
                if (pubInfo == null)
                {
                    logger.error(" Error: publicationInfo is not set in published doc, title="+publication.get_Name());
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                }
                else
                {
                    String xmlString = null;
                    try
                    {
                        // The stored bytes are decoded as UTF-16LE XML. That charset is one every
                        // Java runtime must support, so the catch below is not expected to run.
                        xmlString = new String(pubInfo, "UTF-16LE");
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        logger.error("Failed to encode UTF-16LE for publication info.");
                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    }
                    pic = PublicationInfoConverter.getInstance(xmlString);
                    //get the publish template from this pubInfo
                    Id ptVSId = pic.getPublishTemplateVSId();
                    // The template is fetched by its version series id, and the series' current
                    // version is used. A template revised since the first publish therefore
                    // applies its newest version.
                    VersionSeries vs = Factory.VersionSeries.fetchInstance(srcDoc.getObjectStore(), ptVSId, null);
                    //get the "current" version of this
                    pt = (PublishTemplate)vs.get_CurrentVersion();
                    ((PublishRequestImpl)obj).set_PublishTemplate(pt);
                }
            }
            
            // At this point pt is set on both paths. The converter built from it drives request
            // type, output folder and the rebuilt ApplyDefinition below.
            PTContentConverter ptc = PublishUtil.getPTContentConverter(pt);
            //refresh the pt with style template & template name
            pt.refresh(new String[] {"StyleTemplate", "Name"});
            //then the PublishStyleTemplate, unless the request names one, is set from the style template set for pt
            if (false == obj.getProperties().isPropertyPresent("PublishStyleTemplate")) {
                // Used only when the request names no style template. The value comes from the
                // StyleTemplate just refreshed on the template.
                PublishStyleTemplateImpl pst = (PublishStyleTemplateImpl)pt.getProperties().getObjectValue("StyleTemplate");
                ((PublishRequestImpl)obj).set_PublishStyleTemplate(pst);
            }
            
            // A new request without an explicit status starts as queued.
            if (false == obj.getProperties().isPropertyPresent("PublishingStatus")) {
                ((PublishRequestImpl)obj).set_PublishingStatus(PublishingStatus.PUBLISHING_IN_QUEUE);
            }
            
            // The type is computed only when the caller gave none. A caller-supplied
            // PublishRequestType bypasses the flag bits and the republish current-version check in
            // setupPublishRequestType.
            if (false == obj.getProperties().isPropertyPresent("PublishRequestType")) {
                setupPublishRequestType(publication, type, ptc);
            }
            
            if (false == obj.getProperties().isPropertyPresent("OutputFolder")) {
                Folder pubFldr = null;
                // A fresh publish resolves the folder from options and template content. A
                // republish takes the folder id stored in the publication info.
                if (publicationProp == null)
                {
                    pubFldr = getOutputFolder(poc, ptc);
                    ((PublishRequestImpl)obj).set_OutputFolder(pubFldr);
                }
                else
                {
                    pubFldr = getOutputFolder(poc, pic);
                    ((PublishRequestImpl)obj).set_OutputFolder(pubFldr);
                }
            }
            
            // The ApplyDefinition is always overwritten, even when the caller supplied one. It is
            // rebuilt from the source document, options, template content and, for republish, the
            // publication.
            String xml = PublishUtil.createApplyDefinition(srcDoc, poc, ptc, publication);
            ((PublishRequestImpl)obj).set_ApplyDefinition(xml);
            
            if (false == obj.getProperties().isPropertyPresent("InitiatingUser")) {
                // Set a default value.
                String initUser = CallState.getCallContext().getSecurityContext().getPrincipal().getName();
                ((PublishRequestImpl)obj).set_InitiatingUser(initUser);
                
            }
        }
        else if (ExecuteChangeOperation.DELETE == executeChangeOp)
        {
            //a request still in progress is marked as deleting and updated instead of deleted
            logger.traceDetail("Deleting PublishRequest "+obj.getObjectId());
            // The status is read without a null check, so a deleted request is expected to carry a
            // status.
            PublishingStatus pStatus = ((PublishRequestImpl)obj).get_PublishingStatus();
            if (pStatus.getValue() == 2)
            {
                ((PublishRequestImpl)obj).set_PublishingStatus(PublishingStatus.PUBLISHING_DELETING);
                // Switching the operation to UPDATE before the base call below makes the base
                // persister write the deleting status instead of removing the row. Any other
                // status value leaves the delete as a delete.
                super.executeChangeOp = ExecuteChangeOperation.UPDATE;
            }
            
        }
        
        // Runs after the defaults and the operation switch, so the base persister sees the
        // completed properties and the final operation. The listener for this object store is
        // registered on every operation that reaches here.
        super.preExecuteChange();
        PublishRequestManager.registerListener(getObjectStoreId());
        
    }
    
    /**
     * Set up default values of RetryCount property.
     */
    protected void initializeNewObject(Create ca)
    {
        // A caller-supplied RetryCount is kept. Otherwise the value comes from the publishing
        // configuration before the base initialization runs.
        if (false == obj.getProperties().isPropertyPresent("RetryCount")) {
            int retryCount = QueueDispatcher.getGCDValue(ServerConfigHelper.getConfigObject(GCDObjectType.PUBLISHING_CONFIGURATION), GCDAttributeId.QUEUEITEM_RETRY_COUNT, "Publish request retry count",1, logger);
            ((PublishRequestImpl)obj).set_RetryCount(retryCount);
        }
        
        super.initializeNewObject(ca);
    }
    
    /**
     * check whether user is allowed to publish
     * @param doc
     */
    private void checkPublishAccess(Document doc)
    {
        Integer access = ((EngineObjectImpl)doc).getInternalAccessAllowed();
        // A null access value is treated as denied. Only a value that SecurityServer accepts for
        // publishing returns normally.
        if ( (access != null) && (SecurityServer.doesAccessAllowPublish(access)) )
        {
            return;
        }
        
        throw new EngineRuntimeException( ExceptionCode.E_ACCESS_DENIED, null,ExceptionContext.PERSIST_OBJECT_ACCESS_DENIED, null );
    }
    
    /**
     * get the output folder stored in the publication info
     * @param poc
     * @param pic
     * @return the output folder
     */
    private Folder getOutputFolder(PublishOptionsConverter poc, PublicationInfoConverter pic)
    {
        Folder pubFldr = null;
        // The publish options are not consulted here. A republish always goes to the folder
        // recorded in the publication info.
        Id pubFldrId = pic.getOutputFolderId();
        pubFldr = Factory.Folder.fetchInstance(obj.getObjectStore(), pubFldrId, null);
        
        return pubFldr;
    }

    /**
     * get pubOutputFolder if passed through applyDefinition, otherwise retrieved from the publish template
     * the folder id will be used first (if both defined)
     * @param poc
     * @param ptc
     * @return the output folder
     */
    private Folder getOutputFolder(PublishOptionsConverter poc, PTContentConverter ptc)
    {
        Folder pubFldr = null;
        String idStr = poc.getOutputFolderId();
        String name = poc.getOutputFolderName();
        // The order of precedence is: option folder id, option folder name, template folder id,
        // template folder name. If none is set, the request fails. For example, options with only
        // a name and a template with an id fetch the folder by the option's name.
        if (idStr == null)
        {
            //check in the poc the name
            if (name != null)
            {
                pubFldr = Factory.Folder.fetchInstance(obj.getObjectStore(), name, null);
            }
            else
            {
                //get the ptc output folder id
                idStr = ptc.getPublishOutputFolderId();
                if (idStr == null)
                {
                    //get the folder name
                    name = ptc.getPublishOutputFolderName();
                    if (name == null)
                    {
                        //no output folder
                        logger.error(" Error: No Output Folder found for publishing.");
                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    }
                    else
                    {
                        pubFldr = Factory.Folder.fetchInstance(obj.getObjectStore(), name, null);
                    }
                }
                else
                {
                    // The template's id string is parsed into an Id. Like the option id below, it
                    // wins over any name.
                    pubFldr = Factory.Folder.fetchInstance(obj.getObjectStore(), new Id(idStr), null);
                }
            }
        }
        else
        {
            pubFldr = Factory.Folder.fetchInstance(obj.getObjectStore(), new Id(idStr), null);
        }
        
        return pubFldr;
        
    }
    
    private void setupPublishRequestType(Document publication, int type, PTContentConverter ptc)
    {
        
        // Bits are ORed onto the base type. For example, a republish (2) of a source-dependent
        // template gives 2 | 0x40 = 0x42. If the publication is versioned with versionandkeep, the
        // result becomes 0x42 | 4 = 0x46.
        if (ptc.getIsSourceDependent())
        {
            type |= 0x40;
        }
        
        // For a fresh publish (no publication), only the base type and the 0x40 bit can be set.
        if (publication != null)
        {
            boolean versioned = publication.get_IsVersioningEnabled();
            if (versioned)
            {
                // The republish type is compared without regard to case. Each matching string sets
                // its own bit: versionandkeep 4, versionandremove 8, addandkeep 0x10, addandremove
                // 0x20.
                if (ptc.getVersionableRepublishType().equalsIgnoreCase("versionandkeep"))
                {
                    type |= 4;
                }
                if (ptc.getVersionableRepublishType().equalsIgnoreCase("versionandremove"))
                {
                    type |=  8;
                }
                if (ptc.getVersionableRepublishType().equalsIgnoreCase("addandkeep"))
                {
                    type |=  0x10;
                }
                if (ptc.getVersionableRepublishType().equalsIgnoreCase("addandremove"))
                {
                    type |=  0x20;
                }
                //check to see if the source document is current version
                //if it's for republish purpose and its not the current, throw to fail the request
                if ( (type & 4) > 0 ||
                     (type & 8) > 0 )
                {
                    // When bit 4 or 8 is set, the publication must be its current version and not
                    // reserved, or the request fails before the type is stored.
                    if (! publication.get_IsCurrentVersion() || publication.get_IsReserved())
                    {
                        logger.error(" Error: Publication being republished is not current version.");
                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    }
                }
            }
            else
            {
                //non-versionable
                if (ptc.getNonversionableRepublishType().equalsIgnoreCase("addandkeep"))
                {
                    // Non-versioned publications can only get the add bits (0x10, 0x20). The
                    // version bits and the current-version check apply only to versioned ones.
                    type |=  0x10;
                }
                if (ptc.getNonversionableRepublishType().equalsIgnoreCase("addandremove"))
                {
                    type |=  0x20;
                }
            }
        }
        
        ((PublishRequestImpl)obj).set_PublishRequestType(type);

    }
    
    /**
     * Set the scheduling date on insert.
     */
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        // Every inserted request is scheduled at the database's current UTC time, so it is
        // eligible right away.
        super.buildInsertStatements(sql);
        
        // Set scheduling date
        sql.addInsertOrUpdateExpr("next_retry_date", sql.getDBContext().getCurrentUTCDateFunction());
    }
    
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        // The property is captured before the base builder runs, so its dirty state is read from
        // this same object afterwards.
        PropertyImpl permsProp = (PropertyImpl)obj.getProperty( "RetryCount");
        
        super.buildUpdateStatements(sql);

        // When the retry count changes, we need to update the scheduling date.
        if (permsProp != null && permsProp.isDirty())
        {
            int retryCount = permsProp.getInteger32Value();
            
            // A dirty retry count above zero reschedules the request to the database's current UTC
            // time. A count of zero or less leaves next_retry_date as it was.
            if (retryCount > 0)
            {
                // Set scheduling date
                sql.addInsertOrUpdateExpr("next_retry_date", sql.getDBContext().getCurrentUTCDateFunction());
            }
        }
    }

}
