package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

/**
 * The class represents a group of documents retrieved from the object store.
 */

public class CFSDocumentBatch {

	private static Logger logger = Logger.getLogger(CFSDocumentBatch.class, SubSystem.CFSImportAgent);

	// Member variables
	private String objectStoreName = null;
	private Id[] objectIds = null;
	private ObjectStore objectStore = null;
	private DocumentImpl[] documents = null;

	private int documentCount = 0;
	
	/**
	 * Provides a construction method to manage creation of the object
	 * 
	 * @param objectStoreName is the CFS device's ObjectStore
	 * @param objectIds is the array of Document objectIds to convert
	 */
	public CFSDocumentBatch( String objectStoreName, Id[] objectIds ) {
		this.objectStoreName = objectStoreName;
		this.objectIds = objectIds;
	}
	
	/**
	 * Performs the following tasks:
	 * - initialize the document array
	 * - fetch the document from the object store
	 * - collect all the documents into the CFSDocumentBatch object 
	 */
	protected void load() {
		boolean islog = logger.isDetailTraceEnabled();
		if( islog ){
			logger.traceDetail( "load" );
		}
		// load the objectStore
		this.loadObjectStore();

		// Sized for every id, but only the first documentCount entries are filled because missing
		// documents are skipped. Iterate by documentCount, not documents.length.
		DocumentImpl[] docs = new DocumentImpl[ objectIds.length ];
		int actualCount = 0;
		for( int i=0; i<objectIds.length; i++ ){
			DocumentImpl doc = (DocumentImpl) EngineObjectFactory.getInstance( "Document", objectIds[i], (ObjectStoreImpl) objectStore);
			try {
				doc.refresh();
				docs[actualCount] = doc;
				actualCount++;
			} catch (EngineRuntimeException e) {
				// Only not-found is tolerated. Any other error is rethrown with the same code,
				// ending the load.
				if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
					if (islog) {
						logger.traceDetail("document " + objectIds[i] + " doesn't exist, ignored");
					}
				} else {
					throw new EngineRuntimeException(e.getExceptionCode(), e);
				}
			}
		}
		this.documentCount = actualCount;
		this.documents = docs;
	}
	
	/**
	 * Deletes each loaded document, flagging the delete as propagated.
	 */
	protected void delete() {
		// Acts only on documents kept by load. Before load, documentCount is 0 and nothing is
		// deleted.
		boolean islog = logger.isDetailTraceEnabled();
		if( islog ){
			logger.traceDetail( "delete" );
		}
		// load the objectStore
		this.loadObjectStore();

		for( int i = 0; i < this.documentCount; i++ )
		{
		    if (islog) {
				logger.traceDetail( "deleting document: " + this.documents[i].get_Id().toString() );
			}
		    // Set property to flag deletes that were not immediately/directly requested
		    this.documents[i].getProperties().putValue( "@PROPAGATEDDELETE", "y" );
		    this.documents[i].delete();
		    this.documents[i].save( RefreshMode.NO_REFRESH );
		}
		
	}
	
	/**
	 * Provides an accessor method to determine if the document population
	 * operation was successful.
	 * 	 
	 * @return the number of documents successfully loaded;
	 */
	protected int getDocumentCount(){
		return this.documentCount;
	}
    
	private void loadObjectStore() {
		// Fetched once and reused by both load and delete.
		if( this.objectStore == null ) {
			this.objectStore = Factory.ObjectStore.fetchInstance(this.getDomain(), objectStoreName, null);
		}
	}

	private DomainImpl getDomain() {
		// When no domain exists in the GCD, the zero id is passed instead.
		Id domainId = Id.ZERO_ID;
			if ( GCD.domainExists() )
			{
				domainId = GCDHelper.getDomain().getId();
			}
			// TODO don't pull the domain out every time-- save and use it
			DomainImpl domain = (DomainImpl) ObjectFactory.getInstance( CallState.getCallContext().getConnection(), "Domain", null, domainId, null);

		return domain;
	}
	
	
}
