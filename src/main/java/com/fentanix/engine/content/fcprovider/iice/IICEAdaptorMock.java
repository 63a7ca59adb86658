package com.fentanix.engine.content.fcprovider.iice;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.venetica.vbr.client.Content;
import com.venetica.vbr.client.Folder;
import com.venetica.vbr.client.ItemClass;
import com.venetica.vbr.client.RepoItemHandle;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.RepositoryProfile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * A mock adaptor that saves content through the repository client. It places each item in a
 * configured folder, a cached folder, or one chosen from a list of top-level folders built on
 * demand. The static state is shared by all instances.
 */
public class IICEAdaptorMock extends IICEAdaptor {
    private static final Logger logger = Logger.getLogger(IICEAdaptorMock.class, SubSystem.FixedContentProvider);
    private static final String ADAPTOR_NAME = IICEAdaptor.class.getName();
    // map from path to folder id - for quick location of specified folder
    static HashMap folderPathtoIdMap = new HashMap();
    // list containing top-level folder objects to choose from when dynamically creating subfolders
    static ArrayList topLevelFolders = null;
    
    // random number generator - used to choose subfolders
    static Random rand = new Random(System.currentTimeMillis());

    public IICEAdaptorMock(String repositoryName, String userName, String password, String iiceUrl, boolean isConfigUrl, String namingFactory, String namingURL,int maxDeleteRetry) {
        super(repositoryName, userName, password, iiceUrl, isConfigUrl, namingFactory, namingURL,maxDeleteRetry);
    }
    
