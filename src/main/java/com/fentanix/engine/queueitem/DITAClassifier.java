package com.fentanix.engine.queueitem;

import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.ComponentRelationshipType;
import com.fentanix.api.constants.CompoundDocumentState;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.VersionBindType;
import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.engine.DocumentClassifier;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.Id;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DITA classification engine class.
 * It classifies supported DITA documents into the P8 DITA document classes,
 * extracts their metadata properties and creates the relationships to the
 * components they link to.
 * It uses the name of the root element of the document to decide which
 * P8 DITA class to use.
 */
public class DITAClassifier implements DocumentClassifier {
    // Members.
    // XPath engine to parse DITA content: do linked topic
    // classification as well as DITA specific property extraction.
    private XPathFactory xpathFactory = null;
    private XPath xPath = null;
    // String tag for the P8 DITA class id used to classify the ditacomponent stored in the object store
    private String componentP8DitaClass = null;
    // Map of files referenced in the ditacomponent and the type of relationship that is created.
    private Map fileRelationshipMap = null;
    // Map of properties extracted from the ditacomponent and set on the document
    private Map propertiesMap = null;
    // Root DOM Document that represents the ditacomponent
    private Document domDoc = null;
    // The name of the root node in the DOM Document that represents the ditacomponent
    private String rootElementName = null;
    // ObjectStore of the ditacomponent
    private ObjectStore os = null;
    // A cache of folder values that have already been resolved during this classify session
    // which is used to optimize folder lookup
    private Map folderCache = new HashMap();
    // The number of relationships which have been created in this classify session
    private int relationshipCounter = 0;
    // The DocumentTitle (or Id) of the ditacomponent
    private String docTitle = null;

    /**
     *  The wait time in milliseconds before retrying to find the folder the document is filed in
     */
    private static final int WAIT_FOR_FILE_OP = 10000;

    /**
     * With WAIT_FOR_FILE_OP this bounds the wait for filing to 7 x 10 s = 70 s.
     */
    private static final int FIND_FOLDER_RETRY_MAX = 7;

    // DITA element constraints. These are P8 class names.
    public static final String DITAMAP_CLASS = "DitaMap";
    public static final String DITABOOKMAP_CLASS = "DitaBookMap";
    public static final String DITACONCEPT_CLASS = "DitaConcept";
    public static final String DITAREFERENCE_CLASS = "DitaReference";
    public static final String DITATASK_CLASS = "DitaTask";
    public static final String DITATOPIC_CLASS = "DitaTopic";
    public static final String DITABASE_CLASS = "DitaBase";
    public static final String DITABASEREF_CLASS = "DitaBaseref";
    public static final String DITATOPICREF_CLASS = "DitaTopicref";
    public static final String DITAMAPREF_CLASS = "DitaMapref";
    public static final String DITAIMAGEREF_CLASS = "DitaImageref";
    public static final String DITACONREF_CLASS = "DitaConref";
    public static final String DITAXREF_CLASS = "DitaXref";
    public static final String DITALINKREF_CLASS = "DitaLinkref";
    public static final String DITAGLOSSENTRY_CLASS = "DitaGlossEntry";

    // DITA document properties
    private static final String DOCUMENT_TITLE_PROPNAME = "DocumentTitle";
    // Folder and path separator
    private static final String P8_FOLDER_SEPARATOR = "/";
    // Separator to identify the element id for a conref
    private static final String REL_ID_SEPARATOR = "&";

    // XML parser feature that controls the loading of external DTDs
    public static final String XERCES_FEATURE_PREFIX = "http://apache.org/xml/features/";
    public static final String LOAD_EXTERNAL_DTD_FEATURE = "nonvalidating/load-external-dtd";
    // Base relationship sort numbers
    private static final int BASE_COMPONENT_SORT_NUM = 1000;
    // Realtionship sort number increment
    private static final int COMPONENT_SORT_INCREMENT = 1000;
    // Default maximum ECM String attribute lengths
    private static final int MAX_DEFAULT_METADATA_STRING_SIZE = 64;
    // Booleans used to clarify intent
    private static final boolean REQUIRED = true;
    private static final boolean NOT_REQUIRED = false;
    /**
     * Maps the document element name to the P8 pre-defined DITA class ids.
     * Classification is dependent on the pre-registered P8 DITA classes.
     */
    private static Map ditatypeMap = null;

    /**
     * Maps the linking element names to the relationship classes that are created.
     */
    private static Map hrefMap = null;

    /**
     * Maps the linked element types that use the basic link types.
     */
    private static Map basicLinkTypeMap = null;

    /**
     * Additional link types that are accepted for xref elements.
     */
    private static Map xrefLinkTypeMap = null;

    /**
     * Elements whose format and scope attributes are inherited by their child links.
     */
    private static Map inheritAttributeParents = null;

    /**
     * Maps the relationship class to relationship name.
     */
    private static Map relationshipNameMap = null;

    /**
     * Maps the DitaMap classes.
     */
    private static Map ditamapClasses = null;

    /**
     * Maps the DitaBookMap classes.
     */
    private static Map ditabookmapClasses = null;

    // Static initializer for the classification maps
    static {
        // Keys are root element names, and values are P8 class symbolic names that must already be
        // defined in the object store.
        ditatypeMap = new HashMap();
        ditatypeMap.put("map", DITAMAP_CLASS);
        ditatypeMap.put("bookmap", DITABOOKMAP_CLASS);
        ditatypeMap.put("concept", DITACONCEPT_CLASS);
        ditatypeMap.put("reference", DITAREFERENCE_CLASS);
        ditatypeMap.put("task", DITATASK_CLASS);
        ditatypeMap.put("topic", DITATOPIC_CLASS);
        ditatypeMap.put("dita", DITABASE_CLASS);
        ditatypeMap.put("glossentry", DITAGLOSSENTRY_CLASS);

        hrefMap = new HashMap();
        hrefMap.put("topic", DITATOPICREF_CLASS);
        hrefMap.put("xref", DITAXREF_CLASS);
        hrefMap.put("image", DITAIMAGEREF_CLASS);
        hrefMap.put("conref", DITACONREF_CLASS);
        hrefMap.put("link", DITALINKREF_CLASS);

        basicLinkTypeMap = new HashMap();
        basicLinkTypeMap.put("concept", "concept");
        basicLinkTypeMap.put("task", "task");
        basicLinkTypeMap.put("reference", "reference");
        basicLinkTypeMap.put("topic", "topic");

        xrefLinkTypeMap = new HashMap();
        xrefLinkTypeMap.put("fig", "fig");
        xrefLinkTypeMap.put("table", "table");
        xrefLinkTypeMap.put("li", "li");
        xrefLinkTypeMap.put("fn", "fn");
        xrefLinkTypeMap.put("section", "section");

        inheritAttributeParents = new HashMap();
        inheritAttributeParents.put("linklist", "linklist");
        inheritAttributeParents.put("linkpool", "linkpool");

        relationshipNameMap = new HashMap();
        relationshipNameMap.put(DITATOPICREF_CLASS, "DITA topicref relationship");
        relationshipNameMap.put(DITAXREF_CLASS, "DITA xref relationship");
        relationshipNameMap.put(DITAIMAGEREF_CLASS, "DITA image relationship");
        relationshipNameMap.put(DITACONREF_CLASS, "DITA conref relationship");
        relationshipNameMap.put(DITALINKREF_CLASS, "DITA link relationship");

        ditamapClasses = new HashMap();
        ditamapClasses.put(DITAMAP_CLASS, DITAMAP_CLASS);
        ditabookmapClasses = new HashMap();
        ditabookmapClasses.put(DITABOOKMAP_CLASS, DITABOOKMAP_CLASS);
    }

