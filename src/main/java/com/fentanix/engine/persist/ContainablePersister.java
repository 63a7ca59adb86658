package com.fentanix.engine.persist;

import com.fentanix.api.action.Lock;
import com.fentanix.api.action.Unlock;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyDefinitionString;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.publishing.PublishStyleTemplate;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DispatchEntries;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.Crypto;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.publish.TransformationOptionsConverter;
import com.fentanix.engine.util.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;

public class ContainablePersister extends ReplicablePersister
{
	private static final Logger logger = Logger.getLogger(ContainablePersister.class,
			SubSystem.Engine);
	private static final String UPGRADE35PST_HIDDEN_PROP = "@40upgradePST";
	
	
	// Filter used to fetch the Head and Tail of the SecurityParent relationship
	private static final PropertyFilter parentRelFilter = new PropertyFilter();
	static {
		parentRelFilter.addIncludeProperty(0, null, null, "Head", null);
		parentRelFilter.addIncludeProperty(0, null, null, "Tail", null);
	}
	
	@Override
	public void reset()
	{
		// Clear common properties
		super.reset();
		
	}
	
	@Override
	protected void preExecuteChange()
	{
 
		if (obj instanceof PublishStyleTemplate) {
			// only attempt to upgrade the provider id / pdf password if
			// (a) this pst was out-of-date (had the _40upgradePST property set to true)
			// (b) update is required (not create, etc..)
			Property upgradeProp = obj.getDirtyProperty(UPGRADE35PST_HIDDEN_PROP);
			// The upgrade runs only on update and only when the hidden marker property is dirty.
			if(((upgradeProp != null) && (executeChangeOp == ExecuteChangeOperation.UPDATE))){
				convertProviderId();
				upgrade35Password();
				// remove the 'upgrade HiddenProperty' once we are done with the checks 
				remove35UpgradeProperty();
			}
		}
		else 
		{
			// The SecurityParent check runs only on updates and never for publish style templates.
			if (executeChangeOp == ExecuteChangeOperation.UPDATE) {	
				checkSecurityParent();
			}
		}
		// The upgrade and SecurityFolder changes are made before the base class prepares the
		// change.
		super.preExecuteChange();
	}

	@Override
	protected void buildUpdateStatements(DBStatementUpdate sql)
	{
		
		// Lock and unlock values and where clauses are added before the base class builds the rest
		// of the update.
		if (curPendingAction instanceof Lock) {
			// Process Lock action
			applyLock(sql);
		}
		else if (curPendingAction instanceof Unlock) {
			// Process unlock action
			removeLock(sql);
		}


		super.buildUpdateStatements(sql);

	}

	@Override
	protected void handleException(EngineRuntimeException ex)
	{
		if (ex.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
			// Only updates carry lock clauses. If determineException raises nothing, the original
			// not-found is passed on unchanged.
			if (executeChangeOp == ExecuteChangeOperation.UPDATE) {
				// This may still be an exception on the lock action.  If the row does
				// exist but the lock coulmns do not match let's run a quick query to see
				// if we can determine the problem.
				determineException();
			}
		}

		super.handleException(ex);
	}

	@Override
	protected void confirmUpdate()
	{

		super.confirmUpdate();
	}

