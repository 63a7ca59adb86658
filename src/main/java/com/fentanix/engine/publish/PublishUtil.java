/*
 * Builds the XML strings that drive a publish request, and copies a DITA compound document tree
 * from the object store to local disk. For the apply definition, createApplyDefinition has
 * buildApplyDefTree assemble a PublishXMLNode tree from the request options, the publish template
 * converter, the source document and, on republish, the existing publication; buildXMLString then
 * serializes that tree. createPublicationInfo follows the same build-then-serialize path for four
 * ids. Serialization appends values verbatim, so any escaping happens when a node's value is set.
 * For the filesystem copy, the child-document graph is walked to collect ids, and each document is
 * then fetched, placed under the working directory at its one folder path, and written out.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DocumentSet;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.publishing.PublishTemplate;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateless helper: every field and method is static, so callers use it without creating an
 * instance.
 */
public class PublishUtil 
{
    private static final Logger logger = Logger.getLogger(PublishUtil.class, SubSystem.Publish);
    
    // Default PublishRequestHandler class names
    public static final String DEFAULT_HTML_PROVIDER_ID = "PublishRequestHTMLHandler";
    public static final String DEFAULT_PDF_PROVIDER_ID = "PublishRequestPDFHandler";
    public static final String DEFAULT_DITA_PDF_PROVIDER_ID = "PublishRequestDITAPDFHandler";
    
    // Publish request types
    public static final int PR_TYPE_NEW             = 1;
    /**
     * Each request type is a distinct power of two (1, 2, 4 … 64), so several can be OR-ed into
     * one int and tested with a bitwise AND. The mask has the same value as
     * PR_TYPE_ISSOURCEDEPENDENT, so (type & ISSOURCEDEPENDENT_MASK) != 0 exactly when that flag is
     * set.
     */
    public static final int PR_TYPE_REPUBLISH       = 2;
    public static final int PR_TYPE_VERSIONKEEP     = 4;
    public static final int PR_TYPE_VERSIONREMOVE   = 8;
    public static final int PR_TYPE_ADDKEEP         = 16;
    public static final int PR_TYPE_ADDREMOVE       = 32;
    public static final int PR_TYPE_ISSOURCEDEPENDENT = 64;
    public static final int ISSOURCEDEPENDENT_MASK  = 64;
    
    /**
     * Returns the template's single content element, loading the content properties first if the
     * template object does not carry them yet. Zero elements and two or more elements both end in
     * PUBLISH_BAD_PUBLISH_TEMPLATE, with the template name as the argument.
     */
    public static ContentTransfer getPublishTemplateContent(PublishTemplate template)
    {
        // The refresh runs only when ContentElements is missing, so a template fetched with
        // content already loaded costs no extra round trip. Size, retrieval name and content type
        // are requested alongside it, and the trace logging in getPTContentConverter reads
        // retrieval name and content type from the element.
        if (false == template.getProperties().isPropertyPresent("ContentElements"))
        {
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty(
                    1, null, null, "ContentElements", null);
            pf.addIncludeProperty(
                    1, null, null, "ContentSize", null);
            pf.addIncludeProperty(
                    1, null, null, "RetrievalName", null);
            pf.addIncludeProperty(
                    1, null, null, "ContentType", null);
            template.refresh(pf);
        }
        
        ContentElementList cel = template.get_ContentElements();
        int size = cel.size();
        // do not support more than one content element in publish template
        if (size != 1)
        {
            logger.error("ERROR: Expect exactly one content element in publish " +
                    "template " + template.get_Name());
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_TEMPLATE,
                    null, ExceptionContext.PUBLISH_CONTENT_READ_ERROR, 
                    new Object[] {template.get_Name()});
        }