    /**
     * Entry point, satisfies the DocumentClassifier interface "classify(Document)".
     *
     * @param doc The P8 Document object to be classified. This method assumes that
     *            this Document represents a valid DITA component.
     */
    @Override
    public void classify(com.fentanix.api.core.Document doc) {
        // The steps must run in this order. initialize parses the content that the class lookup
        // reads, and the class is changed before the DITA properties of that class are set on the
        // document. Relationships come last because they need the parsed links and the folder the
        // document is filed in.
        validateParameter("doc", doc);

        // Cache the document title
        doc.refresh(new String[]{"FoldersFiledIn", "ObjectStore",
                "ContentElements", "Id", "ClassDescription",
                DOCUMENT_TITLE_PROPNAME});
        // The title feeds error messages. When it is absent, the Id is used instead.
        if (doc.getProperties().isPropertyPresent(DOCUMENT_TITLE_PROPNAME)) {
            docTitle = doc.getProperties().getStringValue(DOCUMENT_TITLE_PROPNAME);
        }
        if ((docTitle == null) &&
                (doc.getProperties().isPropertyPresent("Id"))) {
            docTitle = doc.getProperties().getIdValue("Id").toString();
        }

        // cache the operating ObjectStore in a private member
        os = doc.getObjectStore();
        // RootFolder is used when a top-level folder has to be created, and Domain is used to
        // create the updating batches.
        os.refresh(new String[]{"RootFolder", "Domain"});

        //  Initialize the XML parser
        initialize(doc);

        // Classify and set the document class
        updateDocumentClass(doc);

        // Find and update the defined metadata properties
        updateProperties(doc);

        // Find and resolve all references to uploaded stub documents
        updateRelationships(doc);
    }

    /**
     *  Verifies the document class and changes, if necessary, to match the DITA component
     */
    private void updateDocumentClass(com.fentanix.api.core.Document doc) {
        ClassDescription cd = doc.get_ClassDescription();
        cd.refresh(new String[]{"SymbolicName"});
        String symName = cd.get_SymbolicName();

        // Change the document class if necessary
        if (!symName.equals((getComponentP8DitaClass()))) {
            // changeClass takes effect only on save. The refresh brings the document's properties
            // in line with the new class.
            doc.changeClass(componentP8DitaClass);
            doc.save(RefreshMode.REFRESH);
        }
    }

    /**
     *  Get a folder and create it if it doesn't exist. Use the folder cache to retrieve
     * folder information.
     *
     * @param parentFolder The folder underwhich the subfolder will be created.
     *                     If null, the ObjecStore root folder is used.
     * @param subFolderName The name of the subfolder or root folder path name.
     * @return The associated P8 Folder instance.
     */
    private Folder getOrCreateFolder(Folder parentFolder, String subFolderName) {
        Folder f = null;
        String path = null;

        validateParameter("parentFolder", parentFolder);
        validateParameter("subFolderName", subFolderName);

        try {
            if (parentFolder == null) {
                // Resolve the P8 path directly
                path = (P8_FOLDER_SEPARATOR + subFolderName);
            } else {
                // Resolve the P8 path name
                path = (parentFolder.get_PathName() + P8_FOLDER_SEPARATOR + subFolderName);
            }

            // Look for the folder
            if (folderCache.containsKey(path)) {
                f = (Folder) folderCache.get(path);
            } else {
                // Fetch and cache the Folder for future use
                f = Factory.Folder.fetchInstance(os, path, null);
                // Cache keys are the full P8 path strings, so "/Docs/img" and "/Docs/img/" are
                // cached separately.
                folderCache.put(path, f);
            }
        } catch (EngineRuntimeException e) {
            // Only "not found" falls through to folder creation. Any other fetch error propagates
            // as is.
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                // Just throw the exception out to the event framework
                throw e;
            }

            // Create the folder
            if (parentFolder == null) {
                parentFolder = os.get_RootFolder();
            }

            try {
                // The new folder is cached under the same path that the failed lookup used, so
                // later calls in this session do not fetch it again.
                f = parentFolder.createSubFolder(subFolderName);
                f.save(RefreshMode.REFRESH);
                // Cache the folder for future use
                folderCache.put(path, f);

            } catch (Throwable t) {
                // Unexpected error
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }

        return f;
    }

    /**
     *  Returns a valid document name.
     * This function assumes that the document has been previously updated with
     * the requisite properties.
     */
    private String getDocumentName(com.fentanix.api.core.Document doc) {
        // Same fallback as the cached title: DocumentTitle, then Id, then a fixed placeholder, so
        // error messages always have a name.
        String name = null;

        // First try to get the default document name
        if (doc.getProperties().isPropertyPresent(DOCUMENT_TITLE_PROPNAME)) {
            name = doc.getProperties().getStringValue(DOCUMENT_TITLE_PROPNAME);
        }
        // If no default, try to get the document id
        if (name == null) {
            doc.refresh(new String[]{"Id"});
            if (doc.getProperties().isPropertyPresent("Id")) {
                Id id = doc.getProperties().getIdValue("Id");
                if (id != null) {
                    name = id.toString();
                }
            }
        }
        // Last chance
        if (name == null) {
            name = "<document-title-not-available>";
        }

        return name;
    }