	@Override
	protected void validateCurPendingAction()
	{
		super.validateCurPendingAction();
		if (curPendingAction instanceof Lock) {
			// Lock timeout is a required value
			Long timeout = ((Lock) curPendingAction).getTimeout();
			// applyLock and updateLock call intValue() on the timeout, so it has to be present
			// before any SQL is built.
			if (timeout == null) {
				throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
						ExceptionContext.PERSIST_REQUIRED_ACTION_PARAM_ABSENT, new Object[] {
								"Timeout", "Lock" });
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// Private methods
	// /////////////////////////////////////////////////////////////////////
	private void determineException()
	{
		boolean exists = false;
		String tableName = classInfo.getTableName();
		if ((tableName == null) || tableName.equals("")) {
			// This object is subclassed, not instantiatable, so it has no persistence.
			// It is an error to persist it, since it is not even allowed to be instantiated.
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { classInfo.getClassId() },
					ExceptionContext.PERSIST_CLASS_HAS_NO_TABLE,
					new Object[] { classInfo.getSymbolicClassName() });
		}
		DBInBindingList values = new DBInBindingList();
		values.add(obj.getObjectId());
		values.add(ObjectStoreCache.zeroId);
		// A row with a real lock token (not null and not the zero id) means the not-found most
		// likely came from the lock_token clause rather than from a missing row.
		exists = checkExists(tableName, "object_id = ? AND lock_token IS NOT NULL AND lock_token <> ? ",
				values);
		if (exists) {
			// Lock/Unlock is probably the issue.
			if (curPendingAction instanceof Lock) {
				// maybe locked...
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_LOCKED, obj.getObjectId());
			}
			else if (curPendingAction instanceof Unlock) {
				// maybe they intended to lock?
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_LOCKED,
						obj.getObjectId());
			}
		}
	}
	
	private void checkSecurityParent()
	{
		Property parentProp = obj.getDirtyProperty("SecurityParent");
		if (parentProp != null) { 
			Id securityParentTailId = null;
			if (parentProp.getState() != PropertyState.NO_VALUE) {
				// SecurityParent is Set, check if it references an existing Security Parent folder
				// Get SecurityParent Rel to determine referenced Folder
				EngineObjectImpl parentRel = getEvaluatedEngineObjectValue(parentProp, parentRelFilter);
				
				Property tailProp = parentRel.getPropertyWithValueSet("Tail");
				Property headProp = parentRel.getPropertyWithValueSet("Head");
				// Validate Head
				if (headProp != null) {
					// Check we resolve with confidence the head is this object:
					ObjectReferenceBase headOrb = getResolvedObjectReference((PropertyImpl)headProp);
					Id headId = new Id(headOrb.getObjectIdentity());
					// The relationship's Head has to resolve to the object being saved; otherwise
					// the SecurityParent value does not belong to it.
					if (!obj.getObjectId().equals(headId)) {
						throw new EngineRuntimeException(ExceptionCode.E_BAD_OBJECT, null, 
								ExceptionContext.PERSIST_BAD_HEAD_REL, new Object[]{headId, obj.getObjectId()});			
					}
				}
				
				if (tailProp != null) {
					// Resolve the tail, which becomes the "SecurityFolder":
					ObjectReferenceBase tailOrb = getResolvedObjectReference((PropertyImpl)tailProp);
					securityParentTailId = new Id(tailOrb.getObjectIdentity());
				}
			}
			// Set the "SecurityFolder" from the SecurityParent.Tail OID, or clear it if there is none.			
			ObjectReferenceBase orb = securityParentTailId != null ? 
					new RepositoryIdentity(Constants.Class_Folder.toString(),
										   obj.getObjectStoreReference(),
                    					   securityParentTailId)
					: null;
			// SecurityFolder always follows SecurityParent's Tail. When SecurityParent is set to
			// no value or has no Tail, SecurityFolder is cleared.
			obj.getPropertiesImpl().putEngineObjectReference("SecurityFolder", orb, null, (byte) 7);
			
		}
		
	}

	private void applyLock(DBStatementUpdate sql)
	{
		Boolean isLocked = null;
		if (preloadedObject != null) {
			// Fetch the lock state which was preloaded into the object.  We will 
			// really do this check in the database when we process the update.
			isLocked = DispatchEntries.isLocked(preloadedObject);	
		}
		else {
			// Object is not preloaded (this is a default factory instance), so its
			// lock state is unknown; treat it as locked.
			isLocked = true;
		}

		// A null lock state from the preloaded object counts as unlocked. An unknown state (no
		// preload) counts as locked and goes down the relock path, which requires an existing
		// LockToken.
		if ((isLocked != null) && (isLocked == true)) {
			// This object is locked (or its lock state is unknown) therefore proceed
			// with the lock update sql.
			updateLock(sql);
		}
		else {
			// this object is not locked so we can proceed
			if (this.getCheckoutLockOwnerSid() != null) {
				byte[] lockSid = this.getCheckoutLockOwnerSid().getBytes();
				((IndependentlyPersistableObjectImpl) obj).setLockSid(lockSid);
				sql.addInsertOrUpdateValue("lock_sid",lockSid );
			}
			else {
				// Null lock sid column
				sql.addInsertOrUpdateValue("lock_sid",null );
			}
			
			Lock lock = (Lock) curPendingAction;

			// generate lock owner
			String lockOwner = lock.getOwner();

			if (lockOwner == null) {
								
				// With no explicit owner, the caller's short name is used, capped at 64
				// characters. An explicit empty owner is rejected below.
				lockOwner = secContext.getShortName();
				// Truncate the user name to 64 characters if it is longer than that
				lockOwner = truncateToMaxAllowedLength(lockOwner,64);
				
			}
			else if (lockOwner.equals("")) {

				throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] {
						"Owner", lockOwner });
			}

			// Set lock properties
			Properties props = obj.getProperties();
			props.putValue("LockTimeout", lock.getTimeout().intValue());
			props.putValue("LockOwner", lockOwner);
			// Each new lock gets a fresh token, and later relock and unlock statements are bound
			// to it.
			props.putValue("LockToken", Id.createId());
		}
	}

	private void updateLock(DBStatementUpdate sql)
	{
		// Check that lock sids match
		byte[] lockSid = ((IndependentlyPersistableObjectImpl) obj).getLockSid();
		
		if (lockSid != null) {
			// A stored lock sid can only be relocked by the same checkout owner. A caller without
			// a sid is refused as well.
			if ((this.getCheckoutLockOwnerSid() == null) ||
				(!Arrays.equals(this.getCheckoutLockOwnerSid().getBytes(), lockSid ))) {
				// sids do not agree therefore throw an exception
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_LOCKED,
					obj.getObjectId());	
			}
		}
		Property lockTokenProp = obj.getPropertyWithValueSet("LockToken");
		if (lockTokenProp != null) {
			int timeout = ((Lock) curPendingAction).getTimeout().intValue();

			obj.getProperties().putValue("LockTimeout", timeout);

			Id lockToken = lockTokenProp.getIdValue();
			// The update only matches while the row still holds the token read earlier. A token
			// changed by someone else makes the update find no row, and handleException then
			// reports that as a lock error.
			sql.appendWhereClauseWithBinding("lock_token=?", lockToken);
		}
		else {
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_LOCKED, obj
					.getObjectId());
		}
	}

	private void removeLock(DBStatementUpdate sql)
	{
		Id lockToken = null;

		Property lockTokenProp = obj.getPropertyWithValueSet("LockToken");

		if (lockTokenProp != null) {
			lockToken = lockTokenProp.getIdValue();
		}
		else {
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_LOCKED, obj
					.getObjectId());
		}
		boolean allowUnlock = false;
		if (isAccessGranted(262144)) {
			allowUnlock = true;
		}
		else {
	        byte[] lockSid = ((IndependentlyPersistableObjectImpl) obj).getLockSid();
	        // Without the access checked above, unlock needs the caller's sid to match the stored
	        // one, or both to be absent.
	        if (this.getCheckoutLockOwnerSid() == null) {
	        	allowUnlock = (lockSid == null);
	        }
	        else {
	        	allowUnlock = (Arrays.equals(this.getCheckoutLockOwnerSid().getBytes(), lockSid ));
	        }
			
		}

		// Validate the token
		if (allowUnlock) {
			// Clear the lock properties
			Properties props = obj.getProperties();
			props.putValue("LockToken", (Id) null);
			props.putValue("LockTimeout", (Integer) null);
			props.putValue("LockOwner", (String) null);
			sql.addInsertOrUpdateValue("lock_sid",null );
			sql.appendWhereClauseWithBinding("lock_token=?", lockToken);
		}
		else {
			// sids do not agree and unlock access is not granted
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_LOCKED,
					obj.getObjectId());
		}
		
	}

	/**
	 * Translate 3.5 provider id to their 4.0 equivalences.
	 */
	private void convertProviderId() {
		PropertyImpl prop = (PropertyImpl)(obj.getProperties().get("ProviderID"));
		String pId = prop.getStringValue();
		// Matching ignores case. Both PDF plugin ids map to the same handler, and an unknown id is
		// left as it is.
		if (pId.equalsIgnoreCase("com.fentanix.cee.publishing.HTML.plugin")) {
			prop.setObjectValue("PublishRequestHTMLHandler");
		} else if (pId.equalsIgnoreCase("com.fentanix.cee.publishing.PDF.plugin")) {
			prop.setObjectValue("PublishRequestPDFHandler");
		} else if (pId.equalsIgnoreCase("com.fentanix.cee.casemanagement.PDF.plugin")) {
			prop.setObjectValue("PublishRequestPDFHandler");
		} else {
			logger.warn("PST 40Upgrade: Unrecognized provider id - " + pId + ".  No converstion done.");
		}
	}
	
	/**
	 * Upgrade the PDF password from 3.5 format to 4.0 format.
	 *  This involves 3 steps:
	 * 1st: decode the transformationoptions and get the PDFMasterPassword [old variable is 
	 *   'Permission_OwnerPass'] and  PDFUserPassword [old variable is  is 'Permission_UserPass']
	 * 2nd: decrypt the retrieved password from 3.5 and then encrypt it in 4.0 format.
	 * 3rd: populate the PDFMasterPassword and PDFUserPassword 4.0 properties with the encrypted 
	 *   values.
	 */
	private void upgrade35Password() {
		if(logger.isDetailTraceEnabled()){
			logger.traceDetail("*** Upgrading 35Password..." );
		}
		String masterPW = null;
		String userPW = null;
		
		byte[] options = obj.getProperties().getBinaryValue("TransformationOptions");
		if(options == null){
			// no password set. Nothing to do.
			return;
		}
		
		byte[] accessKey = get35AccessKey();
		
		try {
			// The options bytes are read as UTF-16LE text. That charset is required on every Java
			// platform, so the catch below is not expected to run.
			String strOptions = new String(options,"UTF-16LE");
			if(logger.isDetailTraceEnabled()){
				// the options xml carries the PDF passwords, so only its length is traced
				logger.traceDetail(" transformation opts xml length=" + strOptions.length() );
			}
			
			final TransformationOptionsConverter toc = TransformationOptionsConverter.getInstance(strOptions);
			if(toc != null) {
				masterPW = toc.getMasterPassword();
				userPW = toc.getUserPassword();
			}
			
			byte[] plainMasterPW = new byte[]{};
			byte[] plainUserPW = new byte[]{};
			
			// When there is no access key, the stored values are re-encrypted as they are and are
			// not decrypted.
			if(accessKey != null && accessKey.length > 0){
				if(masterPW != null && masterPW.length() > 0){
					plainMasterPW = BlowfishDecrypt(accessKey,masterPW.toCharArray());
				}
				if(userPW != null && userPW.length() > 0){
					plainUserPW = BlowfishDecrypt(accessKey,userPW.toCharArray());
				}
			} else {
				//if cant find the accessKey then we'll just use the 
				// encrypted string as is... although they will still need to re-enter it later.
				// this is a backup.
				logger.warn("PST 40Upgrade: No access key found for PDF password decryption.");
				if(masterPW != null && masterPW.length() > 0){
					plainMasterPW = Charsets.getBytes(masterPW);
				}
				if(userPW != null && userPW.length() > 0){
					plainUserPW = Charsets.getBytes(userPW);
				}
			}

			// now set the props with encrypted passwords
			PropertyImpl prop = null;
			// Only non-empty passwords overwrite the 4.0 properties. An empty or missing one
			// leaves the existing value untouched.
			if(plainMasterPW.length > 0){
				byte[] encryptedMasterPW= DomainContext.getCurrent().masterEncrypt(plainMasterPW);
				prop = (PropertyImpl)(obj.getProperties().get("PDFMasterPassword"));
				prop.setObjectValue(encryptedMasterPW);
			}
			if(plainUserPW.length > 0){
				byte[] encryptedUserPW = DomainContext.getCurrent().masterEncrypt(plainUserPW);
				prop = (PropertyImpl)(obj.getProperties().get("PDFUserPassword"));
				prop.setObjectValue(encryptedUserPW);
			}

		} catch (UnsupportedEncodingException ex) {
			logger.warn("*** Failed to convert PDF password in TransformationOptions due to -" + ex.getMessage());
			System.out.println(" Unsupported encoding exception when converting PDF password on " + obj.toString());
		}
	} 
	
	/**
	 * This is called after both conversions, because the upgrade check above keys on this property
	 * being present.
	 */
	private void remove35UpgradeProperty(){
		obj.getProperties().removeFromCache(UPGRADE35PST_HIDDEN_PROP);
	}
	
	private byte[] get35AccessKey() {
		
		String accessKey = null;
		byte[] result = null;
		//fetch the PublishKeySentinelRecord CD (3.5)
		ObjectStore objStore = obj.getObjectStore();
		ClassDefinition pubKeyCD = Factory.ClassDefinition.fetchInstance(
				objStore, "{1A0DF5FF-07A6-4FC4-95CC-B318C0143811}", null);
		PropertyDefinitionList pdl = pubKeyCD.get_PropertyDefinitions();
		PropertyDefinition pd = null;
		boolean found = false;
		
		//now let's see if we can find the accessKey in this hidden CD
		Iterator it = pdl.iterator();
		while(it.hasNext()){
			pd = (PropertyDefinition)it.next();
			// The first property definition whose symbolic name matches "AccessKey", ignoring
			// case, is used. If none matches, null is returned and the passwords are not
			// decrypted.
			if( pd.get_SymbolicName().equalsIgnoreCase("AccessKey") ){
				found = true;
				break;
			}
		}
		
		if(found){
			// ok, lets retrieve it and decode it now eh?
			accessKey = ((PropertyDefinitionString) pd).get_PropertyDefaultString();
			// the first 2 characters of the default value are a prefix, 
			// so strip them before decoding.
			String realkey = accessKey.substring(2);
			result = decodeAccessKey(realkey.toCharArray());
		}
		
		return result;
	}
	
	public static byte[] decodeAccessKey(char[] encodedKey)
	   {
	      byte[] key1 = B64.decodeToBytes(encodedKey);     

	      char[] key2 = new char[key1.length];
	      
	      for ( int i = 0; i < key1.length; i++ )
	      {
	         key2[i] = (char)key1[i];
	      }
	      
	      // The key length is always 16 bytes, whatever the length of the decoded text.
	      byte[] key = new byte[16];
		
		Arrays.fill(key,(byte) 0);	         
		int k=0;
	      
		// the decoded key is a space separated list of decimal byte values
		for ( int i = 0; i < key2.length; i++ )
		{
			if ( ' ' == key2[i] )
			{
				k++;
			}
			else
			{
				// Each space-separated decimal number fills the next of the 16 key bytes, and any
				// byte not reached stays zero. For example, "12 34" gives {12, 34, 0, ...}. Values
				// wrap modulo 256, so "200" is stored as -56. The text may hold at most 16
				// numbers, and each extra space moves to the next byte.
				key[k] = (byte) (key[k]*10 + (key2[i]-'0'));
			}
		}
		return key;
	   }

	public static byte[] BlowfishDecrypt(byte[] key, char[] encodedCipherText)
	   {
	      final String transform = "Blowfish/ECB/NoPadding";
	      
	      byte[] cipherText    = B64.decodeToBytes(encodedCipherText);
	      byte[] encodedPlainText = Crypto.decryptBytes(transform,key,cipherText);
	      
	      // With NoPadding the plaintext is as long as the ciphertext, a multiple of the 8-byte
	      // Blowfish block. Shorter text was zero-filled, so trailing NUL characters are stripped
	      // below. For example, "ab" is 4 bytes in UTF-16LE, padded to 8, decoded to 4 chars, and
	      // 2 NULs are removed.
	      char[] paddedPlainText  = Charset.forName("UTF-16LE").decode(ByteBuffer.wrap(encodedPlainText)).array();
	      
	      // -------------------------------------------------------------------
	      //
	      // Count trailing null characters
	      //
	      // -------------------------------------------------------------------
	      
	      int zeroPaddingChars = 0;
	      
	      for ( int j=paddedPlainText.length-1; j >= 0 && paddedPlainText[j] == '\0'; j-- )
	      {
	         zeroPaddingChars++;
	      }
	      
	      

	      // -------------------------------------------------------------------
	      //
	      // Left justify characters in new array without padding
	      //
	      // -------------------------------------------------------------------

	      int plainTextChars  = paddedPlainText.length - zeroPaddingChars;
	      char[] plainText = new char[plainTextChars];
	      System.arraycopy(paddedPlainText,0,plainText,0,plainTextChars);

	      byte[] result = Charsets.getBytes ( new String (plainText) );
	      return result;
	   }
	

}