        // The size check above guarantees index 0 exists. The cast assumes the element is a
        // ContentTransfer rather than another content element kind.
        return (ContentTransfer) cel.get(0);
    }
    
    /**
     * Resolves the template's one content element, traces its retrieval name and content type when
     * detail tracing is on, and hands the element to PTContentConverter.getInstance. Any failure
     * from getPublishTemplateContent propagates unchanged.
     */
    public static PTContentConverter getPTContentConverter(PublishTemplate pt)
    {
        ContentTransfer ct = null;
                
        ct = getPublishTemplateContent(pt);

        if (logger.isDetailTraceEnabled())
        {
            Properties props = ct.getProperties();
            
            // log some properties for debugging
            String retrievalName = props.get("RetrievalName").getStringValue();
            logger.traceDetail("  PublishTemplate content retrieval name: " +
                    retrievalName);
            
            String contentType = props.get("ContentType").getStringValue();
            logger.traceDetail("  PublishTemplate content type: " +
                    contentType);
        }
                
        return PTContentConverter.getInstance(ct);
    }
    
    /**
     * Produces the apply-definition XML as a string with no XML declaration, beginning with the
     * publishapplydefinition element. All inputs go to buildApplyDefTree; a null publication marks
     * a first publish and a non-null one a republish.
     */
    public static String createApplyDefinition(Document srcDoc,
            PublishOptionsConverter poc, PTContentConverter ptc,
            Document publication)
    {
        PublishXMLNode root = buildApplyDefTree(srcDoc, poc, ptc, publication);
        
        StringBuffer xmlBuffer = new StringBuffer();
        buildXMLString(root, xmlBuffer);
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("  applyDef XML: " + xmlBuffer.toString());
        }
        
        return xmlBuffer.toString();
    }
    
    /**
     * Builds a flat publicationinfo element with four children in fixed order. The ids are stored
     * as given and not passed through escapeXML. A null argument still yields its element, written
     * empty, for example <styletemplateid></styletemplateid>.
     */
    public static String createPublicationInfo(String outputFolderId,
            String publishTemplateId, String publishTemplateVSId,
            String styleTemplateId)
    {
        PublishXMLNode root = new PublishXMLNode("publicationinfo");
        
        addStringValueNode(root, "outputfolderid", outputFolderId);
        addStringValueNode(root, "publishtemplateid", publishTemplateId);
        addStringValueNode(root, "pubtemplversionseriesid", publishTemplateVSId);
        addStringValueNode(root, "styletemplateid", styleTemplateId);
        
        // Following the pattern used throughout this class, setupChildMap is called on a node only
        // after all its children are attached.
        PublishXMLUtil.setupChildMap(root);
        
        StringBuffer xmlBuffer = new StringBuffer();
        buildXMLString(root, xmlBuffer);
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("  publication info XML: " + xmlBuffer.toString());
        }
        
        return xmlBuffer.toString();
    }
    
    /**
     * Download complete compound document from server and preserve the folder structure.
     * Files already written during this call are kept, older files are deleted
     * and re-downloaded.
     * @return a File pointing at the DITA map
     */
    public static File copyCompoundDocumentToFilesystem(Document ditamap, String workingDirectory)
    {
    	// 1. Create the DITA_WORKING_DIR.
    	File workingDir = new File(workingDirectory);
    	// mkdirs creates any missing parents as well. A false result (no permission, or a file in
    	// the way) aborts the copy before anything is downloaded.
    	if (!workingDir.exists()) {
    		boolean fSuccess = workingDir.mkdirs();
    		if (!fSuccess)
    			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
    					"Cannot create DITA working directory in filesystem: " + workingDirectory);
    	}
		
    	// The dita_ot_temp directory is created inside the working directory up front. Creation
    	// failure is fatal in the same way as for the working directory.
    	File ditaotTemp = new File(workingDirectory + "/dita_ot_temp");
    	if (!ditaotTemp.exists()) {
    		boolean fSuccess = ditaotTemp.mkdirs();
    		if (!fSuccess)
    			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
    					"Cannot create DITA OT temp directory  in filesystem: " + ditaotTemp.getAbsolutePath());
    	}

    	// This timestamp is taken before any file is written. doCopyCompoundDocumentToFilesystem
    	// compares each existing file's modification time against it to tell files written during
    	// this call from files left by earlier runs.
    	Date now = new Date();
    	
        // 2. Get list of Id's.
    	ditamap.refresh(new String[] {"ChildDocuments", "Id", "ObjectStore"});
    	// Keys are document Ids and values are the component type string, either "ditamap" or
    	// "ditacomponent". Because it is a HashMap, documents are later downloaded in no fixed
    	// order.
    	Map ditaDocs = new HashMap();
    	
    	// The root is inserted first with type "ditamap". If a descendant links back to it, the
    	// containsKey check keeps that type and does not overwrite it with "ditacomponent".
    	retrieveCompoundDocumentStructure(ditamap, ditaDocs, "ditamap");
    	
    	// 3. Walk through list of Id's, get folder structure.
    	return doCopyCompoundDocumentToFilesystem(ditamap.getObjectStore(), ditaDocs, workingDirectory, now);    	
    }
    
    /**
     *	Recursively walks the Compound Document structure. Update a Map containing all the DITA Documents
     *  in this Compound Document as keys mapped to their component type. 
     *  
     * @param ditacomponent
     * @param ditaDocs
     * @param type
     */
    private static void retrieveCompoundDocumentStructure(Document ditacomponent, Map ditaDocs, String type)
    {
    	// Recurse through component tree.
    	Id id = ditacomponent.get_Id();
    	// The containsKey guard makes the walk stop at cycles and visit a shared child only once.
    	// A component reachable from two parents keeps the type from its first visit, and its
    	// subtree is not walked a second time.
    	if (!ditaDocs.containsKey(id))
    	{
    		ditaDocs.put(id, type);
    		// The recursion goes depth-first through each child's own ChildDocuments, so the map
    		// ends up holding every document reachable from the root.
    		DocumentSet ds = ditacomponent.get_ChildDocuments();
    		Iterator it = ds.iterator();
    		while (it.hasNext())
    		{  
                Document child = (Document)it.next(); 
    			retrieveCompoundDocumentStructure(child, ditaDocs, "ditacomponent");
    		}
    	}
    }
    
    /**
     * Fetches each collected document and writes it to workingDirectory plus its folder path plus
     * its name. It returns the File for the entry typed "ditamap". The result stays null if that
     * file was found already written during this call and so skipped.
     */
    private static File doCopyCompoundDocumentToFilesystem(ObjectStore objStore, Map ditaDocs, String workingDirectory, Date startTime)
    {
    	File ditamap = null;
    	String type = null;
    	Iterator it = ditaDocs.entrySet().iterator();
    	PropertyFilter pf = new PropertyFilter();
		// One space-separated string lists all four properties. Title, folders and content size
		// are what this loop and writeToFileSystem read, so each document comes back in a single
		// fetch.
		pf.addIncludeProperty(0, null, Boolean.FALSE, "DocumentTitle FoldersFiledIn ContentElements ContentSize", null);
    	while (it.hasNext())
    	{	
    		Map.Entry e = (Map.Entry)it.next();
    		Id id = (Id) e.getKey();
    		type = (String) e.getValue();
    		Document ditacomponent = Factory.Document.fetchInstance(objStore, id, pf);
    		String name = null;
    		// The name comes from whichever property the class marks as its name property, not
    		// from a fixed property. getNameProperty may refresh the document if that property was
    		// not loaded.
    		Property prop = getNameProperty((DocumentImpl)ditacomponent);
    		if (prop != null) {
    			name = prop.getStringValue();
    		}
    		// A null name has two causes: no name property was found, or its value is null. Either
    		// one aborts the whole copy, because the file cannot be named.
    		if (name == null) {
    			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
        				"DITA component filename is null");
    		}
    		
    		FolderSet fs = ditacomponent.get_FoldersFiledIn();
			Iterator iy = fs.iterator();
			String folderPath = null;
			int i=0;
			// Each component must be filed in exactly one folder. The second iteration throws as
			// soon as i is already 1, and the check after the loop rejects zero folders. Each
			// folder is refreshed for PathName before it is read.
			while(iy.hasNext()) {
				Folder f = (Folder) iy.next();
				f.refresh(new String[] {"PathName"});
				folderPath = f.get_PathName();
				if (i>0) {
	    			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
	        				"DITA component filed in more than one folder: " + name);
				}
				i++;
			}
			if (i==0) {
    			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
        				"DITA component not filed in any folder: " + name);
			}
			File baseDir = new File(workingDirectory);
			// The folder path is appended to the working directory as a plain string. For example,
			// "/tmp/w" with folder path "/Maps/Sub" gives "/tmp/w/Maps/Sub", so the path is
			// expected to begin with a separator.
			File newDir = new File(workingDirectory + folderPath);
			// Both the directory and the final file are checked after canonicalization. A folder
			// path or document name containing ".." that resolves above the working directory
			// throws before any directory or file is created.
			checkWithinDirectory(baseDir, newDir);
    		if (!newDir.exists()) {
        		boolean fSuccess = newDir.mkdirs();
        		if (!fSuccess) {
        			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
        					"Cannot create filesystem directory: " + workingDirectory + folderPath);
        		}
    		}
			File parentFile = new File(newDir, name);
			checkWithinDirectory(baseDir, parentFile);
			
			// If this is an old file, delete it.
			boolean alreadyExistsOrOld = false;
			String path = parentFile.getPath();
			// Example: startTime is T. A file last modified before T is stale, so it is deleted
			// and downloaded again. A file modified after T was written earlier in this same loop,
			// for instance by another component with the same folder and name, and it is left
			// untouched.
			if (parentFile.exists()) {
				Date lastModified = new Date(parentFile.lastModified());
				alreadyExistsOrOld = lastModified.after(startTime);
				if (!alreadyExistsOrOld) {
					// A failed delete is only traced. The download below then writes over the file
					// through FileOutputStream, or createNewFile returns false for an empty
					// component.
					boolean fSuccess = parentFile.delete();
	    			if (!fSuccess && logger.isDetailTraceEnabled()) {
	    				logger.traceDetail("  Failed to delete old DITA Component: " + path);
	    			}
				}
			}
			
			// Download the file unless it was already written during this run.
			if (!alreadyExistsOrOld) {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("  Downloading DITA component: " + path);
				}
				writeToFileSystem(ditacomponent, parentFile);
	    		// Only the entry typed "ditamap" sets the return value. Component files are
	    		// written but not reported back to the caller.
	    		if (type.equalsIgnoreCase("ditamap")) {
	    			ditamap = parentFile;
	    		}
			} 	
    	}
    	return ditamap;
    }

    /**
     * Throws unless file resolves to baseDir itself or to a path under it. Canonical paths resolve
     * "..", "." and symbolic links, so the check compares real locations. An IOException from
     * resolving either path is wrapped in EngineRuntimeException.
     */
    private static void checkWithinDirectory(File baseDir, File file)
    {
    	try {
    		String basePath = baseDir.getCanonicalPath();
    		String filePath = file.getCanonicalPath();
    		// Requiring a trailing separator stops sibling names that share a prefix from passing.
    		// For example, base "/w/base" must not accept "/w/base2/x", which would pass a bare
    		// startsWith("/w/base").
    		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
    			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
    					"DITA component path is outside the working directory: " + file.getPath());
    		}
    	}
    	catch (IOException io) {
    		throw new EngineRuntimeException(io, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    	}
    }
    
    /**
     * Writes the first content element of parent to parentFile, or creates an empty file when
     * ContentSize is missing, null or truncates to 0. IOExceptions during the copy, and any
     * failure while closing either stream, are rethrown as EngineRuntimeException.
     */
    public static void writeToFileSystem(Document parent, File parentFile)
    {
		InputStream in = null;
		OutputStream out = null;
		try {
			// Download non-empty files only.
			boolean hasContent = false;
			if (parent.getProperties().isPropertyPresent("ContentSize")) {
				Double size = parent.getProperties().getFloat64Value("ContentSize");
				if (size != null) {
					// intValue truncates toward zero, so a size of 0.5 counts as empty. A size
					// above Integer.MAX_VALUE narrows to Integer.MAX_VALUE and still counts as
					// content.
					hasContent = size.intValue() > 0;
				}
			}
			
			if (hasContent) {
				in = parent.accessContentStream(0);
				out = new FileOutputStream(parentFile);
				// Transfer bytes from in to out
				byte[] buffer = new byte[2048];
				int bytesRead;
				// read returns -1 at end of stream. The >= 0 test keeps looping on a zero-byte
				// read, and writing 0 bytes does nothing.
				while((bytesRead = in.read(buffer)) >= 0) {
				  out.write(buffer, 0, bytesRead);
				}
			}
			else
			{
				// Create an empty file for a component without content.
				String path = parentFile.getPath();
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("   Zero length DITA component: " + path);
				// createNewFile returns false when the file already exists, so a stale file whose
				// delete failed keeps its old bytes; the failure is only traced.
				boolean fSuccess = parentFile.createNewFile();
				if (!fSuccess & logger.isDetailTraceEnabled())
	    			logger.traceDetail("   Create DITA comonent failed " + path);
			}
		}
		catch (IOException io) {
			throw new EngineRuntimeException(io, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
		finally {
			// The input stream is closed first. The output stream is then flushed and closed, so
			// buffered bytes reach the file before the handle is released.
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
		    		throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
				}
			}
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Throwable t) {
		    		throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
				}
			}
		}
    }
    
    /**
     * Child order in the output is fixed: publicationname, an optional eventactionid or
     * eventactionname, applyproperties, then applysecurity. The properties section must be built
     * first because it returns the target class name that the security section needs for
     * class-default permissions.
     */
    private static PublishXMLNode buildApplyDefTree(Document srcDoc,
            PublishOptionsConverter poc, PTContentConverter ptc,
            Document publication)
    {
        PublishXMLNode root = new PublishXMLNode("publishapplydefinition");
        
        addPublicationNameNode(root, srcDoc, poc, ptc);
        addEventActionIdNode(root, poc, ptc);
        
        String targetClassName = addApplyPropertiesNode(root, srcDoc, ptc, publication);
        
        addApplySecurityNode(root, srcDoc, poc, ptc, publication, targetClassName);
        
        PublishXMLUtil.setupChildMap(root);
        return root;
    }
    
    /**
     * Attaches a child element carrying value exactly as given; callers that need escaping must
     * escape value first. A null value serializes as an empty element.
     */
    private static void addStringValueNode(PublishXMLNode parent, String tagName,
            String value)
    {
        PublishXMLNode node = new PublishXMLNode(tagName);
        parent.addChild(node);
        node.setParent(parent);
        
        node.setValue(value);
        
        PublishXMLUtil.setupChildMap(node);
    }

    // get 'name' property
    protected static 
    Property getNameProperty(DocumentImpl pubObj)
    {
        // Scans the class metadata for the first property flagged as the name property and returns
        // it from pubObj, loading it if needed. It returns null when the class has no such
        // property or every lookup failed.
        ObjectReferenceBase oa = pubObj.getObjectReference();
        // References of type GlobalIdentity are looked up in the cache keyed by
        // ObjectStoreCache.zeroId; all others use the cache of the object store their reference
        // belongs to.
        Id dataStoreId = oa instanceof GlobalIdentity ? ObjectStoreCache.zeroId : EngineObjectFactory.getObjectStoreId(oa);
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(dataStoreId);

        ClassInfo classInfo = osc.getClassInfo(oa.getClassIdentity());
        Property prop = null;
            int numOfProps = classInfo.getNumProperties();
            for (int i = 0; i < numOfProps; ++i)
            {
              // An exception for one property index is logged as a warning and the scan moves on
              // to the next index, so one bad property entry does not stop the name from being
              // found.
              try
              {
                String propName = classInfo.getPropertyInfo(i).getSymbolicPropertyName();
                if (classInfo.getPropertyInfo(i).isNameProperty())
                {
                    // The refresh also loads folders, content elements and content size. This
                    // gives a document reached through this path the properties the copy loop and
                    // writeToFileSystem go on to read.
                    if (!pubObj.getProperties().isPropertyPresent(propName))
                        pubObj.refresh(new String[] {propName, "FoldersFiledIn", "ContentElements", "ContentSize"});
                    prop = pubObj.getProperty(propName);
                    return prop;
                }
              }
              catch(Throwable t)
              {
                  logger.warn("WARN: Failed to get name property: ", t);
              }
            }

        return prop;
    }

    /**
     * Resolves the publication name in priority order. An explicit name from the request options
     * comes first. Next comes the source's DocumentTitle (when the template applies properties
     * from the source) or the template's DocumentTitle property, and then the source document's
     * name. An empty string counts as missing at every step where length is checked.
     */
    private static void addPublicationNameNode(PublishXMLNode parent,
            Document srcDoc, PublishOptionsConverter poc, PTContentConverter ptc)
    {
        PublishXMLNode node = new PublishXMLNode("publicationname");
        String name = poc.getPublicationName();
        if ((name == null) || (name.length() <= 0))
        {
            
            if (ptc.isApplyPropertiesFromSource())
            {
                // When the source carries DocumentTitle, its value is used as is, even if empty,
                // and the fallback to the document name applies only when the property is absent.
                if (srcDoc.getProperties().isPropertyPresent("DocumentTitle"))
                {
                    name = srcDoc.getProperties().getStringValue("DocumentTitle");
                }
                else
                {
                    name = srcDoc.get_Name();
                    if ((name == null) || (name.length() <= 0))
                    {
                        logger.error("ERROR: Failed to get document title "
                                + "from source document.");
                        throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_REQUEST,
                                null, ExceptionContext.PUBLISH_MISSING_APPLY_VALUE, 
                                new Object[] {"publicationname"});
                    }
                }
            }
            else
            {
                // The template's configured properties are searched for a DocumentTitle value;
                // null or empty falls through to the source document's name.
                List props = ptc.getProperties();
                name = PublishXMLUtil.getPropertyValue(props, "DocumentTitle");
                if ((name == null) || (name.length() <= 0))
                {
                    name = srcDoc.get_Name();
                    if ((name == null) || (name.length() <= 0))
                    {
                        logger.error("ERROR: Failed to get document title "
                                + "from publish template or source doc.");
                        throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_REQUEST,
                                null, ExceptionContext.PUBLISH_MISSING_APPLY_VALUE, 
                                new Object[] {"publicationname"});
                    }
                }
            }
        }
        parent.addChild(node);
        node.setParent(parent);
        
        // The name is escaped here because serialization copies values verbatim; a title such as
        // "A & B" is written as "A &amp; B".
        node.setValue(escapeXML(name));
        
        PublishXMLUtil.setupChildMap(node);
    }
    
    /**
     * Adds at most one child. When event actions are disabled in the options, or no source
     * supplies an id or name, no node is added. The tag is eventactionid for an id and
     * eventactionname for a name. Only names are escaped.
     */
    private static void addEventActionIdNode(PublishXMLNode parent, 
            PublishOptionsConverter poc, PTContentConverter ptc)
    {
        if (poc.isEventActionDisabled())
        {
            return;
        }
        
        PublishXMLNode node = new PublishXMLNode("eventactionid");
        
        // Request options take precedence over the template, and within each source an id wins
        // over a name. For example, an options name overrides a template id.
        if (poc.getEventActionId() != null)
        {
            node.setValue(poc.getEventActionId());
        }
        else if (poc.getEventActionName() != null)
        {
            node.setName("eventactionname");
            node.setValue(escapeXML(poc.getEventActionName()));
        }
        else if (ptc.getPublishEventActionId() != null)
        {
            node.setValue(ptc.getPublishEventActionId());
        }
        else if (ptc.getPublishEventActionName() != null)
        {
            node.setName("eventactionname");
            node.setValue(escapeXML(ptc.getPublishEventActionName()));
        }
        else 
        {
            // The detached node is simply dropped, so the apply definition has neither
            // eventactionid nor eventactionname.
            return; 
        }
        
        parent.addChild(node);
        node.setParent(parent);
        
        PublishXMLUtil.setupChildMap(node);
    }
    
    /**
     * Wraps the class description and the properties under applyproperties. The class name from
     * addClassDescriptionNode is returned unescaped so the security section can fetch that class
     * definition.
     */
    private static String addApplyPropertiesNode(PublishXMLNode parent, Document srcDoc,
            PTContentConverter ptc, Document publication)
    {
        PublishXMLNode props = new PublishXMLNode("applyproperties");
        parent.addChild(props);
        props.setParent(parent);
        
        String targetClassName = addClassDescriptionNode(props, srcDoc, ptc, publication);

        addPropertiesNode(props, srcDoc, ptc, publication);
        
        PublishXMLUtil.setupChildMap(props);
        
        return targetClassName;
    }

    /**
     * Fills applysecurity with securitypolicyid and permissions, then currentuser. The output
     * folder is resolved every time, even when the chosen security source does not use it, so a
     * request with no output folder configured fails here.
     */
    private static void addApplySecurityNode(PublishXMLNode parent,
            Document srcDoc, PublishOptionsConverter poc, PTContentConverter ptc,
            Document publication, String targetClassName)
    {
        PublishXMLNode sec = new PublishXMLNode("applysecurity");
        parent.addChild(sec);
        sec.setParent(parent);
        
        Folder outFolder = getOutputFolder(srcDoc, poc, ptc);
        addSecurityNodes(sec, srcDoc, outFolder, ptc, publication, targetClassName);

        // The principal comes from the current call's security context, so this runs on the
        // requesting user's thread; the name is stored unescaped.
        String currentUser = CallState.getCallContext().getSecurityContext()
            .getPrincipal().getName();
        addCurrentUserNode(sec, currentUser);

        PublishXMLUtil.setupChildMap(sec);
    }
    
    /**
     * Picks the first non-null of: options folder id, options folder name, template folder id,
     * template folder name. The chosen string goes to Factory.Folder.fetchInstance in the source's
     * object store with no property filter.
     */
    private static Folder getOutputFolder(Document srcDoc,
            PublishOptionsConverter poc, PTContentConverter ptc)
    {
        Folder fld = null;
        String id = null;
        
        if (poc.getOutputFolderId() != null)
        {
            id = poc.getOutputFolderId();
        }
        else if (poc.getOutputFolderName() != null)
        {
            id = poc.getOutputFolderName();
        }
        else if (ptc.getPublishOutputFolderId() != null)
        {
            id = ptc.getPublishOutputFolderId();
        }
        else if (ptc.getPublishOutputFolderName()  != null)
        {
            id = ptc.getPublishOutputFolderName();
        }
        else 
        {
            logger.error("ERROR: Missing output folder in publish template.");
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_TEMPLATE, 
                    null, ExceptionContext.PUBLISH_XML_MISSING_ELEM, 
                    new Object[] {"outputfolderid"});
        }
        
        fld = Factory.Folder.fetchInstance(srcDoc.getObjectStore(),
                id, null);
        
        return fld;
    }
    
    /**
     * A null publication means a first publish, which uses the publish rules. On republish, the
     * template's RepublishApplyPropertiesFrom value, compared case-insensitively, chooses between
     * copying the existing publication's properties ("destination") and reusing the publish rules
     * ("sameaspublish").
     */
    private static void addPropertiesNode(PublishXMLNode parent, Document srcDoc,
            PTContentConverter ptc, Document publication)
    {
        PublishXMLNode newProps = new PublishXMLNode("properties");
        parent.addChild(newProps);
        newProps.setParent(parent);
        PublishXMLUtil.setupChildMap(newProps);
        
        if (publication == null)
        {
            applyPropertiesAsPublishNew(srcDoc, ptc, newProps);
        }
        else 
        {
            // addClassDescriptionNode reads this same template value and branches the same way, so
            // the class name and the property set always come from the same side.
            String from = ptc.getRepublishApplyPropertiesFrom();
            if (from.equalsIgnoreCase("destination"))
            {
                addPropertyNodes(newProps, publication);
            }
            else if (from.equalsIgnoreCase("sameaspublish"))
            {
                applyPropertiesAsPublishNew(srcDoc, ptc, newProps);
            }
            else
            {
                // Shouldn't get here
                logger.error("ERROR: Unsupported value in ApplyPropertiesFrom " +
                        "element in publish template content.");
                throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_TEMPLATE,
                        null,ExceptionContext.PUBLISH_XML_ELEM_TEXT_INVALID, 
                        new Object[] {"applypropertiesfrom", from});
            }
        }
    }

    /**
     * Properties come either from the source document's own values or from the template's
     * properties node. The template's node is deep-copied with each value escaped.
     */
    private static void applyPropertiesAsPublishNew(Document srcDoc,
            PTContentConverter ptc, PublishXMLNode newProps)
    {
        if (ptc.isApplyPropertiesFromSource())
        {
            addPropertyNodes(newProps, srcDoc);
        }
        else 
        {
            // Only getProperties is null-checked here. The node actually copied comes from
            // getPropertiesNode.
            if (ptc.getProperties() == null)
            {
                logger.error("ERROR: Failed to get Properties from " +
                        "publish template content.");
                throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_TEMPLATE,
                        null, ExceptionContext.PUBLISH_XML_MISSING_CHILD_ELEM,
                        new Object[] {"properties", "applyproperties"});
            }
            PublishXMLNode ptProps = ptc.getPropertiesNode();
            copyNodesWithEscape(newProps, ptProps);
        }
    }

    /**
     * Emits one property element per loaded property of srcDoc, skipping read-only,
     * settable-system, object-valued and binary properties, and optional properties whose value
     * equals the class default. Metadata comes from the object store's cache for srcDoc's class.
     */
    private static void addPropertyNodes(PublishXMLNode parent, Document srcDoc)
    {
        // refresh on object store to get id
        ObjectStore os = srcDoc.getObjectStore();
        // The object store's Id is loaded first because it is the key for the metadata cache used
        // on the next line.
        os.refresh(new String[] {"Id"});
        
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(os.get_Id());
        ClassInfo classInfo = osc.getClassInfo(srcDoc.getClassName());
        
        PropertiesImpl srcProps = ((DocumentImpl) srcDoc).getPropertiesImpl();
        Iterator it = srcProps.iterator();
        while (it.hasNext())
        {
            Property srcProp = (Property)it.next();
            
            String propName = srcProp.getPropertyName();
            PropertyInfo propInfo = classInfo.getPropertyInfoNoError(srcProp.getPropertyName());
            
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("addPropertyNodes: property=" + propName + ", value required=" + propInfo.isValueRequired());
            
            Cardinality cardinality = propInfo.getCardinality();
            int datatype = propInfo.getDataType();

            boolean isReadOnly = propInfo.isReadOnly();
            
            // Don't apply read-only (system) properties
            if ((propInfo.isSettableSystemProperty() ||
                isReadOnly))
            {
                // skip
                continue;
            }
            
            // Cardinality is checked only after the system and read-only skip, so a read-only
            // property with no cardinality does not abort the build.
            if (cardinality == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        "Cardinality not found for the property with symbolic" +
                        " name " +propName);
            }

            if ((datatype == TypeID.OBJECT_AS_INT) || 
                    datatype == TypeID.BINARY_AS_INT) 
            {
                continue;
            }

            // Don't apply optional properties with values set to the
            // class default value.
            if (propInfo.isValueRequired() == false)
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(", source document value=" + srcProp.getObjectValue()
                            + ", class default value=" + propInfo.getDefaultValue());
                // Both null counts as equal, so the property is skipped. Example: value "A" with
                // default "A" is skipped; value null with default "A" is kept and written as an
                // empty value element.
                if ((srcProp.getObjectValue() == null) && (propInfo.getDefaultValue() == null) ||
                    (srcProp.getObjectValue() != null) && srcProp.getObjectValue().equals(propInfo.getDefaultValue()))
                    continue;
            }
                
            PublishXMLNode propNode = new PublishXMLNode("property");
            parent.addChild(propNode);
            propNode.setParent(parent);
            
            // add symbolic property name
            PublishXMLNode newChild1 = new PublishXMLNode("name");
            newChild1.setValue(propName);
            propNode.addChild(newChild1);
            newChild1.setParent(propNode);
            
            // Single-valued properties get one value child; multi-valued ones get a values element
            // filled by addValueNodes.
            if (cardinality == Cardinality.SINGLE)
            {   
                String propValue = null;
                if (datatype == TypeID.BOOLEAN_AS_INT)
                {
                    Boolean val = srcProp.getBooleanValue();
                    propValue = ((val == null) ? null : val.toString());
                }
                else if (datatype == TypeID.DATE_AS_INT)
                {
                    Date val = srcProp.getDateTimeValue();
                    if (val != null)
                    {
                        // The Z pattern yields an offset such as +0530. With a four-digit year the
                        // date-time takes 19 characters, and the sign plus two hour digits bring
                        // the total to 22. Inserting ":" at index 22 turns +0530 into +05:30.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        propValue = dateFormat.format(val);
                        propValue = propValue.substring(0,22)+":"+propValue.substring(22);
                    }
                }
                else if (datatype == TypeID.GUID_AS_INT)
                {
                    Id val = srcProp.getIdValue();
                    propValue = ((val == null) ? null : val.toString());
                }
                else if (datatype == TypeID.LONG_AS_INT)
                {
                    Integer val = srcProp.getInteger32Value();
                    propValue = ((val == null) ? null : val.toString());
                }
                else if (datatype == TypeID.DOUBLE_AS_INT)
                {
                    Double val = srcProp.getFloat64Value();
                    propValue = ((val == null) ? null : val.toString());
                }
                else if (datatype == TypeID.STRING_AS_INT) 
                {
                    // Only string values are escaped; booleans, ids and numbers come from toString
                    // and carry no markup characters.
                    propValue = escapeXML(srcProp.getStringValue());
                }
                else
                {
                    logger.error("ERROR: Found invalid datatype -" + datatype 
                            + " for property -"+propName);
                    throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_REQUEST, 
                            null, ExceptionContext.PUBLISH_BAD_PROPERTY_DATATYPE, 
                            new Object[] {Integer.valueOf(datatype), propName});
                }
                PublishXMLNode newChild2 = new PublishXMLNode("value");
                newChild2.setValue(propValue);
                propNode.addChild(newChild2);
                newChild2.setParent(propNode);
            }
            else
            {
                PublishXMLNode newValues = new PublishXMLNode("values");
                propNode.addChild(newValues);
                newValues.setParent(propNode);
                
                addValueNodes(newValues, srcProp, datatype);
            }
        }
    }
    
    /**
     * Adds one value child to parent per list element, in list order, using the same type rules as
     * the single-valued case. An empty list leaves the values element with no children. An
     * unsupported datatype is logged and ends in PUBLISH_BAD_PUBLISH_REQUEST naming the type and
     * property.
     */
    private static void addValueNodes(PublishXMLNode parent, Property prop,
            int datatype)
    {
        String propName = prop.getPropertyName();
        if (datatype == TypeID.BOOLEAN_AS_INT)
        {
            BooleanList list = prop.getBooleanListValue();
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                String propValue = ((Boolean)it.next()).toString();
                
                PublishXMLNode newChild = new PublishXMLNode("value");
                newChild.setValue(propValue);
                parent.addChild(newChild);
                newChild.setParent(parent);
            }
        }
        else if (datatype == TypeID.DATE_AS_INT)
        {
            DateTimeList list = prop.getDateTimeListValue();
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                String propValue = null;
                Date dateVal = (Date)it.next();
                // A null date is written as an empty value element rather than being skipped, so
                // positions in the list are preserved.
                if (dateVal != null)
                {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    propValue = dateFormat.format(dateVal);
                    // Same offset reformatting as the single-valued date case, turning +0530 into
                    // +05:30.
                    propValue = propValue.substring(0,22)+":"+propValue.substring(22);
                }
                PublishXMLNode newChild = new PublishXMLNode("value");
                newChild.setValue(propValue);
                parent.addChild(newChild);
                newChild.setParent(parent);
            }
        }
        else if (datatype == TypeID.GUID_AS_INT)
        {
            IdList list = prop.getIdListValue();
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                String propValue = ((Id)it.next()).toString();
                
                PublishXMLNode newChild = new PublishXMLNode("value");
                newChild.setValue(propValue);
                parent.addChild(newChild);
                newChild.setParent(parent);
            }
        }
        else if (datatype == TypeID.LONG_AS_INT)
        {
            Integer32List list = prop.getInteger32ListValue();
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                String propValue = ((Integer)it.next()).toString();
                
                PublishXMLNode newChild = new PublishXMLNode("value");
                newChild.setValue(propValue);
                parent.addChild(newChild);
                newChild.setParent(parent);
            }
        }
        else if (datatype == TypeID.DOUBLE_AS_INT)
        {
            Float64List list = prop.getFloat64ListValue();
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                String propValue = ((Double)it.next()).toString();
                
                PublishXMLNode newChild = new PublishXMLNode("value");
                newChild.setValue(propValue);
                parent.addChild(newChild);
                newChild.setParent(parent);
            }
        }
        else if (datatype == TypeID.STRING_AS_INT) 
        {
            StringList list = prop.getStringListValue();
            Iterator it = list.iterator();
            while (it.hasNext())
            {
                String propValue = (String)it.next();
                
                PublishXMLNode newChild = new PublishXMLNode("value");
                // String elements are escaped one by one; other element types need no escaping.
                newChild.setValue(escapeXML(propValue));
                parent.addChild(newChild);
                newChild.setParent(parent);
            }
        }
        else
        {
            logger.error("ERROR: Found invalid datatype -" + datatype 
                    + " for property -"+propName);
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_REQUEST, 
                    null, ExceptionContext.PUBLISH_BAD_PROPERTY_DATATYPE, 
                    new Object[] {Integer.valueOf(datatype), propName});
        }
    }
    
    /**
     * Deep-copies the children of src, not src itself, under dest, keeping names and raw values.
     * Recursion copies every descendant level, and each copied node gets setupChildMap once its
     * own children are in place.
     */
    private static void copyNodes(PublishXMLNode dest, PublishXMLNode src)
    {
        List children = src.getChildren();
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            PublishXMLNode child = (PublishXMLNode)it.next();
            PublishXMLNode newChild = new PublishXMLNode(child.getName());
            newChild.setValue(child.getValue());
            dest.addChild(newChild);
            newChild.setParent(dest);
            
            copyNodes(newChild, child);
        }
        
        PublishXMLUtil.setupChildMap(dest);
    }

    /**
     * Identical to copyNodes except every value passes through escapeXML. A template value already
     * holding "&lt;" therefore becomes "&amp;lt;".
     */
    private static void copyNodesWithEscape(PublishXMLNode dest, PublishXMLNode src)
    {
        List children = src.getChildren();
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            PublishXMLNode child = (PublishXMLNode)it.next();
            PublishXMLNode newChild = new PublishXMLNode(child.getName());
            newChild.setValue(escapeXML(child.getValue()));
            dest.addChild(newChild);
            newChild.setParent(dest);
            
            copyNodesWithEscape(newChild, child);
        }
        
        PublishXMLUtil.setupChildMap(dest);
    }

    /**
     * Writes the target class name using the same publish or republish branching as
     * addPropertiesNode. The stored value is escaped, but the raw name is returned for fetching
     * the class definition later.
     */
    private static String addClassDescriptionNode(PublishXMLNode parent, Document srcDoc,
            PTContentConverter ptc, Document publication)
    {
        PublishXMLNode cdNode = new PublishXMLNode("classdescriptionname");
        parent.addChild(cdNode);
        cdNode.setParent(parent);
        
        String value = null;
        if (publication == null)
        {
            value = getPublishClassDescription(srcDoc, ptc);
        }
        else
        {
            String from = ptc.getRepublishApplyPropertiesFrom();
            if (from.equalsIgnoreCase("destination"))
            {
                // On a republish from the destination, the publication keeps its own class.
                value = publication.getClassName();
            }
            else if (from.equalsIgnoreCase("sameaspublish"))
            {
                value = getPublishClassDescription(srcDoc, ptc);
            }
            else 
            {
                logger.error("ERROR: Unsupported value in ApplyPropertiesFrom " +
                        "element in publish template content.");
                throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_TEMPLATE,
                        null,ExceptionContext.PUBLISH_XML_ELEM_TEXT_INVALID, 
                        new Object[] {"applypropertiesfrom", from});
            }
        }
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("  Building applyDef - ClassDesc Name: " + value);
        }
        cdNode.setValue(escapeXML(value));

        PublishXMLUtil.setupChildMap(cdNode);
        
        return value;
    }

    /**
     * When the template applies from source, the source's class is reused. Otherwise the
     * template's class name wins over its class id, and an id is resolved to a name by fetching
     * that ClassDescription from the source's object store. A template with neither fails as a bad
     * template.
     */
    private static String getPublishClassDescription(Document srcDoc, 
            PTContentConverter ptc)
    {
        String value = null;
        if (ptc.isApplyPropertiesFromSource())
        {
            value = srcDoc.getClassName();
        }
        else 
        {
            if (ptc.getPublishClassDescriptionName() != null)
            {
                value = ptc.getPublishClassDescriptionName();
            }
            else if (ptc.getPublishClassDescriptionId() != null)
            {
                Id id = new Id(ptc.getPublishClassDescriptionId());
                ObjectStore os = srcDoc.getObjectStore();
                ClassDescription cd = Factory.ClassDescription.fetchInstance(os, id, null);
                value = cd.get_Name();
            }
            else 
            {
                logger.error("ERROR: Failed to get class description for " +
                        "publishing.");
                throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_TEMPLATE,
                        null,ExceptionContext.PUBLISH_XML_MISSING_CHILD_ELEM, 
                        new Object[] {"classdescriptionname", "applyproperties"});
            }
        }
        
        return value;
    }

    private static void addSecurityNodes(PublishXMLNode parent, Document srcDoc,
            Folder outFolder, PTContentConverter ptc, Document publication, 
            String targetClassName)
    {
        // Both containers are attached before any value is set. Whichever branch runs below only
        // fills them, so their position under applysecurity does not change.
        PublishXMLNode spNode = new PublishXMLNode("securitypolicyid");
        parent.addChild(spNode);
        spNode.setParent(parent);
        PublishXMLUtil.setupChildMap(spNode);
        
        PublishXMLNode newPerms = new PublishXMLNode("permissions");
        parent.addChild(newPerms);
        newPerms.setParent(parent);
        PublishXMLUtil.setupChildMap(newPerms);

        if (publication == null)
        {
            // new publish
            applySecurityAsPublishNew(srcDoc, ptc, outFolder, targetClassName,
                spNode, newPerms);
        }
        else
        {
            // Republish - the value of Apply Security From must be
            // Destination or SameAsPublish.
            String from = ptc.getRepublishApplySecurityFrom();
            if (from.equalsIgnoreCase("destination"))
            {
                // With no policy on the publication, securitypolicyid stays null and is written
                // empty. The new-publish branches write Id.ZERO_ID in this case instead.
                if (publication.get_SecurityPolicy() != null)
                {
                    String policyVal = publication.get_SecurityPolicy().get_Id().toString();
                    spNode.setValue(policyVal);
                }
                createPermissionNodes(newPerms, publication.get_Permissions());
            }
            else if (from.equalsIgnoreCase("sameaspublish"))
            {
                applySecurityAsPublishNew(srcDoc, ptc, outFolder, targetClassName,
                        spNode, newPerms);
            }
            else 
            {
                // Shouldn't get here
                logger.error("ERROR: Unsupported value in ApplySecurityFrom " +
                        "element in publish template content.");
                throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_TEMPLATE,
                        null,ExceptionContext.PUBLISH_XML_ELEM_TEXT_INVALID, 
                        new Object[] {"applysecurityfrom", from});
            }
        }
    }

    /**
     * The template's PublishApplySecurityFrom, when present, selects the source document, the
     * output folder, or the class default. In that default case securitypolicyid is written empty
     * and permissions gets no children. Without that setting, the template's own policy id and
     * permissions are used. When either is absent, the fallback is Id.ZERO_ID or the target
     * class's default instance permissions respectively.
     */
    private static void applySecurityAsPublishNew(Document srcDoc,
            PTContentConverter ptc, Folder outFolder, String targetClassName,
            PublishXMLNode spNode, PublishXMLNode newPerms)
    {
        String policyVal = null;
        if (ptc.getPublishApplySecurityFrom() != null)
        {
            String from = ptc.getPublishApplySecurityFrom();
            if (from.equalsIgnoreCase("source"))
            {
                if (srcDoc.get_SecurityPolicy() != null)
                {
                    policyVal = srcDoc.get_SecurityPolicy().get_Id().toString();
                }
                else
                {
                    policyVal = Id.ZERO_ID.toString();
                }
                createPermissionNodes(newPerms, srcDoc.get_Permissions());
            }
            else if (from.equalsIgnoreCase("outputfolder"))
            {
                if (outFolder.get_SecurityPolicy() != null)
                {
                    policyVal = outFolder.get_SecurityPolicy().get_Id().toString();
                }
                else 
                {
                    policyVal = Id.ZERO_ID.toString();
                }
                
                createPermissionNodes(newPerms, outFolder.get_Permissions());
            }
            else if (from.equalsIgnoreCase("default")
                    || from.equalsIgnoreCase("classdefault"))
            {
                logger.traceDetail("Default security is used.");
            }
            else
            {
                // Shouldn't get here
                logger.error("ERROR: Unsupported value in ApplySecurity From " +
                        "element in publish template content.");
                throw new EngineRuntimeException(ExceptionCode.PUBLISH_BAD_PUBLISH_TEMPLATE,
                        null,ExceptionContext.PUBLISH_XML_ELEM_TEXT_INVALID, 
                        new Object[] {"applysecurity", from});
            }
        }
        else 
        {
            // The class definition is fetched before it is known to be needed, using the class
            // name from the properties section and the filter from getPropertyFilter.
            ClassDefinition cd = Factory.ClassDefinition.fetchInstance(
                srcDoc.getObjectStore(), targetClassName, getPropertyFilter());
            if (ptc.getPublishSecurityPolicyId() != null)
            {
                policyVal = ptc.getPublishSecurityPolicyId();
            }
            else 
            {
                policyVal = Id.ZERO_ID.toString();
            }
            
            if (ptc.getPermissions() != null)
            {
                PublishXMLNode ptPerms = ptc.getPermissionsNode();
                // Template permissions are copied without escaping, unlike template properties,
                // which go through copyNodesWithEscape.
                copyNodes(newPerms, ptPerms);
            }
            else 
            {
                cd.get_DefaultInstancePermissions();
                createPermissionNodes(newPerms, cd.get_DefaultInstancePermissions());
            }
        }
        // In the default and classdefault branch policyVal is still null here, so the element is
        // written empty.
        spNode.setValue(policyVal);
    }

    /**
     * Includes properties of any type one level deep, minus ClassDescriptions, ObjectStores and
     * Permissions.
     */
    private static PropertyFilter getPropertyFilter()
    {
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeType(1, null, null, FilteredPropertyType.ANY, null);
        pf.addExcludeProperty("ClassDescriptions");
        pf.addExcludeProperty("ObjectStores");
        pf.addExcludeProperty("Permissions");
        return pf;
    }

    /**
     * Writes one permission element per access entry whose grantee name resolves to a security id,
     * with granteeid, granteetype, access and accesstype children in that order. If every entry
     * fails to resolve, parent ends up with no permission children at all, unlike an empty list.
     */
    private static void createPermissionNodes(PublishXMLNode parent, AccessPermissionList apl)
    {
            Iterator iter = apl.iterator();
            if (iter.hasNext())
            {
                while (iter.hasNext())
                {
                    AccessPermission ap = (AccessPermission)iter.next();
                    String granteeName = ap.get_GranteeName();
                    logger.traceDetail("\tgranteeName=" + granteeName);
                    String granteeId;
                    try
                    {
                        granteeId = SecurityProvider.getSecurityId(granteeName).toString();
                        logger.traceDetail("\tgranteeId=" + granteeId);
                        } catch (Throwable t)
                        {
                            logger.warn("Skipping the missing SID: ", t);
                            // Skip any permission that we can't resolve
                            continue;
                        }

                        PublishXMLNode newPerm = new PublishXMLNode("permission");
                        parent.addChild(newPerm);
                        newPerm.setParent(parent);
                        PublishXMLUtil.setupChildMap(newPerm);
                        addStringValueNode(newPerm, "granteeid", granteeId);

                        // Grantee and access types are written as their integer codes, and the
                        // access mask as its toString form.
                        String granteeType = Integer.valueOf(ap.get_GranteeType().getValue()).toString();
                        logger.traceDetail("\tgranteeType=" + granteeType);
                        addStringValueNode(newPerm, "granteetype", granteeType);

                        String accessMask = ap.get_AccessMask().toString();
                        logger.traceDetail("\taccessMask=" + accessMask);
                        addStringValueNode(newPerm, "access", accessMask);

                        String accessType = Integer.valueOf(ap.get_AccessType().getValue()).toString();
                        logger.traceDetail("\taccessType=" + accessType);
                        addStringValueNode(newPerm, "accesstype", accessType);
                    }
                }
                else
                {
                    // An empty list still gets one empty permission node
                    PublishXMLNode newPerm = new PublishXMLNode("permission");
                    parent.addChild(newPerm);
                    newPerm.setParent(parent);
                    PublishXMLUtil.setupChildMap(newPerm);
                }
    }

    /**
     * The user name goes into the element unescaped.
     */
    private static void addCurrentUserNode(PublishXMLNode parent, String user)
    {
        PublishXMLNode node = new PublishXMLNode("currentuser");
        parent.addChild(node);
        node.setParent(parent);
        
        node.setValue(user);
        
        PublishXMLUtil.setupChildMap(node);
    }
    
    /**
     * Writes the node's children before its own value. For example, node a with value v and one
     * child b with value w gives <a><b>w</b>v</a>. Tag names are not escaped, and a null node
     * writes nothing.
     */
    private static void buildXMLString(PublishXMLNode node, StringBuffer buf)
    {
        if (node == null)
        {
            return;
        }
        
        buf.append("<" + node.getName() + ">");
        List children = node.getChildren();
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            PublishXMLNode child = (PublishXMLNode)it.next();
            buildXMLString(child, buf);
        }
        
        String value = node.getValue();
        if (value != null)
        {
            buf.append(value);
        }
        
        buf.append("</" + node.getName() + ">");
    }
    
    /**
     * Only these four characters are replaced, and null is returned as null. For example, a<b &
     * "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    public static String escapeXML(String string)
    {
        if (string == null)
        {
            return string;
        }
        
        // Each character is either copied or replaced, so an input of n characters yields at most
        // 6n output characters, the longest replacement being &quot;. Escaping twice
        // double-encodes, so a value must pass through here only once.
        StringBuffer sb = new StringBuffer();
        int len = string.length();
        for (int i = 0; i < len; i++)
        {
            char c = string.charAt(i);
            switch (c)
            {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(c);
            }
        }
        
        return sb.toString();
    }
}