    /**
     *  Gets the folder that the document is filed in. The document has to be filed in
     * one and only one folder; otherwise an exception is thrown. A single folder is needed
     * to uniquely resolve relative paths in the document's attribute values.
     *
     * @param doc The Document reference being classified.
     * @return The single Folder that contains the newly uploaded document.
     */
    private Folder getFolderFiledIn(com.fentanix.api.core.Document doc) {
        // Up to 7 attempts with a 10 second wait after each miss, so a document that is never
        // filed fails after about 70 seconds. Filing in more than one folder fails at once,
        // without waiting.
        Folder f = null;

        // Retry the folder search until it is found or we ran out of retries
        for (int retry = 0; retry < FIND_FOLDER_RETRY_MAX; retry++) {
            // Get the Folders the document is filed in. The DITA component classification
            // is valid only when it resides in exactly one folder.
            FolderSet folders = doc.get_FoldersFiledIn();
            int count = 0;
            Iterator it = folders.iterator();

            while (it.hasNext()) {
                // Get the current folder
                f = (Folder) it.next();

                // More than one folder makes relative link paths ambiguous, so processing stops on
                // the second folder seen.
                if (++count > 1) {
                    // The ditacomponent is filed in more than one folder. Throw an exception and stop processing
                    String name = getDocumentName(doc);

                    throw new EngineRuntimeException(ExceptionCode.CLASSIFY_DITA_COMPONENT_FILED_IN_MULTIPLE_FOLDERS,
                            new Object[]{name});
                }
            }

            if (f != null) {
                // Folder found - break to return it!
                break;
            }

            // No folder found yet: wait before retrying
            try {
                // The wait also follows the last attempt, before the final refresh and the
                // not-filed check.
                Thread.sleep(WAIT_FOR_FILE_OP);
            } catch (Throwable t) {
                // Unexpected error: Just throw the exception out to the event framework
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            //Refresh document to retry
            doc.refresh(new String[]{"FoldersFiledIn"});
        }

        if (f == null) {
            // The DITA component must be filed in at least one folder.
            // Throw an exception and stop processing
            String name = getDocumentName(doc);

            throw new EngineRuntimeException(ExceptionCode.CLASSIFY_DITA_COMPONENT_NOT_FILED_IN_ANY_FOLDER,
                    new Object[]{name});
        }
        return f;
    }

    /**
     *  Creates a relationship with a linked subcomponent.
     * If the subcomponent does not exist, create a P8 stub document for that component.
     *
     * @param parentDoc  The DITA component whose relationship is to be created.
     * @param parentFolder The folder where the parentDoc is filed.
     * @param filePath The file path of the subcomponent.
     * @param relType The type of relationship to be created. This indicates the type of linked DITA element
     *                identified for this relationship.
     */
    private void createRelationshipWithSubComponent(com.fentanix.api.core.Document parentDoc, Folder parentFolder,
                                                    String filePath, String relType) {
        // Validate the parameters
        validateParameter("parentDoc", parentDoc);
        validateParameter("parentFolder", parentFolder);
        validateParameter("filePath", filePath);
        validateParameter("relType", relType);

        // All new objects (stub documents and relationships) will be created under an UpdatingBatch
        // which allows the creation of all objects in that batch in the fewest number of round trips.
        UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(os.get_Domain(), RefreshMode.REFRESH);

        String path = resolveRelativePath(parentFolder, filePath);

        // The stub lookup uses the resolved absolute path, while the relative path is passed along
        // unchanged.
        com.fentanix.api.core.Document childDoc = getOrCreateStubDocument(ub, parentFolder, filePath, path);

        // Create the relationship
        createDitaRelationship(ub, parentDoc, childDoc, relType);

        // Save the updates
        ub.updateBatch();
    }

    /**
     *  Creates relationships with the DITA components
     * that are linked to the document being classified.
     *
     * @param parentDoc The DITA component document referencing the relationships; this is the parent
     *                  or head node in the DITA component tree;
     *                  reference is the map or topic that references the subcomponent document
     */
    private void updateRelationships(com.fentanix.api.core.Document parentDoc) {

        // Every failure below, including the classify-specific codes from getFolderFiledIn,
        // reaches the caller as the cause of an E_UNEXPECTED_EXCEPTION.
        try {
            // Get the relationships to be created
            this.getComponentRelationships();

            // Create the relationships
            if ((fileRelationshipMap != null) && !fileRelationshipMap.isEmpty()) {

                // Get the single folder the calling ditacomponent is filed in, as the relationships
                // must be created from this folder.
                Folder parentFolder = getFolderFiledIn(parentDoc);

                // The parent becomes a compound document before any of its component relationships
                // are created. If no link targets are found, the state is left as it is.
                parentDoc.set_CompoundDocumentState(CompoundDocumentState.COMPOUND_DOCUMENT);
                parentDoc.save(RefreshMode.REFRESH);

                String filePath = null;
                String relType = null;
                Iterator it = fileRelationshipMap.keySet().iterator();

                // One updating batch is built and committed per target file. A failure partway
                // leaves earlier relationships saved.
                while (it.hasNext()) {
                    // Get the relative path to the file, which is the key;
                    // The value is the type of relationship to create
                    filePath = (String) it.next();
                    relType = (String) fileRelationshipMap.get(filePath);

                    // Resolve the relative path of the file, creating any missing folders
                    resolveRelativePath(parentFolder, filePath);

                    try {
                        // Create the relationship with the subcomponent
                        createRelationshipWithSubComponent(parentDoc, parentFolder, filePath, relType);
                    } catch (EngineRuntimeException ex) {
                        // E_NOT_UNIQUE means the stub name was already taken in the folder by the
                        // time it was filed. The second attempt is meant to find and reuse that
                        // document. A second failure propagates.
                        if (ex.getExceptionCode() == ExceptionCode.E_NOT_UNIQUE) {
                            // Could not create the stub document because it exists. Retry
                            createRelationshipWithSubComponent(parentDoc, parentFolder, filePath, relType);
                        } else {
                            // Just throw
                            throw ex;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // An unexpected error has occurred
            // Just throw the exception out to the event framework
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     *  Gets an existing stub document or creates one if it doesn't exist.
     *
     * @param ub The updating batch context under which all modifications and creations will occur.
     * @param currentFolder The current working folder from which to resolve relative path names.
     * @param relativePath The relative path to the subcomponent document.
     * @param path The resolved path to the stub document.
     * @return The stub document located at the path.
     */
    private com.fentanix.api.core.Document getOrCreateStubDocument(UpdatingBatch ub,
                                             Folder currentFolder,
                                             String relativePath, String path) {
        com.fentanix.api.core.Document doc = null;

        try {
            // Look for an existing (stub) document
            doc = Factory.Document.fetchInstance(os, path, null);
            doc.refresh(new String[]{DOCUMENT_TITLE_PROPNAME});
        } catch (EngineRuntimeException e) {
            // Only "not found" leads to creating a stub. Every other fetch error propagates
            // unchanged.
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                // Just throw the exception out to the event framework
                throw e;
            }

            // Create the stub document
            String filename = getFileName(path);
            // The parent folder of the stub must already exist. resolveRelativePath creates it
            // beforehand, so this lookup does not create folders.
            Folder f = getFolder(path);
            // A stub is a plain Document with no content, titled by its file name. It is checked
            // in with auto-classification off, so the stub is not classified itself.
            doc = Factory.Document.createInstance(os, "Document");
            doc.getProperties().putValue(DOCUMENT_TITLE_PROPNAME, filename);

            // Check in the stub and add it to the batch
            doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MINOR_VERSION);
            // The stub goes into the batch before its containment relationship so that both are
            // committed in one updateBatch. NOT_AUTO_UNIQUE makes a name clash fail instead of
            // being renamed.
            ub.add(doc, null);

            // File the stub document in the previously determined folder
            ReferentialContainmentRelationship rcr = f.file(doc,
                    AutoUniqueName.NOT_AUTO_UNIQUE, filename,
                    DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
            ub.add(rcr, null);
        }
        return doc;
    }

    /**
     *  Utility to get the file name portion of a path.
     *
     * @param path String form of the path to the location of the file.
     * @return String form of the file name.
     */
    private String getFileName(String path) {
        int index1 = path.lastIndexOf(P8_FOLDER_SEPARATOR);
        int index2 = path.lastIndexOf("\\");

        if ((index1 < 0) && (index2 < 0)) {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[]{"Path is invalid: ", path});
        }

        // Either separator counts, and the later one wins: "/Docs\img/x.png" gives "x.png". A path
        // with neither separator is rejected.
        int index = (index1 > index2) ? index1 : index2;

        return path.substring(index + 1, path.length());
    }

    /**
     *  Utility to get the folder of a path.
     *
     * @param path String form of the path to the location of the file.
     * @return The Folder that contains the file.
     */
    private Folder getFolder(String path) {
        Folder f = null;
        int index1 = path.lastIndexOf(P8_FOLDER_SEPARATOR);
        int index2 = path.lastIndexOf("\\");

        if ((index1 < 0) && (index2 < 0)) {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                    new Object[]{"Path is invalid: ", path});
        }

        int index = (index1 > index2) ? index1 : index2;
        // The folder part excludes the final separator: "/Docs/img/x.png" gives "/Docs/img". The
        // result is cached under that exact string.
        String folderPath = path.substring(0, index);

        if (folderCache.containsKey(folderPath)) {
            f = (Folder) folderCache.get(folderPath);
        } else {
            // Fetch and cache the Folder for future use
            f = Factory.Folder.fetchInstance(os, folderPath, null);
            folderCache.put(folderPath, f);
        }

        return f;
    }

    /**
     *  Resolves the relative path and creates the necessary folders if they don't exist.
     *
     * @param currentFolder The folder underwhich the subfolders will be created.
     * @param childFilePath The relative path to the child file. This path may use either
     *                      separator char and is relative to the current folder.
     * @return The resolved path. This path uses P8 separator chars.
     */
    private String resolveRelativePath(Folder currentFolder, String childFilePath) {
        // Validate the parameters
        validateParameter("currentFolder", currentFolder);
        // The ".." tokens are counted across the whole path, using either separator.
        validateParameter("childFilePath", childFilePath);

        // Count the ".." elements of the child file path
        StringTokenizer st = new StringTokenizer(childFilePath, "/\\");
        int count = 0;

        while (st.hasMoreTokens()) {
            // DITA relative path takes the "../" prefix
            String token = st.nextToken();

            if (token.equals("..")) {
                // Keep a count of this
                count++;
            }
        }

        // Get the current Folder's pathname, refresh so there are no surprises
        currentFolder.refresh(new String[]{"PathName"});
        String currentBaseDir = currentFolder.get_PathName();

        // Each ".." goes up one folder, and the front of the child path loses three characters,
        // which assumes a "../" or "..\" prefix per level. From "/Docs/A/B", "../../img/x.png"
        // becomes base "/Docs" with child "img/x.png", giving "/Docs/img/x.png".
        for (int ix = 0; ix < count; ix++) {
            // back-out "count" directories
            int index = currentBaseDir.lastIndexOf(P8_FOLDER_SEPARATOR);
            int len = currentBaseDir.length();

            // A base ending in the separator is trimmed first. "/Docs/A/" becomes "/Docs/A" and
            // then backs out to "/Docs".
            if ((index + 1) == len) {
                // Skip trailing separator
                currentBaseDir = currentBaseDir.substring(0, len - 1);
                index = currentBaseDir.lastIndexOf(P8_FOLDER_SEPARATOR);
            }

            // Going above the top of the store fails here rather than producing a relative base.
            if (index == -1) {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED,
                        new Object[]{"File separator not found: ", currentBaseDir});
            }
            // Now back-out 1 directory, and skip the "../ or ..\" in the relative path
            currentBaseDir = currentBaseDir.substring(0, index);
            childFilePath = childFilePath.substring(3, childFilePath.length());
        }

        // When done with shifting, check if the childFilePath has any subpaths that need to be created. Create these if they don't exist
        makeFolders(currentBaseDir, childFilePath);
        // Now that base folder is established, create the filename from the baseDir and return
        String newPath = currentBaseDir;

        // The root folder "/" already ends in the separator. "x.dita" then gives "/x.dita" rather
        // than "//x.dita".
        if (currentBaseDir.equalsIgnoreCase(P8_FOLDER_SEPARATOR)) {
            newPath += childFilePath;
        } else {
            newPath += (P8_FOLDER_SEPARATOR + childFilePath);
        }

        // Done
        return newPath;
    }

    /**
     *  Gets existing folder or creates a sequence of subfolders defined by the subFolders arg, starting from baseFolder.
     * Do NOT use the baseFolder in the subFolder element list when creating the path.
     *
     * @param baseFolder The folder underwhich the subfolders will be created.
     * @param subFolders The sequence of subfolder names from the basefolder.
     * @return The lowest-level folder specified in the subFolders.
     */
    private Folder makeFolders(String baseFolder, String subFolders) {
        // Validate the parameters
        validateParameter("baseFolder", baseFolder);
        validateParameter("subFolders", subFolders);

        // Get the base folder and create the subfolders
        Folder f = null;

        if (folderCache.containsKey(baseFolder)) {
            f = (Folder) folderCache.get(baseFolder);
        } else {
            // Fetch the Folder and cache it for future use
            f = Factory.Folder.fetchInstance(os, baseFolder, null);
            folderCache.put(baseFolder, f);
        }

        // get the list of folder subelements and create the subfolders
        List subfolders = diffFolders(baseFolder, subFolders);
        Iterator it = subfolders.iterator();
        while (it.hasNext()) {
            String subfolder = (String) it.next();
            // Each name is resolved under the previous folder, so folders are created top-down and
            // the last one returned is the deepest.
            f = getOrCreateFolder(f, subfolder);
        }

        return f;
    }

    /**
     *  Finds any subfolders in the given path string.
     * If none are found, simply return an empty list.
     *
     * @param baseFolder The base folder path, removed from the start of the path string.
     * @param subFolderString The folder path string.
     * @return A list of subfolder names found in the folder path string arg.
     */
    private List diffFolders(String baseFolder, String subFolderString) {
        ArrayList subfolderList = new ArrayList();
        int index1 = subFolderString.lastIndexOf(P8_FOLDER_SEPARATOR);
        int index2 = subFolderString.lastIndexOf("\\");

        if ((index1 < 0) && (index2 < 0)) {
            // No subfolders. Since the baseFolder already exists, we are done
            return subfolderList;
        }

        int index = (index1 > index2) ? index1 : index2;
        // The part after the last separator is the file name and is cut off before splitting.
        // "img/sub/x.png" becomes "img/sub/" and yields ["img", "sub"]. A path with no separator
        // yields an empty list.
        subFolderString = subFolderString.substring(0, index + 1);

        // Remove the baseFolder from the string
        if (subFolderString.startsWith(baseFolder)) {
            // A leading copy of the base path is removed so that the base folder is not created
            // again below itself.
            subFolderString = subFolderString.substring(baseFolder.length(), subFolderString.length());
        }

        // Parse out the folder names
        StringTokenizer st = new StringTokenizer(subFolderString, "/\\");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            subfolderList.add(token);
        }

        // done: return the list of subfolders
        return subfolderList;
    }

    /**
     *  Creates the Dynamic Reference Relationships between the DITA component and the linked
     * subcomponent.
     */
    private void createDitaRelationship(UpdatingBatch ub, com.fentanix.api.core.Document parent,
                                        com.fentanix.api.core.Document child, String className) {
        String propValue = null;
        // The class name may carry a target id after the first "&". "DitaTopicref&r1" splits into
        // class "DitaTopicref" and value "r1". Anything after the first "&" goes to the id
        // property unchanged.
        int index = className.indexOf(REL_ID_SEPARATOR);
        if (index != -1) {
            // This is linked id syntax, containing the element id as part of the reference
            propValue = className.substring(index + 1, className.length());
            className = className.substring(0, index);
        }

        // DitaMapref and DitaBaseref have no entry in relationshipNameMap, so their relationships
        // are created with a null name.
        String name = (String) relationshipNameMap.get(className);

        ComponentRelationship cr = Factory.ComponentRelationship.createInstance(os,
                className, ComponentRelationshipType.DYNAMIC_CR, parent, name);

        // Set the sort order of the relationship
        relationshipCounter++;
        // Sort orders run 1000, 2000, 3000 and so on for each relationship this instance creates.
        // The counter is never reset, and targets come from a HashMap, so the order follows map
        // iteration rather than document order.
        int sortOrder = BASE_COMPONENT_SORT_NUM * relationshipCounter;

        cr.set_ChildComponent(child);
        // Dynamic relationships bind to the latest major version of the child. A stub checked in
        // as a minor version has no major version yet.
        cr.set_VersionBindType(VersionBindType.LATEST_MAJOR_VERSION);
        cr.set_CopyToReservation(false);
        cr.set_ComponentSortOrder(sortOrder);

        // Set the id property that identifies the linked element
        if (propValue != null) {
            String propName = "DitaId";

            // Set the property appropriately: conref uses a different property
            if (className.equals(DITACONREF_CLASS)) {
                propName = "DitaElementId";
            }

            cr.getProperties().putValue(propName, propValue);
        }

        ub.add(cr, null);
    }

    /**
     * Create the processing artifacts for the engine.
     */
    private void initialize(com.fentanix.api.core.Document ditacomponent) {
        try {
            // Instantiate the XML parser
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // DTDs and external entities are neither loaded nor resolved, so parsing does not
            // depend on the DITA DTDs being reachable. Entities those DTDs would define are
            // therefore not available.
            factory.setNamespaceAware(true);
            // The DITA XML content is not validated and DTDs are not loaded
            factory.setValidating(false);
            String feature = XERCES_FEATURE_PREFIX + LOAD_EXTERNAL_DTD_FEATURE;
            factory.setAttribute(feature, false);
            // External entities are not resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Only the first content element is parsed. A document without content fails here and
            // surfaces as E_UNEXPECTED_EXCEPTION.
            this.domDoc = builder.parse(ditacomponent.accessContentStream(0));

            // Instantiate the XPath Class - component initialization
            this.xpathFactory = XPathFactory.newInstance();
            this.xPath = this.xpathFactory.newXPath();
        } catch (Throwable t) {
            // Unexpected error: Just throw the exception out to the event framework
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     *  Gets the P8 registered document class name for the given ditacomponent.
     *
     * @return The name of the P8 registered document class that registers the ditacomponent.
     */
    private String getComponentP8DitaClass() {
        // The result is cached on the instance. The relationship and property maps below are
        // cached the same way and are not cleared by classify, so one instance holds the results
        // for the first document it classifies.
        if (this.componentP8DitaClass == null) {
            // Get the root element name
            this.rootElementName = this.domDoc.getDocumentElement().getNodeName();
            // The root element name must match exactly. "topic" gives DitaTopic and "glossentry"
            // gives DitaGlossEntry, while any name not in ditatypeMap fails with
            // CLASSIFY_DITA_UNSUPPORTED_TYPE.
            if (!ditatypeMap.containsKey(rootElementName)) {
                // This document is not classifiable: throw an exception
                throw new EngineRuntimeException(
                        ExceptionCode.CLASSIFY_DITA_UNSUPPORTED_TYPE,
                        new Object[]{rootElementName});
            }

            // Get this component's P8 DITA class
            componentP8DitaClass = (String) ditatypeMap.get(rootElementName);
        }

        return componentP8DitaClass;
    }

    /**
     * Gets the project dependency relationships for inclusion in the P8 version of the DITA component.
     * Only relative href values are pursued. An href value that contains a scheme, such as
     * a web address, is not followed.
     *
     * @return A Map where:
     * the key:   file name (which is actually a file path);
     * the value: relationship type.
     */
    private Map getComponentRelationships() {
        // Ensure the necessary initialization to get relationships
        if (this.componentP8DitaClass == null) {
            this.getComponentP8DitaClass();
        }

        //check map
        if (fileRelationshipMap == null) {
            try {
                // On any failure the map is reset to null, so a later call rebuilds it rather than
                // reusing a partial one.
                fileRelationshipMap = new HashMap();
                // Elements with href attributes reference other DITA components.
                String queryStr = "//*[@href]";
                // Every element carrying an href attribute is examined, wherever it sits in the
                // document.
                findRelationships(fileRelationshipMap, queryStr, DITATOPICREF_CLASS);

                // conref attributes reference content in other components.
                // The conref value is a path followed by # and the element id.
                queryStr = "//@conref";
                // This query selects attribute nodes, not elements.
                findRelationships(fileRelationshipMap, queryStr, DITACONREF_CLASS);
            } catch (Throwable t) {
                // On error, make sure the map is null to minimize surprises
                fileRelationshipMap = null;

                // An unexpected error has occurred
                // Just throw the exception out to the event framework
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
        return fileRelationshipMap;
    }

    /**
     * Gets the defined metadata properties for inclusion in the P8 version of the DITA component.
     * Note that this method obtains the properties that are present, and it does not check for their validity.
     * If a property is not present, it just doesn't return a property and therefore doesn't put one.
     *
     * @return A Map of metadata names and values.
     */
    private Map getComponentProperties() {
        // Ensure the necessary initialization to get properties
        if (this.componentP8DitaClass == null) {
            this.getComponentP8DitaClass();
        }

        // Check the map created by this method
        if (propertiesMap == null) {
            try {
                propertiesMap = new HashMap();

                // Get defined metadata properties present in the DITA component
                if (!this.componentP8DitaClass.equalsIgnoreCase(DITABASE_CLASS)) {
                    // Attributes of the root element
                    NamedNodeMap nMap = this.domDoc.getDocumentElement().getAttributes();

                    // Maps take their title from the root's title attribute. Bookmaps and topics
                    // take it from the text of a title child of the root.
                    if ((ditamapClasses.containsKey(this.componentP8DitaClass))) {
                        addProperty(propertiesMap, "DitaId", getProperty(nMap, "id", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaTitle", getProperty(nMap, "title", MAX_DEFAULT_METADATA_STRING_SIZE));

                    } else if ((ditabookmapClasses.containsKey(this.componentP8DitaClass))) {
                        addProperty(propertiesMap, "DitaId", getProperty(nMap, "id", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaTitle", getProperty("/" + rootElementName + "/title", MAX_DEFAULT_METADATA_STRING_SIZE));

                        // The "//" queries collect matches anywhere in the document, including
                        // nested topics. Bookmaps record publishers but not navtitle, and topics
                        // record navtitle but not publishers.
                        addProperty(propertiesMap, "DitaAudiences", getMultiValueProperties("//audience/@type", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaAuthors", getMultiValueProperties("//author", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaBrands", getMultiValueProperties("//brand", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaCategories", getMultiValueProperties("//category", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaKeywords", getMultiValueProperties("//keyword", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaPlatforms", getMultiValueProperties("//platform", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaProdNames", getMultiValueProperties("//prodname", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaPublishers", getMultiValueProperties("//publisher", MAX_DEFAULT_METADATA_STRING_SIZE));

                        // For Bookmap title element as a property
                        addProperty(propertiesMap, "DitaSearchTitle", getProperty("/" + rootElementName + "/titlealts/searchtitle", MAX_DEFAULT_METADATA_STRING_SIZE));

                    } else {
                        // Topic-based classes
                        addProperty(propertiesMap, "DitaId", getProperty(nMap, "id", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaTitle", getProperty("/" + rootElementName + "/title", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaAudiences", getMultiValueProperties("//audience/@type", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaAuthors", getMultiValueProperties("//author", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaBrands", getMultiValueProperties("//brand", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaCategories", getMultiValueProperties("//category", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaKeywords", getMultiValueProperties("//keyword", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaNavTitle", getProperty("/" + rootElementName + "/titlealts/navtitle", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaPlatforms", getMultiValueProperties("//platform", MAX_DEFAULT_METADATA_STRING_SIZE));
                        addProperty(propertiesMap, "DitaProdNames", getMultiValueProperties("//prodname", MAX_DEFAULT_METADATA_STRING_SIZE));

                        // For Topic title elements (navtitle, searchttle) as properties
                        addProperty(propertiesMap, "DitaSearchTitle", getProperty("/" + rootElementName + "/titlealts/searchtitle", MAX_DEFAULT_METADATA_STRING_SIZE));
                    }
                }
            } catch (Throwable t) {
                // On error, make sure the map is null to minimize surprises
                propertiesMap = null;

                // An unexpected error has occurred
                // Just throw the exception out to the event framework
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
        return propertiesMap;
    }

    /**
     * Adds metadata properties to this ditacomponent document.
     * All properties have been defined beforehand and are available for the corresponding
     * DITA component class to which the ditacomponent document belongs.
     * <p/>
     * Only metadata properties that have corresponding values are set in the document.
     *
     * @param ditacomponent The DITA document whose metadata is to be updated.
     */
    private void updateProperties(com.fentanix.api.core.Document ditacomponent) {
        // Add the metadata
        getComponentProperties();

        int propCount = 0;
        if (propertiesMap != null) {
            Iterator it = propertiesMap.keySet().iterator();

            while (it.hasNext()) {
                String propName = (String) it.next();
                Object value = propertiesMap.get(propName);    // may be a single String or a list of Strings

                String v = value.getClass().getName();

                // Multi-value results are recognised by class name. Factory.StringList lists go
                // through the StringList setter, and everything else through putObjectValue.
                if (v.indexOf("List") != -1) {
                    ditacomponent.getProperties().putValue(propName, (StringList) value);
                } else {
                    ditacomponent.getProperties().putObjectValue(propName, value);
                }

                propCount++;
            }
        }

        // Multi-value properties are always in the map, even when empty. In practice a save
        // follows for every class except DitaBase.
        if (propCount > 0) {
            // There are properties that need saving:
            ditacomponent.save(RefreshMode.REFRESH);
        }
    }

    /**
     *  Limits the length of the "val" param.
     * If the length of the "val" param is greater than the value of the "limitLength" param, only
     * the initial limitLength - 1 characters of "val" are returned.
     */
    private String limitLength(String val, int limitLength) {
        // Longer values keep limitLength - 1 characters. With the default of 64, a 70-character
        // title is stored as 63 characters, and a 64-character value is kept whole.
        if (val != null) {
            if (val.length() > limitLength) {
                // We only keep the initial limitLength - 1 characters
                val = val.substring(0, limitLength - 1);
            }
        }

        return val;
    }

    /**
     * Utility method to get the specified attribute from the map object.
     *
     * @param attribMap   A map of name-value attributes, typically the attributes of an XML tag.
     * @param name        The name of the attribute to retrieve
     * @param limitLength The maximum string length of the value to be retrieved for this name-value pair.
     * @return The matching property value or null if it is not present.
     */
    private String getProperty(NamedNodeMap attribMap, String name, int limitLength) {
        Node n = attribMap.getNamedItem(name);
        String value = null;

        if (n != null) {
            value = n.getNodeValue();
        }

        return limitLength(value, limitLength);
    }

    /**
     * Utility method to get an XML tree element's value, as defined by an XPath query.
     * Only the first matching element is used; for all values, use {@link #getMultiValueProperties}.
     *
     * @param queryStr    The XPath query used to get the single-value property; this should uniquely identify the element and its value.
     * @param limitLength The maximum string length of the value to be retrieved for this name-value pair.
     * @return The element's value or null if it is not present.
     */
    private String getProperty(String queryStr, int limitLength) throws XPathExpressionException {
        String value = null;
        NodeList nodes = (NodeList) xPath.evaluate(queryStr, this.domDoc, XPathConstants.NODESET);
        int count = nodes.getLength();

        if (count > 0) {
            // This is a single-value property probably. Use only the first one
            Node n = nodes.item(0);
            // The first match's text includes the text of all its descendants.
            value = n.getTextContent();
        }

        return limitLength(value, limitLength);
    }

    /**
     * Utility method to get the text values of all the XML tree nodes selected by the XPath query.
     *
     * @param queryStr    The XPath query that selects the nodes.
     * @param limitLength The maximum string length of the value to be retrieved for this name-value pair.
     * @return The list of String values for the specified XPath query.
     */
    private List<String> getMultiValueProperties(String queryStr, int limitLength) {
        List<String> list = Factory.StringList.createList();

        try {
            NodeList nodes = (NodeList) this.xPath.evaluate(queryStr, this.domDoc, XPathConstants.NODESET);
            int count = nodes.getLength();

            for (int ix = 0; ix < count; ix++) {
                Node n = nodes.item(ix);
                n.getNodeName();
                String val = n.getTextContent();

                // Empty matches are skipped. No match returns an empty list, never null.
                if ((val != null) && (val.length() > 0)) {
                    list.add(limitLength(val, limitLength));
                }
            }

        } catch (Throwable t) {
            // Unexpected error: Just throw the exception out to the event framework
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        return list;
    }

    /**
     *  Add the metadata property to the map of fields to be set in the document. Null
     * values are not added.
     *
     * @param map   The map of properties
     * @param name  The property name
     * @param value The property value
     */
    private void addProperty(Map map, String name, Object value) {
        // Null values are left out. Empty lists are not null, so they are added.
        if (value != null) {
            map.put(name, value);
        }
    }

    /**
     *  Finds the relationships defined by the caller-specified xpath query string. Fills the
     * map with the relative path of each linked file, which is resolved later, together
     * with the relationship type to create between this DITA component and the linked file.
     *
     * @param relationshipMap The map of relationships found for the query string.
     * @param queryStr        The XPath query string used to retrieve the nodes.
     * @param defaultRelType  The relationship type used for the query; conref queries select attribute
     *                        nodes, all others select linking elements whose attributes decide the relationship type.
     */
    private void findRelationships(Map relationshipMap, String queryStr, String defaultRelType) {
        try {
            // Get the ditacomponent document representation
            NodeList nodes = (NodeList) xPath.evaluate(queryStr, this.domDoc, XPathConstants.NODESET);
            Node n;
            int count = nodes.getLength();

            for (int ix = 0; ix < count; ix++) {
                n = nodes.item(ix);
                String filePath = null;
                // Every relationship type starts from DitaTopicref. For href elements it is then
                // replaced through hrefMap by element name, so an xref element starts as DitaXref
                // and an image as DitaImageref.
                String relType = defaultRelType;
                boolean externalNode = false;

                // The conref query selects attribute nodes, whose value is the path itself. The
                // href query selects elements, whose attributes are read through
                // extractNodeValues.
                if (defaultRelType.equalsIgnoreCase(DITACONREF_CLASS)) {
                    // conref values are paths and therefore do not need path extraction
                    filePath = n.getNodeValue();
                } else {
                    // Must extract the path from the element
                    relType = DITATOPICREF_CLASS;

                    // Handle elements with href attributes
                    if (n != null) {
                        // Extract the values of interest from the node
                        Map values = extractNodeValues(n);

                        String parentName = (String) values.get("parentName");

                        if (hrefMap.get(parentName) != null) {
                            relType = (String) hrefMap.get(parentName);
                        }

                        // Look for a file path, specified in an href tag
                        filePath = (String) values.get("href");

                        if (filePath != null) {
                            // A path to the file exists: decide the relationship type
                            String format = (String) values.get("format");

                            if (format != null) {
                                // This relationship is defined by the @format attribute of the pointing element:
                                // if the @format="ditamap" set the relType to DITAMAPREF_CLASS
                                if (format.equalsIgnoreCase("ditamap")) {
                                    // The format attribute takes precedence over the type
                                    // attribute: "ditamap" gives a map reference, "dita" keeps the
                                    // element-based type, and any other format gives DitaBaseref.
                                    relType = DITAMAPREF_CLASS;
                                } else {
                                    if (!format.equalsIgnoreCase("dita")) {
                                        // A non-dita format defaults to a DITABASEREF
                                        externalNode = !isFilesystemBased(filePath);
                                        relType = DITABASEREF_CLASS;
                                    }
                                }
                            } else {
                                // Relationship derived from the type
                                String type = (String) values.get("type");

                                if (type != null) {
                                    // "@type" defined
                                    String linkType = (String) basicLinkTypeMap.get(type);    // matches basic link type?
                                    // Basic link types (concept, task, reference, topic) keep the
                                    // element-based type. Xref elements also accept fig, table,
                                    // li, fn and section. Any other type becomes DitaBaseref.
                                    if (linkType == null) {
                                        // Not a basic link
                                        if (parentName.equalsIgnoreCase("xref")) {
                                            linkType = (String) xrefLinkTypeMap.get(type);
                                        }

                                        if (linkType == null) {
                                            // Not a special-case link either: send out a DITABASEREF
                                            externalNode = !isFilesystemBased(filePath);
                                            relType = DITABASEREF_CLASS;
                                        }
                                    }
                                } else {
                                    // <link> elements may inherit @format or @scope from their parent
                                    if (parentName.equalsIgnoreCase("link")) {
                                        // Get the @format or @scope attributes from parent <linklist> or <linkpool>
                                        externalNode = isLinkExternal(n);
                                    }
                                }
                            }

                            String scope = (String) values.get("scope");

                            // A scope of "external" overrides every type chosen above. A relative
                            // path is still kept as a DitaBaseref target.
                            if ((scope != null) && scope.equalsIgnoreCase("external")) {
                                // Relationship is defined by the @scope="external"
                                externalNode = !isFilesystemBased(filePath);
                                relType = DITABASEREF_CLASS;
                            }

                            String id = (String) values.get("id");

                            // Only topicref and mapref relationships carry the linking element's
                            // own id. href="b.dita" with id="r1" on a topicref gives
                            // "DitaTopicref&r1", which is split again in createDitaRelationship.
                            if ((id != null) && (id.length() > 0) &&
                                    (relType.equalsIgnoreCase(DITATOPICREF_CLASS) || relType.equalsIgnoreCase(DITAMAPREF_CLASS))) {
                                relType = relType + REL_ID_SEPARATOR + id;
                            }
                        } else {
                            // No file path defined
                            filePath = null;
                        }
                    }
                }

                // Paths judged external (URLs or scheme-prefixed values) are dropped here.
                // Relative paths with a DitaBaseref type are still recorded. The map is keyed by
                // path, so several links to one file leave a single entry, and the last link found
                // decides its type. Because the conref query runs after the href query, a file
                // reached both ways ends up as a conref.
                if (!externalNode && (filePath != null)) {
                    // Extract the component path: the representation of the element as a file
                    // ex: RootFile.dita#elid
                    // This path is relative to the caller-designated folder.
                    int index = filePath.indexOf("#");
                    String relPath = filePath;

                    // A path that starts with "#" points into this same document and is skipped.
                    // For "a.dita#t1" the map key is "a.dita"; a path without "#" is used whole.
                    if (index != 0) {
                        // Non-empty path value: add the relationship to resolve and get the
                        // full path to the file
                        if (index != -1) {
                            // Valid file, get the base file name as the lookup key
                            relPath = filePath.substring(0, index);
                        }

                        // Set the target id in the relationship type
                        if (relType.equals(DITACONREF_CLASS)) {
                            // For conref the whole attribute value is kept after the separator.
                            // "shared.dita#t1/p2" gives "DitaConref&shared.dita#t1/p2", which
                            // createDitaRelationship later stores as DitaElementId.
                            relType += (REL_ID_SEPARATOR + filePath);
                        }

                        // Add the relative path name and the relationship type
                        // to the map that defines all relationships to be created
                        relationshipMap.put(relPath, relType);
                    }
                }
            }
        } catch (Throwable t) {
            // Unexpected error: Just throw the exception out to the event framework
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * Abstracts the logic that for the linklist and linkpool elements, uses @format or @scope to define if a link is external.
     */
    private boolean isLinkExternal(Node parentNode) {
        // This is called with the link element itself, and the attributes read are those of its
        // parent. Only a linklist or linkpool parent is consulted.
        boolean external = false;

        // For <link> elements, if parent is linkpool or linklist, use the <linkpool> or <linklist> "@scope" or "@format" attribute values
        // to determine if the link is external
        Node n = parentNode.getParentNode();

        if (n != null) {
            String name = n.getNodeName();

            if ((name != null) && inheritAttributeParents.containsKey(name)) {
                // Fetch the attributes inherited by this Node
                Map values = extractNodeValues(n);
                String format = (String) values.get("format");

                // A missing format does not make the link external. Any format other than "dita"
                // does, and so does scope "external".
                if ((format != null) && !format.equalsIgnoreCase("dita")) {
                    // A non-dita format makes the link external
                    external = true;
                }

                // Check for the scope tag to see whether it is external
                String scope = (String) values.get("scope");

                if ((scope != null) && scope.equalsIgnoreCase("external")) {
                    // Relationship is defined by the @scope="external"
                    external = true;
                }
            }
        }

        return external;
    }

    /**
     *  Utility to extract attribute values from the specified Node.
     * Use this method instead of direct access because it handles "key=val otherKey=otherVal" style text content
     * of nodes without attributes in addition to handling attributes.
     *
     * @param n A Node instance.
     * @return The values of the atttributes in the linked node.
     */
    private Map extractNodeValues(Node n) {
        Map values = new HashMap();
        NamedNodeMap nMap = n.getAttributes();

        // Gets the parent name
        values.put("parentName", n.getNodeName());

        // Element nodes take the branch below, with any of href, format, scope, type or id that is
        // missing mapped to null.
        if (nMap != null) {
            // Handle the attributes of the element
            Node nFilePath = nMap.getNamedItem("href");
            String filePath = (nFilePath != null) ? nFilePath.getNodeValue() : null;
            Node nFormat = nMap.getNamedItem("format");
            String format = (nFormat != null) ? nFormat.getNodeValue() : null;
            Node nScope = nMap.getNamedItem("scope");
            String scope = (nScope != null) ? nScope.getNodeValue() : null;
            Node nType = nMap.getNamedItem("type");
            String type = (nType != null) ? nType.getNodeValue() : null;
            Node nId = nMap.getNamedItem("id");
            String id = (nId != null) ? nId.getNodeValue() : null;
            values.put("href", filePath);
            values.put("format", format);
            values.put("scope", scope);
            values.put("type", type);
            values.put("id", id);
        } else {
            // Handle the format where the content is "key = val" pairs
            String data = n.getTextContent();

            if (data != null) {
                // The attribute and value should be valid parameters
                boolean pairFound = true;
                data = data.trim();

                // Text like "href=a.dita format=dita" or "href = a.dita" becomes href to "a.dita"
                // and format to "dita". Tokens pair up in order, so a trailing key without a value
                // fails with CLASSIFY_DITA_INVALID_NODE_TEXT_FORMAT. Blank text yields only
                // parentName.
                StringTokenizer st = new StringTokenizer(data, " =");
                String key = null;
                String val;

                while (st.hasMoreTokens()) {
                    pairFound = false;
                    key = st.nextToken().trim();

                    while (st.hasMoreTokens()) {
                        val = st.nextToken().trim();

                        if ((val != null) && (val.length() > 0)) {
                            // We have a valid token: keep it
                            values.put(key, val);
                            pairFound = true;
                            break;
                        }
                    }
                }

                if (!pairFound) {
                    throw new EngineRuntimeException(
                            ExceptionCode.CLASSIFY_DITA_INVALID_NODE_TEXT_FORMAT,
                            new Object[]{data});
                }
            }
        }

        return values;
    }

    /**
     *  Tests whether the given path is filesystem-based or if it is a web URL.
     * A path is filesystem-based if it is neither a valid URL nor contains a colon
     * after its first character.
     *
     * @param path The path to be tested
     * @return A boolean indicating (true) if the path is filesystem-based.
     */
    private boolean isFilesystemBased(String path) {
        boolean isFileBased = false;

        if ((path != null) && (path.length() > 0)) {
            try {
                new URL(path);
            } catch (MalformedURLException e) {
                // Not a URL: check for a scheme-like prefix
                if (path.indexOf(":") <= 0) {
                    // No prefix: a filesystem path
                    isFileBased = true;
                }
            }
        }

        return isFileBased;
    }

    /**
     *  Validates a parameter. For String parameter types,
     * checks for a null value as well as its length.
     */
    private void validateParameter(String parameterName, Object parameter) {
        // Strings must be non-null and non-empty. Any other type only has to be non-null, and a
        // null String arrives in the second branch.
        if (parameter instanceof String) {
            String obj = (String) parameter;

            if ((obj == null) || (obj.length() == 0)) {
                // Check for the parameter type and raise the associated exception
                throw new EngineRuntimeException(
                        ExceptionCode.E_BAD_PARAMETER,
                        new Object[]{parameterName, obj});
            }
        } else if (parameter == null) {
            // Any other parameter type must be non-null
            // Just throw the exception out to the event framework
            throw new EngineRuntimeException(
                    ExceptionCode.E_BAD_PARAMETER,
                    new Object[]{parameterName, null});
        }
    }

}
