/*
 * Validates and writes text search server definitions kept in the GCD. For a create,
 * preExecuteChange first fills in the default site, status and mode. For anything except a delete,
 * it then collects host, port, SSL flags and the decrypted credential, checks dirty status and
 * mode values, and contacts the server through a CSEManager admin. That contact either shuts the
 * server down or confirms it is up, and the parent's pre-change step runs last.
 * initializeNewObject stamps flags and type on new records, and updateProperty stores
 * AffinityGroup as an id attribute.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.admin.CmTextSearchServer;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.TextSearchServerMode;
import com.fentanix.api.constants.TextSearchServerStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.CSEManager;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.CmTextSearchServerRetriever;
import com.fentanix.engine.util.Logger;

import java.util.Map;

public class CmTextSearchServerPersister extends BaseGCDPersister
{
    /**
     * Used for detail and summary traces in preExecuteChange and for the warning when a shutdown
     * fails.
     */
    private static final Logger logger = Logger.getLogger(CmTextSearchServerPersister.class, SubSystem.Engine);

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.BaseGCDPersister#reset()
     */
    @Override
    public void reset()
    {
        super.reset();
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.BaseGCDPersister#getGCDPropertyMap()
     */
    @Override
    protected Map getGCDPropertyMap()
    {
        // Writes use the same property map that CmTextSearchServerRetriever exposes.
        return CmTextSearchServerRetriever.GCDProperties;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.BaseGCDPersister#getContainingCollectionType()
     */
    @Override
    protected GCDObjectType getContainingCollectionType()
    {
        // New and changed servers are filed under the text search servers collection of the GCD.
        return GCDObjectType.TEXT_SEARCH_SERVERS;
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.BaseGCDPersister#initializeNewObject(com.fentanix.api.action.Create)
     */
    @Override
    protected void initializeNewObject(Create createAction)
    {
        // The parent initializes first, and the flags and object type are set afterwards, so these
        // two values are the ones left on the new record.
        super.initializeNewObject(createAction);
        // A fixed flag value is given to every new text search server record.
        this.gcdObj.setFlags(16L);
        this.gcdObj.setObjectType(GCDObjectType.TEXT_SEARCH_SERVER);
    }

    @Override
    protected void preExecuteChange()
    {
        // The display name is read before any branch and appears only in trace output and error
        // arguments.
        String servername = this.obj.getProperties().get("DisplayName").getStringValue();
        // For create operations, ensure Site, status and mode are set.
        if (curPendingAction instanceof Create)
        {
            // Initialize Site to default if needed.
            if (!obj.getProperties().isPropertyPresent("Site")
                || ((obj.getProperties().get("Site").getState()).equals(PropertyState.NO_VALUE)))
            {
                // Applies when Site is absent or holds NO_VALUE, and wraps the GCD default site id
                // as a global reference.
                GlobalIdentity siteReference = ObjectFactory.getGlobalReference("Site", GCDHelper.getDefaultSiteId());
                PropertiesImpl pi = obj.getProperties();
                pi.putObjectValue("Site", siteReference);
            }

            // Intialize Status to Enabled if not present.
            if (false == obj.getProperties().isPropertyPresent("TextSearchServerStatus"))
            {
                ((CmTextSearchServer)obj).set_TextSearchServerStatus(TextSearchServerStatus.ENABLED);
            }

            // Intialize Mode to INDEX_AND_SEARCH if not present.
            if (false == obj.getProperties().isPropertyPresent("TextSearchServerMode"))
            {
                ((CmTextSearchServer)obj).set_TextSearchServerMode(TextSearchServerMode.INDEX_AND_SEARCH);
            }
        }

        // A delete skips all connection and status checks and goes straight to the parent's
        // pre-change step.
        if (!(curPendingAction instanceof Delete))
        {
            // A missing host or port stays null and is rejected below, while the SSL flags stay
            // false when missing.
            String host = null;
            Integer port = null;
            String cred = null;
            boolean isSSLEnabled = false;
            boolean validateServerCertificate = false;
            boolean validateCertificateHost = false;
            // Set when any connection property or the status is dirty, which makes the server get
            // contacted below.
            boolean shouldValidateConnection = false;
            // Becomes true only when the status is being changed to DISABLED and
            // shutdown-on-disable resolves to true.
            boolean shouldStopServer = false;

            // Validate connection info
            Property prop = obj.getDirtyProperty("TextSearchServerHost");
            // A dirty value wins and marks the connection for validation, while a stored value is
            // only read. For example, changing just the port triggers validation, and the host
            // still comes from the stored object.
            if (prop != null)
            {
                shouldValidateConnection = true;
            }
            else if (obj.getProperties().isPropertyPresent("TextSearchServerHost"))
            {
                prop = obj.getProperty("TextSearchServerHost");
            }
            // When the property is neither dirty nor present, prop is null here and host stays
            // null.
            if (prop != null)
                host = prop.getStringValue();

            prop = obj.getDirtyProperty("TextSearchServerPort");
            if (prop != null)
            {
                shouldValidateConnection = true;
            }
            else if (obj.getProperties().isPropertyPresent("TextSearchServerPort"))
            {
                prop = obj.getProperty("TextSearchServerPort");
            }
            // getInteger32Value can yield null, which is caught by the host and port check below.
            if (prop != null)
                port = prop.getInteger32Value();

            prop = obj.getDirtyProperty("IsSSLEnabled");
            if (prop != null)
            {
                shouldValidateConnection = true;
            }
            else if (obj.getProperties().isPropertyPresent("IsSSLEnabled"))
            {
                prop = obj.getProperty("IsSSLEnabled");
            }
            // The three SSL flags default to false when they are neither dirty nor present, or hold
            // no value.
            if (prop != null)
                isSSLEnabled = Boolean.TRUE.equals(prop.getBooleanValue());

            prop = obj.getDirtyProperty("ValidateServerCertificate");
            if (prop != null)
            {
                shouldValidateConnection = true;
            }
            else if (obj.getProperties().isPropertyPresent("ValidateServerCertificate"))
            {
                prop = obj.getProperty("ValidateServerCertificate");
            }
            if (prop != null)
                validateServerCertificate = Boolean.TRUE.equals(prop.getBooleanValue());

            prop = obj.getDirtyProperty("ValidateCertificateHost");
            if (prop != null)
            {
                shouldValidateConnection = true;
            }
            else if (obj.getProperties().isPropertyPresent("ValidateCertificateHost"))
            {
                prop = obj.getProperty("ValidateCertificateHost");
            }
            if (prop != null)
                validateCertificateHost = Boolean.TRUE.equals(prop.getBooleanValue());

            // Make sure we have valid host & port information
            if (host == null || port == null)
            {
                // String.valueOf turns a missing host or port into the text "null" in the error
                // arguments.
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_INVALID_SERVER_CONN_PARAMS,
                    new Object[] { String.valueOf(host), String.valueOf(port) });
            }

            // Get the encrypted credential and decrypt it with the master key
            byte[] cryptpw = null;
            // A changed credential also forces validation, just as a changed host or port does.
            prop = obj.getDirtyProperty("TextSearchCredential");
            if (prop != null)
            {
                shouldValidateConnection = true;
            }
            else if (obj.getProperties().isPropertyPresent("TextSearchCredential"))
            {
                prop = obj.getProperty("TextSearchCredential");
            }
            if (prop != null)
                cryptpw = prop.getBinaryValue();

            // The credential is required on every create and update, even when no connection
            // setting changes.
            if (cryptpw == null)
            {
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_INVALID_SERVER_CREDENTIAL);
            }
            // The plain credential is used only to build the CSEConnection below.
            cred = DomainContext.getCurrent().masterDecryptDecodeString(cryptpw);

            // Validate Status
            prop = obj.getDirtyProperty("TextSearchServerStatus");
            // Status is examined only when it is dirty, so an unchanged status neither validates
            // nor stops the server.
            if (prop != null)
            {
                Integer val = prop.getInteger32Value();
                // A null status is treated like a change to ENABLED: it is reset to ENABLED and
                // the connection is validated.
                if (val == null)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Text search server ["+servername+"] status set to null.  Using default of ENABLED.");
                    }
                    // Set enum to ENABLED
                    ((CmTextSearchServer)obj).set_TextSearchServerStatus(TextSearchServerStatus.ENABLED);

                    shouldValidateConnection = true;
                }
                else
                {
                    TextSearchServerStatus newStatus = TextSearchServerStatus.getInstanceFromInt(val);

                    // Disabling does not validate the connection. It only decides whether the
                    // server should be shut down.
                    if (TextSearchServerStatus.DISABLED.equals(newStatus))
                    {
                        // Check for shutdown property
                        Boolean shouldStopOnDisable = null;
                        // The dirty value is looked up first and the stored value second.
                        prop = obj.getDirtyProperty("TextSearchServerShutdownOnDisable");
                        if (prop != null)
                        {
                            shouldStopOnDisable = prop.getBooleanValue();
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("Text search server ["+servername+"] dirty property shouldStopOnDisable set to "+shouldStopOnDisable);
                            }
                        }
                        else
                        {
                            if (obj.getProperties().isPropertyPresent("TextSearchServerShutdownOnDisable"))
                            {
                                prop = obj.getProperty("TextSearchServerShutdownOnDisable");
                                if (prop != null)
                                {
                                    shouldStopOnDisable = prop.getBooleanValue();
                                    if (logger.isDetailTraceEnabled())
                                    {
                                        logger.traceDetail("Text search server ["+servername+"] shouldStopOnDisable set to "+shouldStopOnDisable);
                                    }
                                }
                                else
                                {
                                    // set to true by default
                                    shouldStopOnDisable = true;
                                    if (logger.isDetailTraceEnabled())
                                    {
                                        logger.traceDetail("Text search server ["+servername+"] shouldStopOnDisable set to null.  Defaulting to TRUE.");
                                    }
                                }
                            }
                        }
                        // This covers an absent property and a property with a null value. For
                        // example, disabling a server without ever setting
                        // TextSearchServerShutdownOnDisable shuts it down.
                        if (shouldStopOnDisable == null)
                        {
                            shouldStopOnDisable = Boolean.TRUE;
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("Text search server ["+servername+"] shouldStopOnDisable property not set.  Defaulting to TRUE.");
                            }
                        }

                        shouldStopServer = shouldStopOnDisable;
                    }
                    else if (TextSearchServerStatus.UNAVAILABLE.equals(newStatus))
                    {
                        // UNAVAILABLE cannot be chosen by a change, so setting it aborts the whole
                        // change.
                        throw new EngineRuntimeException(ExceptionCode.CBR_TS_INVALID_SERVER_STATUS_CHANGE);
                    }
                    else
                    {
                        // The status is either already enabled or has been changed to enabled.
                        // Regardless we should validate the connection
                        shouldValidateConnection = true;
                    }
                }
            }

            // Validate Mode
            prop = obj.getDirtyProperty("TextSearchServerMode");
            // Mode, like status, is checked only when dirty, and a null mode is reset to
            // INDEX_AND_SEARCH without forcing validation.
            if (prop != null)
            {
                Integer val = prop.getInteger32Value();
                if (val == null)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Text search server ["+servername+"] mode set to null.  Using default of INDEX_AND_SEARCH.");
                    }
                    // Set enum to INDEX_AND_SEARCH
                    ((CmTextSearchServer)obj).set_TextSearchServerMode(TextSearchServerMode.INDEX_AND_SEARCH);
                }
            }

            // If connection settings changed or the server is to be shut down, connect to it
            if (shouldValidateConnection || shouldStopServer)
            {
                // Disabling with shutdown connects even if no connection setting changed. For
                // example, when status goes to DISABLED alone, shouldValidateConnection stays
                // false, but shouldStopServer makes this block run.
                CSEConnection conn = new CSEConnection(
                    host,
                    port,
                    cred, isSSLEnabled,
                    validateServerCertificate,
                    validateCertificateHost);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("TextSearchServerPersister    Conn=" + conn.getHost() + "  port=" + conn.getPort());
                }
                CSEAdmin admin = CSEManager.getAdmin(conn);
                // Shutdown takes precedence, so when both flags are true the server is stopped and
                // not checked for being up.
                if (shouldStopServer)
                {
                    // A failed shutdown is logged as a warning only, and the change continues.
                    try
                    {
                        // if we are supposed to shutdown the server
                        admin.shutdown();
                        if (logger.isSummaryTraceEnabled())
                        {
                            logger.traceSummary("Successfully shut down text search server " + servername);
                        }
                    }
                    catch (Exception e)
                    {
                        // if shutdown fails log a warning and move on
                        logger.warn("Failed to shutdown server " + servername + ".  It may already be offline.", e);
                    }
                }
                else
                {
                    // Unlike shutdown, a failed up-check aborts the change.
                    try
                    {
                        // if we are simply validating the connection, check that the server is up
                        if (!admin.isServerUp())
                        {
                            throw new EngineRuntimeException(ExceptionCode.CBR_TS_CANNOT_CONNECT_TO_SERVER,
                                new Object[] { servername, String.valueOf(host), String.valueOf(port) });
                        }
                    }
                    catch (EngineRuntimeException ere)
                    {
                        // ACCESSING_TEXT_SEARCH_SERVER_FAILED is rethrown unchanged. Any other
                        // engine exception, including the CANNOT_CONNECT thrown just above, is
                        // rewrapped as CANNOT_CONNECT with the original as its cause.
                        if (ere.getExceptionCode() == ExceptionCode.CBR_TS_ACCESSING_TEXT_SEARCH_SERVER_FAILED)
                        {
                            throw ere;
                        }
                        else
                        {
                            throw new EngineRuntimeException(ere, ExceptionCode.CBR_TS_CANNOT_CONNECT_TO_SERVER,
                                new Object[] { servername, String.valueOf(host), String.valueOf(port) });
                        }
                    }
                    catch (Exception e)
                    {
                        // Non-engine exceptions from the admin call are also reported as
                        // CANNOT_CONNECT, carrying the server name, host and port.
                        throw new EngineRuntimeException(e, ExceptionCode.CBR_TS_CANNOT_CONNECT_TO_SERVER,
                            new Object[] { servername, String.valueOf(host), String.valueOf(port) });
                    }
                }
            }

        }

        // The parent step runs only after every check has passed, so any exception above stops the
        // change first.
        super.preExecuteChange();
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.BaseGCDPersister#updateProperty(com.fentanix.engine.gcd.GCDObject, com.fentanix.apiimpl.property.PropertyImpl)
     */
    @Override
    protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
    {
        // AffinityGroup is written as an id value under AFFINITY_GROUP, and all other properties
        // get the parent's handling.
        if (prop.getPropertyName().equals("AffinityGroup"))
        {
            gcdObj.putIdValue(GCDAttributeId.AFFINITY_GROUP, prop.getIdValue());
        }
        else
        {
            super.updateProperty(gcdObj, prop);
        }
    }

}