    String _test_saveDocument(File[] source, String itemClassName, String contentName, String folderPath, Id contentId) {
        Repository repository     = null;
        boolean canCreateMultiFileContent = true;
        // Set only when an exception escapes, so releaseUser is told the session failed.
        boolean broken = false;
        try {
            repository = getRepository();

            RepositoryProfile profile = repository.getRepositoryProfile();
            if (!profile.getCanCreateContent()) {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED,
                                                 null,
                                                 ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_REPOSITORY,
                                                 new Object[] { getAdaptorName(), repositoryName, "create" });
            }

            // Without multi-file support, only the first file is saved further down.
            if ((source.length > 1) && (!profile.getCanCreateMultiFileContent())) {
                canCreateMultiFileContent = false;
            }

            ItemClass itemClass = null;
            if (itemClassName == null || itemClassName.trim().length() == 0) {
			    // no itemclass, use first available
			    String itemClasses[] = repository.getItemClassList(1);
			    if (itemClasses != null && itemClasses.length > 0) {
			    	itemClassName = itemClasses[0];
			        if (logger.isDetailTraceEnabled()) {
						StringBuffer msg = new StringBuffer();
						msg.append("Using first itemClass: ");
						msg.append(itemClassName);
						if (itemClasses.length > 1) {
						    msg.append(".  Other itemClasses include: ");
						    for (int i = 1; i < itemClasses.length; i++) {
						    	// A separator goes before every listed class after the second one,
						    	// giving for example "Other itemClasses include: B, C".
						    	if (i > 1)
						    		msg.append(", ");
						    	msg.append(itemClasses[i]);
						    }						    
						        
						}
						logger.traceDetail(msg);
			        }
			    }
			    else
			        logger.traceDetail("No item classes in repository");
			}
			
            // itemClass stays null when no name is known or the repository can't list classes.
            // createContent then receives null.
            if (itemClassName != null && profile.getCanListContentClasses())
                itemClass = repository.getItemClassByName(itemClassName);
            else
                logger.warn(getAdaptorName() + " (info) Repository doesn't support query content class by name");
            
            String folderID = null;
            Folder rootFolder = repository.getRootFolder();
            
            if (folderPath != null) {
	            // use configured folder path to locate the content folder
	            String[] folderPaths = folderPath.split(",");
	            // The configured path may be a comma list. One entry is chosen at random on each
	            // call, for example "A,B" gives A or B, and the cache is keyed by the chosen
	            // entry.
	            if (folderPaths.length > 1)	{
	            	// multiple paths configured - choose 1 at random
	            	folderPath = folderPaths[rand.nextInt(folderPaths.length)];
	            }
            	logger.traceDetail("Looking for folderPath=" + folderPath);
	                
	            // see if the path to folder id has already been established
	            synchronized(IICEAdaptorMock.class) {
	                folderID = (String)IICEAdaptorMock.folderPathtoIdMap.get(folderPath);
	            }
	            
	            // if not, walk subfolders to find it
	            if (folderID == null) {
	            	// Found paths are cached here, and a folder created below for a path that isn't
	            	// found is cached too. Otherwise the path is walked again on every call.
	            	folderID = findFolderWithPath(rootFolder, folderPath);
	            	if (folderID != null) 
	                	synchronized(IICEAdaptorMock.class) {
		                	IICEAdaptorMock.folderPathtoIdMap.put(folderPath, folderID);
		                }
	            }
            }
            if(folderID == null) {
        		// Need to dynamically choose an existing or new subfolder under rootFolder
        		// for the current content object.
            	if (IICEAdaptorMock.topLevelFolders == null) {
            		// The second null check inside the lock ensures only one thread builds the
            		// list.
            		synchronized(IICEAdaptorMock.class) {
                		if (IICEAdaptorMock.topLevelFolders == null) {
                    		buildFolderEntries(rootFolder);
                		}
            		}
            	}
            		
            	// Still can be null if there are no subfolders under rootFolder 
            	if (topLevelFolders == null) {
            		// Use root folder if there are no other folders available.
            		folderID = rootFolder.getContentID();
            	} else {
            		// Search topLevelFolders to see if the folder corresponding to the current itemclass
            		// has already been created.  If so use it.
            		synchronized(IICEAdaptorMock.class) {
            			folderID = findFolderOfItemClass(IICEAdaptorMock.topLevelFolders, itemClassName);
            		}
            		
            		if (folderID == null && folderPath != null) {
	                	synchronized(IICEAdaptorMock.class) {
		                	// Create a folder named after the last element of the path under the root folder.
		                	File fullFolderPath = new File(folderPath);
		              
		                	// Only the last path element is used, for example "A/B/C" gives "C".
		                	// The folder is created directly under the root.
		                	String folderName =  fullFolderPath.getName();		
		                	folderID = createFolderWithPath(repository, rootFolder.getHandle().getItemID(), folderName, itemClass);
		                	if (folderID != null) {
		                		IICEAdaptorMock.topLevelFolders.add(new FolderPathToIdEntry(folderPath.toString(), folderID));
		                		IICEAdaptorMock.folderPathtoIdMap.put(folderPath, folderID);
		                	}
	                	}
	            	}
            		
            		// Fall back to a random existing top-level folder
            		if (folderID== null) {
            			// Choose a subfolder at random.
                		FolderPathToIdEntry entry;
                		synchronized(IICEAdaptorMock.class) {
                			entry = (FolderPathToIdEntry) topLevelFolders.get(rand.nextInt(topLevelFolders.size()));
                		}
                		// The list is non-null only after at least one entry was added, so size()
                		// is at least 1 here.
                		folderID = entry.getFolderId();          			
            		}
            	}
            }

            // Create the content object as configured.
            Content content = repository.createContent(itemClass);
            if (contentName == null)
                contentName = "My new content";
            content.setName(contentName);

            if (source.length == 0) {
                // no parts: save empty content
                byte[] emptyByteArr = new byte[0];
                // With no source files, the item is saved with an empty byte array.
                content.saveNewFromByteArray("newItem", emptyByteArr, folderID);
            }
            else if (source.length == 1) {
                // single part content
                saveContent(content, source, folderID);
            }
            else if (canCreateMultiFileContent) {
                // multipart content and we can create multipart
                saveContent(content, source, folderID);
            }
            else {
            	// multipart and we do not support it
                // create the content with the first part we find
                File[] oneSource = new File[1];
                oneSource[0] = source[0];
                saveContent(content, oneSource, folderID);
            }
            
            String contentID = content.getContentID();
            // Look up the saved content to get its handle
            Content contentItem = repository.getContent(contentID, "");
            RepoItemHandle rih = contentItem.getHandle();
            return rih.getURN();
        } catch (Exception e) {
            broken = true;
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED,
                                             null,
                                             ExceptionContext.CONTENT_FCP_IICE_ADAPTOR_CONTEXT,
                                             new Object[] { getAdaptorName() });
        }
        finally {
            // The user is released on every path. broken tells whether the save failed.
            releaseUser(broken);
        }
    }
    
    private void saveContent(Content content, File[] source, String folderID) throws Exception {
        // Write the content
        InputStream[] cis    = null;
        String   [] cfiles = null;
        try {
            // Both arrays match the length of source, so the indices line up. If an open fails,
            // the later slots stay null and are skipped in the finally block.
            cis    = new InputStream[source.length];
            cfiles = new String   [source.length];
            for (int i = 0; i < source.length; i++) {
                cis[i]    = new BufferedInputStream(new FileInputStream(source[i]));
                cfiles[i] = source[i].getName();
            }

            content.saveNew(cis, cfiles, folderID);
        } finally {
            if (cis != null) {
                for (int i = 0; i < source.length; i++) {
                    InputStream is = cis[i];
                    // streams after a failed open were never created
                    if (is == null)
                        continue;
                    try {
                        is.close();
                    }
                    catch (IOException ioe) {
                        // Close failures are only logged, so they never replace the outcome of
                        // saveNew.
                        logger.traceDetail("Exception closing input stream for " + cfiles[i] + "; exception=" + ioe);
                    }
                }
            }
        }

    }
    
    /**
     * Method to walk the IICE tree to find the specified path where the document will be placed.
     * 
     */
    private String findFolderWithPath(Folder folder, String folderPath) throws Exception {
    	StringBuffer currentPath = new StringBuffer();
    	// Path elements are joined with no separator. A configured folderPath must equal that
    	// joined string exactly to match.
    	for (int i = 0; i < folder.getPathCount(); i++) {
    		currentPath.append(folder.getPath(i));
    	}
    	
    	String folderId = folder.getContentID();
    	logger.traceDetail("folderId=" + folderId + "; currentPath=" + currentPath.toString());
    	
    	// check the current folder
    	if (currentPath.toString().equals(folderPath))
    		return folderId;
    	
    	// otherwise, walk the subfolders looking for a match
    	int numFolders = folder.getSubFolderCount();
        // The search is depth-first, and the first match in subfolder order wins.
        for (int i=0; i < numFolders; i++) {
        	String foundFolderId = findFolderWithPath(folder.getSubFolder(i), folderPath);
        	if (foundFolderId != null)
        		return foundFolderId;
        }
    	
        return null;
    }
    
    /**
     * Method to create a content folder with the specified name under the specified parent folder.
    */
    private String createFolderWithPath(Repository repository ,String parentFolder, String folderName, ItemClass itemClass) throws Exception {
   
    	Folder contentFolder = repository.createFolder(folderName, itemClass);
    	contentFolder.setName(folderName);
    	contentFolder.saveNew(parentFolder);
    	return  contentFolder.getContentID();
    }
    
    /**
     * Method to build the list of top-level folders used to select a folder when dynamically creating 
     * subfolders at the location before the content item is created.
     */
    private synchronized void buildFolderEntries(Folder rootFolder) throws Exception {
    	StringBuffer msg = new StringBuffer("Available top-level folders: ");
    	
    	int numFolders = rootFolder.getSubFolderCount();
    	
        for (int i=0; i < numFolders; i++) {
        	Folder folder = rootFolder.getSubFolder(i);
        	StringBuffer folderPath = new StringBuffer();
            // The separator goes before every entry but the first.
            if (i > 0) msg.append(", ");
            
            msg.append("\nfolderId=" + folder.getContentID());
                
            msg.append("; pathCount=" + folder.getPathCount());
            
            for (int j=0; j < folder.getPathCount(); j++) {
            	folderPath.append(folder.getPath(j));
                msg.append("; ");
                msg.append("path["+j+"]=" + folder.getPath(j));
            }
                    
            // add entry to top-level folder list
           if (IICEAdaptorMock.topLevelFolders == null) {
        	   IICEAdaptorMock.topLevelFolders = new ArrayList();
           }
            IICEAdaptorMock.topLevelFolders.add(new FolderPathToIdEntry(folderPath.toString(), folder.getContentID()));
        }
        
        logger.traceDetail(msg);
    }
    
    /**
     * Method to look up a folder for the specified itemClassName in the specified list.
     */
    private String findFolderOfItemClass(List<FolderPathToIdEntry> folders, String itemClassName) {
    	if (folders == null || itemClassName == null)
    		return null;
    	
    	Iterator<FolderPathToIdEntry> iter = folders.iterator();
    	while(iter.hasNext()) {
    		FolderPathToIdEntry entry = iter.next();
    		// The match is made on the folder id prefix, not the path. The first entry whose id
    		// starts with the item class name wins.
    		if (entry.getFolderId().startsWith(itemClassName)) {
    			return entry.getFolderId();
    		}
    	}
    	
    	// if we make it here, no match was found
    	return null;
    }
    
    /**
     * Override the method to add the adaptor's unique id.
     * 
     * @see com.fentanix.engine.content.fcprovider.iice.IICEAdaptor#getAdaptorName()
     */
    @Override
	protected String getAdaptorName() {
    	// The adaptorId suffix tells apart log and error text from separate adaptor instances.
    	return ADAPTOR_NAME + "(" + adaptorId + ")";
    }
    
    /*============================================================================
     * private class to handle folderPath to folderId mapping.
    ===========================================================================*/
    private class FolderPathToIdEntry {
    	String folderPath;
    	String folderId;
    	
    	FolderPathToIdEntry(String folderPath, String folderId) {
    		this.folderPath = folderPath;
    		this.folderId = folderId;
    	}
    	
    	String getFolderId() {
    		return folderId;
    	}
    	
    	void setFolderId(String folderId) {
    		this.folderId = folderId;
    	}
    	
    	String getFolderPath() {
    		return folderPath;
    	}
    	
    	void setFolderPath(String folderPath) {
    		this.folderPath = folderPath;
    	}
    }
}
