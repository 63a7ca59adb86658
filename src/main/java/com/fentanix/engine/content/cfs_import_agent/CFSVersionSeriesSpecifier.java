package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.util.Id;

import java.util.ArrayList;

// An object of type "CFSVersionSeriesSpecifier" specifies a CFS version series that is to be
// imported, as a set of all related CFS version specifiers, along with various attributes
// of the series that are needed during the import operation.
public class CFSVersionSeriesSpecifier extends XmlGenerator
{
	// I.e., a set of all related CFS version specifiers.
	private ArrayList docVersions;
	// Some important information about the entire version series.  In some calling
	// contexts, not all of this would be meaningful or have a valid value.
    private String objectStoreName;
    private Id folderId;
    private String className;
    private Id storageAreaId;
    private String urn;
    private boolean isContentVolatile;

    /**
     * Only docVersions is non-null after construction. Each of the other fields stays null or
     * false until its setter is called.
     */
    public CFSVersionSeriesSpecifier() {
    	// Initialize instance fields.
    	docVersions = new ArrayList();
    	objectStoreName = null;
    	folderId = null;
    	className = null;
        storageAreaId = null;
    	urn = null;
    	isContentVolatile = false;
    }

    // Add the specified CFS document version to the list.
    // IN: d -- CFS document version specifier to be added.
    // OUT: true iff successful (modifies the collection).
    public boolean addDocVersion( CFSDocVersionSpecifier d )
    {
    	// ArrayList.add always returns true. Duplicates and null are kept, in the order added.
    	return docVersions.add( d );
    }

    // Retrieve members of the list as an array.
    // OUT: array of CFSDocVersionSpecifiers
    public CFSDocVersionSpecifier[] getVersionSeries()
    {
    	// This builds a new array on each call, in insertion order, and returns a zero-length
    	// array when nothing was added. Changing the array does not change the list.
    	return (CFSDocVersionSpecifier[])
    			docVersions.toArray( new CFSDocVersionSpecifier[docVersions.size()] );
    }

    // Return the object store name of the version series.
    public String getObjectStoreName() {
    	return objectStoreName;
    }

    // Store the object store name of the version series.
    public void setObjectStoreName( String osName ) {
    	objectStoreName = osName;
    }

    // Return the storage area ID of the version series.
    public Id getStorageAreaId() {
    	return storageAreaId;
    }

	// Store the storage area ID of the version series.
    public void setStorageAreaId( Id said ) {
    	storageAreaId = said;
    }

    // Return the folder ID of the version series.
    public Id getFolderId() {
    	return folderId;
    }

    // Store the folder ID of the version series.
    public void setFolderId( Id folderId ) {
    	// The Id reference is kept as passed, and null is accepted.
    	this.folderId = folderId;
    }

    // Return the class name of the imported version series.
    public String getClassName() {
    	return className;
    }

    // Store the class name of the imported version series.
    public void setClassName( String clsName ) {
    	className = clsName;
    }

    // Return the URN of the version series.
    public String getUrn() {
    	return urn;
    }

    // Set URN of the version series.
    public void setUrn( String urn ) {
    	this.urn = urn;
    }

    // Return true iff the content of the imported version series is volatile.
    public boolean getIsContentVolatile () {
    	return isContentVolatile;
    }

    // Set the value meaning that content of the imported version series is volatile.
    public void setIsContentVolatile( boolean val ) {
    	isContentVolatile = val;
    }
}
