package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.admin.VerityDomainConfiguration;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.BrokerCache;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.VerityLogonManager;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.VerityDomainConfigurationRetriever;
import com.fentanix.engine.util.Logger;
import com.verity.api.administration.AdminServiceConfiguration;
import com.verity.api.administration.VAdministration;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Actual persistence of Verity Domain Configuration.
 */
public class VerityDomainConfigurationPersister
	extends BaseGCDPersister
{
	/**
	 * Shared by the TransactionListener instances, which only trace through it.
	 */
	private static final Logger logger = Logger.getLogger(VerityDomainConfigurationPersister.class, SubSystem.Engine);

	private static class TransactionListener implements Synchronization {
		public void beforeCompletion() {}

		/**
		 * Registered per change, so the logon cache is flushed at most once per committing
		 * transaction. On any other completion status the cached Verity state is left as it is.
		 */
		public void afterCompletion(int status) {
			if (status != Status.STATUS_COMMITTED) {
				if (logger.isSummaryTraceEnabled()) {
					logger.traceSummary("Transaction aborted, verity index/broker server cache not unloaded");
				}
				return;
			}

			VerityLogonManager.flush();
			if (logger.isSummaryTraceEnabled()) {
				logger.traceSummary("Transaction committed, verity index/broker server cache unloaded");
			}
		}
	} // private static class TransactionListener implements Synchronization

	/**
	 * @see BaseGCDPersister#reset()
	 */
	public void reset()
	{
		super.reset();
	}

	/**
	 * Get GCDProperties
	 *
	 * @return	mapping of property ids to GCD attribute ids for this type
	 */
	protected Map getGCDPropertyMap()
	{
		return VerityDomainConfigurationRetriever.GCDProperties;
	}

	/**
	 * @see BaseGCDPersister#getContainingCollectionType()
	 */
	protected GCDObjectType getContainingCollectionType()
	{
		return GCDObjectType.VERITY_DOMAIN_CONFIGURATIONS;
	}

	/**
	 * Initialize the new object.
	 *
	 * @param create Object to create
	 */
	protected void initializeNewObject(Create create)
	{
		super.initializeNewObject(create);

		gcdObj.setFlags(272L);
		gcdObj.setObjectType(GCDObjectType.VERITY_DOMAIN_CONFIGURATION);
	}

	/**
	 * Do pre-change processing.
	 */
	protected void preExecuteChange()
	{
		// Deletes skip the installed-jar check, so a configuration can be deleted even when Verity
		// indexing is not available.
		if (!(curPendingAction instanceof Delete)) {
			if (!CBRConfiguration.isK2VerityJarInstalled()) {
				// back end doesn't have Verity indexing turned on, but user is trying to save a Verity Domain Configuration
				throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.CBR_VERITY_INDEXING_INVALID, null);
			}

			// Must 1) set master admin server hostname to non-null and port to non-null or
			//		2) set master admin server hostname to null and port to null
			String adminHost = null;
			Integer adminPort = null;
			VerityDomainConfiguration vdc = (VerityDomainConfiguration) obj;
			Property prop = obj.getProperty("VerityMasterAdminServerHostname");

			if (prop != null) {
				adminHost = prop.getStringValue();
			}

			prop = obj.getProperty("VerityMasterAdminServerPort");
			if (prop != null) {
				adminPort = prop.getInteger32Value();
			}

			// Host and port must be set together or left out together; exactly one of them set is
			// rejected.
			if ((adminHost == null) != (adminPort == null)) {
				throw new EngineRuntimeException(ExceptionCode.PERSIST_VERITY_MASTER_ADMIN_PORT_INCONSISTENT);
			}

			// If host and port are set and any of the settings required for admin connection have been changed,
			// check whether the new settings point to the master admin server.
			if (adminHost != null && adminPort != null &&
					(obj.getDirtyPropertyWithValueSet("VerityMasterAdminServerHostname") != null ||
					obj.getDirtyPropertyWithValueSet("VerityMasterAdminServerPort") != null ||
					obj.getDirtyPropertyWithValueSet("UserName") != null ||
					obj.getDirtyPropertyWithValueSet("UserPassword") != null ||
					obj.getDirtyPropertyWithValueSet("UserDomain") != null)) {
				String username = null;
				String userpw = null;
				String userdomain = null;

				prop = obj.getProperty("UserName");
				if (prop != null) {
					username = prop.getStringValue();
				}

				prop = obj.getProperty("UserPassword");
				if (prop != null) {
					byte[] cryptpw = prop.getBinaryValue();

					if (cryptpw != null) {
						// The password is stored as encrypted bytes and decrypted with the domain
						// master key before it goes to the admin API.
						userpw = DomainContext.getCurrent().masterDecryptDecodeString(cryptpw);
					}
				}

				prop = obj.getProperty("UserDomain");
				if (prop != null) {
					userdomain = prop.getStringValue();
				}

				VAdministration admin = null;
				// This initial value is never read, because the try either assigns adminType or
				// the catch throws.
				int adminType = 2;

				try {
					admin = new VAdministration();

					if (username != null) {
						admin.setUserId(username);;
					}

					if (userpw != null) {
						admin.setPassword(userpw);;
					}

					if (userdomain != null) {
						admin.setDomain(userdomain);;
					}

					admin.setAdminHostName(adminHost);
					admin.setAdminPort(adminPort.intValue());

					admin.setAutoDisconnect(true);
					admin.connect();

					// The connection is only a probe to read the admin type of the server it
					// reached.
					AdminServiceConfiguration adminConfig = AdminServiceConfiguration.getConfiguration(admin, admin.getAdminAlias());

					adminType = adminConfig.getAdminType();
					admin.disconnect();
				} catch (Exception e) {
					admin = null;
					throw new EngineRuntimeException(e,
						ExceptionCode.CBR_CANT_LOGON_TO_VERITY, new Object[] { adminHost, adminPort, userdomain, username, e.getMessage() }
					);
				}

				// admin type 1 is the master admin server
				if (adminType != 1) {
					// settings are pointing to a non-master admin server - this is no good
					throw new EngineRuntimeException(ExceptionCode.CBR_NOT_MASTER_ADMIN_SERVER, new Object[] { adminHost, adminPort });
				}
			}

			// if host, port, excluded brokers or verity brokers have changed, update epoch for the raw object store
			// that is referencing this verity domain configuration
			if (obj.getDirtyPropertyWithValueSet("VerityMasterAdminServerHostname") != null ||
					obj.getDirtyPropertyWithValueSet("VerityMasterAdminServerPort") != null ||
					obj.getDirtyProperty("ExcludedBrokers") != null ||
					obj.getDirtyProperty("VerityBrokers") != null) {

				// The epoch bump marks the referencing store's index area data as out of date.
				Iterator iter = GCDHelper.getRawObjectStores().iterator();

				while (iter.hasNext()) {
					// This local obj hides the persisted-object field inside the loop, but
					// isReferencedByObjectStore still compares against the field.
					GCDObject obj = (GCDObject) iter.next();

					if (isReferencedByObjectStore(obj)) {
						Id objStoreId = obj.getId();
						// The epoch increment is committed on its own local connection, apart from
						// the outer transaction.
						DBContext dbcntx = CallState.getCallContext().beginLocalTransaction(objStoreId, false);

						try {
							DBStatement sql = new DBStatement(dbcntx);
							sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName("DDState") + " set index_area_epoch = index_area_epoch + 1");
							sql.executeCount();
							dbcntx.commitConnection();

							if (logger.isSummaryTraceEnabled()) {
								logger.traceSummary("IndexArea epoch updated for OS " + objStoreId + " after VerityDomainConfiguration changed");
							}
						} catch (Throwable t) {
							logger.error("Can't update DDState.index_area_epoch after change to VerityDomainConfiguration", t);

							try {
								dbcntx.rollbackConnection();
							} catch (Throwable t1) {
								logger.error("Can't rollback transaction", t1);
							}
							// on failure, go on with the remaining object stores
							continue;
						} finally {
							// This runs on the continue and break paths as well, so each store's
							// connection is always closed.
							dbcntx.close();
						}
						// can only be referenced by one object store
						break;
					}
				}

				// Registered only when connection or broker settings changed. The logon cache is
				// flushed only after the outer transaction commits.
				TransactionListener tl = new TransactionListener();
				CallState.getCallContext().registerTransactionListener(tl);
			}
		} else {
			// When deleting a Verity Domain Configuration, make sure no outstanding object stores
			// are still referencing this Verity Domain Configuration.
			List osl = GCDHelper.getRawObjectStores();
			Iterator iter = osl.iterator();

			while (iter.hasNext()) {
				// Any single referencing object store blocks the delete.
				if (isReferencedByObjectStore((GCDObject)iter.next())) {
					throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
				}
			}
		}

		// The base processing runs only after every validation has passed.
		super.preExecuteChange();
	}

	/**
	 * Do post-change processing
	 */
	protected void postExecuteChange()
	{
		// Runs after every change, including deletes, but only when Verity support is installed.
		if (CBRConfiguration.isK2VerityJarInstalled()) {
			BrokerCache.flushCache();
		}

		super.postExecuteChange();
	}

	/**
	 * Return true if the specified object store references this Verity Domain Configuration object
	 *
	 * @param os object store
	 * @return true if the specified object store references this Verity Domain Configuration object
	 */
	private boolean isReferencedByObjectStore(GCDObject os)
	{
		// A null id means the store has no domain configuration, so it cannot reference this one.
		Id vdcId = os.getIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 0);

		if (vdcId != null) {
			return vdcId.equals(obj.getObjectId());
		}

		return false;
	}
} // public class VerityDomainConfigurationPersister
