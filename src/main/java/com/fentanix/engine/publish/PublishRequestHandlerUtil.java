/*
 * Reads publishing settings from the GCD and checks a publish request's status. The first method
 * finds the PublishingConfiguration object, follows its rendition engine connection Id to that
 * connection object, and copies its database type, server, port, name, user and decrypted password
 * into a VistaUtil.RenditionEngineConnectionRec. The second follows the DITA connection Id in the
 * same way and returns the API object for it in the given domain. The third refreshes a publish
 * request and tests whether its status is Deleting. Both readers stop at the first missing link
 * with a logged EngineRuntimeException and keep no state between calls.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.admin.DITARenditionEngineConnection;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PublishingStatus;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.PublishRequestImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;

/**
 * Static PR handler util methods.
 * 
 */
public class PublishRequestHandlerUtil {

    // Logger
    private static final Logger logger = Logger.getLogger(
            PublishRequestHandlerUtil.class, SubSystem.Publish);

    /**
     * Reads the RenditionEngineConnection from the GCD Configuration object.
     * 
     * @return Returns a VistaUtil.RenditionEngineConnectionRec struct containing data from
     *         the RenditionEngineConnection.
     */
    public static VistaUtil.RenditionEngineConnectionRec readRenditionEngineConnection() {
        // Pairs with traceExit in the finally block, so the trace is closed on both normal and
        // thrown exits.
        logger.traceEnter();

        VistaUtil.RenditionEngineConnectionRec rec = null;
        try {
            // The record is created before any lookup and filled step by step; the caller gets it
            // only if every step below succeeds.
            rec = new VistaUtil.RenditionEngineConnectionRec();

            GCDObject gcdREC = null;

            // This is the root of the lookup chain: configuration object, then connection Id, then
            // connection object, then its attributes. Each link is null-checked before the next
            // one is used.
            GCDObject gcdPC = ServerConfigHelper.getConfigObject(GCDObjectType.PUBLISHING_CONFIGURATION);

            if (gcdPC == null) {
                logger.error("ERROR: Failed to get PublishingConfiguration GCDObject.");
                throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        "Failed to get PublishingConfiguration GCDObject.");
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("  Successfully read PC from GCD");
                // The display name is read only for tracing, so this lookup is skipped when detail
                // tracing is off.
                String pcDisplayName = gcdPC.getStringValue(
                        GCDAttributeId.DISPLAY_NAME, 0);
                logger.traceDetail("  Using GCD PublishingConfiguration with DisplayName="
                        + pcDisplayName);
            }

            // The configuration holds only the connection's Id; a second GCD lookup below resolves
            // it to the connection object.
            Id idREC = gcdPC.getIdValue(
                    GCDAttributeId.RENDITION_ENGINE_CONNECTION, 0);

            if (idREC == null) {
                logger.error("ERROR: Failed to get RenditionEngineConnection Id from PublishingConfiguration GCDObject.");
                throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        "Failed to get RenditionEngineConnection Id from PublishingConfiguration GCDObject.");
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("  Successfully read REC from GCD");
            }

            gcdREC = GCDHelper.getObject(idREC);

            if (gcdREC == null) {
                logger.error("ERROR: Failed to get RenditionEngineConnection GCDObject from Id.");
                throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        "Failed to get RenditionEngineConnection GCDObject from Id.");
            }

            if (logger.isDetailTraceEnabled()) {
                String recDisplayName = gcdREC.getStringValue(
                        GCDAttributeId.DISPLAY_NAME, 0);

                logger.traceDetail("  Using GCD RenditionEngineConnection with DisplayName="
                        + recDisplayName);
            }

            // Read the GCD ConnectionState
            GCDAttribute gcdCS = gcdREC.getAttribute(GCDAttributeId.CONNECTION_STATE);

            // The connection state must be present even when tracing is off, because the state
            // check below can throw.
            if (gcdCS == null) {
                logger.error("ERROR: Failed to get GCDAttribute CONNECTION_STATE from RenditionEngineConnection GCDObject.");
                throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        "Failed to get GCDAttribute CONNECTION_STATE from RenditionEngineConnection GCDObject.");
            }

            int state = gcdCS.getIntegerValue(0);

            // If in trace, log the state name
            if (logger.isDetailTraceEnabled() || state < 1 || state > 2) {
                // The state is always checked: 0 and any value other than 1 or 2 throw.
                // The state is never copied into rec.
                switch (state) {
                case 2:
                    logger.traceDetail("  REC ConnectionState=ENABLED");
                    break;
                case 1:
                    logger.traceDetail("  REC ConnectionState=SUSPENDED");
                    break;
                case 0:
                    logger.error("ERROR: RenditionEngineConnection.RenditionEngineState is uninitialized.");
                    throw new EngineRuntimeException(
                            ExceptionCode.E_UNEXPECTED_EXCEPTION,
                            "RenditionEngineConnection.RenditionEngineState is uninitialized.");
                // The raw value is put into the message, e.g. a state of 7 gives a message ending
                // in "unknown: 7".
                default:
                    throw new EngineRuntimeException(
                            ExceptionCode.E_UNEXPECTED_EXCEPTION,
                            "RenditionEngineConnection.RenditionEngineState us unknown: "
                                    + state);
                }
            }

            // The (Integer) cast selects the Integer overload of getValue, with null passed as its
            // default.
            Integer dt = gcdREC.getValue(GCDAttributeId.DATABASE_TYPE,
                    (Integer) null);

            DatabaseType databaseType = DatabaseType
                    .getInstanceFromInt(dt);

            // Known database type codes are passed through unchanged
            switch (databaseType.getValue()) {
            // Each vendor code is mapped to a VistaUtil constant, e.g. code 2 stores
            // VISTA_ORACLE_AS_INT in rec.databaseType. Any other code throws
            // DB_BAD_DATABASE_VENDOR carrying the code, which the outer catch then wraps.
            case 1:
                rec.databaseType = VistaUtil.VISTA_MSSQL_AS_INT;
                break;
            case 2:
                rec.databaseType = VistaUtil.VISTA_ORACLE_AS_INT;
                break;
            case 3:
                rec.databaseType = VistaUtil.VISTA_DB2_AS_INT;
                break;
            default:
                logger.error("ERROR: Unknown database type"
                        + databaseType.getValue());
                throw new EngineRuntimeException(
                        ExceptionCode.DB_BAD_DATABASE_VENDOR, Integer.valueOf(
                                databaseType.getValue()));
            }

            rec.databaseServerName = gcdREC.getStringValue(
                    GCDAttributeId.DATABASE_SERVER_NAME, 0);

            int sp = gcdREC.getIntegerValue(
                    GCDAttributeId.DATABASE_SERVER_PORT, 0, 0);

            // The port is read as an int and stored as its decimal string, e.g. 5000 becomes
            // "5000".
            rec.databaseServerPort = Integer.valueOf(sp).toString();
            rec.databaseName = gcdREC.getStringValue(
                    GCDAttributeId.DATABASE_NAME, 0);
            rec.databaseUserName = gcdREC.getStringValue(
                    GCDAttributeId.USER_NAME, 0);
            // The empty default keeps the field non-null when no encrypted password is stored or
            // the stored bytes are empty.
            rec.databasePassword = "";

            byte[] encryptedPassword = gcdREC.getBinaryValue(
                    GCDAttributeId.RENDITION_ENGINE_PASSWORD, 0);
            if (encryptedPassword != null && encryptedPassword.length > 0) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("  Password read");
                }

                // Whatever the master decryption returns, including null or an empty string, is
                // stored in rec below. The checks in between only choose which trace message to
                // write.
                String password = DomainContext.getMaster()
                        .masterDecryptDecodeString(encryptedPassword);
                if (password != null && password.length() > 0) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  Password decoded");
                    }
                } else if (logger.isDetailTraceEnabled()) {
                    if (password == null) {
                        logger.traceDetail("  Password == null");
                    } else {
                        logger.traceDetail("  Password.length =< 0");
                    }
                }

                rec.databasePassword = password;
            }

            if (logger.isDetailTraceEnabled()) {
                // The trace prints the connection details but writes asterisks in place of the
                // password.
                logger.traceDetail("  Successfully read REC:"
                        + String.valueOf(rec.databaseType) + "/"
                        + rec.databaseServerName + "/"
                        + rec.databaseServerPort + "/" + rec.databaseName + "/"
                        + rec.databaseUserName + "/" + "*****");
            }
        } catch (Exception e) {
            // Log and rethrow the exception
            logger.error("ERROR: Reading RenditionEngineConnection threw: "
                    + e.getMessage());
            // Exceptions raised in the try block end up here, including the
            // EngineRuntimeExceptions thrown above with their own codes. They are logged and
            // rethrown as the cause of PUBLISH_READING_REC_THREW, so callers see one code.
            throw new EngineRuntimeException(e,
                    ExceptionCode.PUBLISH_READING_REC_THREW, null);
        } finally {
            logger.traceExit();
        }

        // Reached only when the try block completed, so rec has every field set.
        return rec;
    }

    /**
     * Reads the DITARenditionEngineConnection from the GCD Configuration
     * object.
     * 
     * @param domain
     *            Domain the connection is fetched from.
     * @return Returns a DITARenditionEngineConnection object.
     */

    public static DITARenditionEngineConnection readDITARenditionEngineConnection(
            Domain domain) {
        logger.traceEnter();

        // Stays null until the final Factory call; any earlier failure throws instead of returning
        // null.
        DITARenditionEngineConnection drec = null;

        try {
            GCDObject gcdREC = null;

            GCDObject gcdPC = ServerConfigHelper
                    .getConfigObject(GCDObjectType.PUBLISHING_CONFIGURATION);

            if (gcdPC == null) {
                logger.error("ERROR: Failed to get PublishingConfiguration GCDObject.");
                throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        "Failed to get PublishingConfiguration GCDObject.");
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("  Successfully read PC from GCD");
                String pcDisplayName = gcdPC.getStringValue(
                        GCDAttributeId.DISPLAY_NAME, 0);
                logger.traceDetail("  Using GCD PublishingConfiguration with DisplayName="
                        + pcDisplayName);
            }

            // Uses the DITA connection attribute of the same configuration object, not the one
            // read by readRenditionEngineConnection.
            Id idDREC = gcdPC.getIdValue(
                    GCDAttributeId.DITA_RENDITION_ENGINE_CONNECTION, 0);

            if (idDREC == null) {
                logger.error("ERROR: Failed to get DITARenditionEngineConnection Id from PublishingConfiguration GCDObject.");
                throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        "Failed to get DITARenditionEngineConnection Id from PublishingConfiguration GCDObject.");
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("  Successfully read DITA REC from GCD");
            }

            // This object is fetched only to confirm that the Id resolves and to get its display
            // name. The returned object is built from the Id itself.
            gcdREC = GCDHelper.getObject(idDREC);

            if (gcdREC == null) {
                logger.error("ERROR: Failed to get DITARenditionEngineConnection GCDObject from Id.");
                throw new EngineRuntimeException(
                        ExceptionCode.E_UNEXPECTED_EXCEPTION,
                        "Failed to get DITARenditionEngineConnection GCDObject from Id.");
            }

            // Read whether or not tracing is on, but used only in the trace message.
            String recDisplayName = gcdREC.getStringValue(
                    GCDAttributeId.DISPLAY_NAME, 0);

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("  Using GCD DITARenditionEngineConnection with DisplayName="
                        + recDisplayName);
            }

            // Binds the connection Id to the caller's domain through the API Factory.
            drec = Factory.DITARenditionEngineConnection.getInstance(domain,
                    idDREC);

        } catch (Exception e) {
            // Log and rethrow the exception
            logger.error("ERROR: Reading DITARenditionEngineConnection threw: "
                    + e.getMessage());
            // Uses the same wrapping code as the non-DITA reader, so callers cannot tell the two
            // apart by code alone.
            throw new EngineRuntimeException(e,
                    ExceptionCode.PUBLISH_READING_REC_THREW, null);
        } finally {
            logger.traceExit();
        }

        return drec;
    }

    /**
     * Gets the PublishingStatus, and checks that is Deleting.
     * 
     * @param pr
     *            PublishRequest.
     * @return boolean.
     */
    public static boolean isDeleting(Object pr) {
        logger.traceEnter();

        // Get the PublishRequest object properties
        PropertyFilter tmpFilter = new PropertyFilter();

        // The filter names PublishingStatus, seven other PublishRequest properties and singleton
        // object types. Only PublishingStatus is read below.
        tmpFilter.addIncludeType(0, null, null, FilteredPropertyType.SINGLETON_OBJECT, null);
        tmpFilter.addIncludeProperty(0, null, null, "PublishingStatus", null);
        tmpFilter.addIncludeProperty(0, null, null, "ApplyDefinition", null);
        tmpFilter.addIncludeProperty(0, null, null, "InputDocument", null);
        tmpFilter.addIncludeProperty(0, null, null, "OutputFolder", null);
        tmpFilter.addIncludeProperty(0, null, null, "PublishRequestType", null);
        tmpFilter.addIncludeProperty(0, null, null, "PublicationDocument", null);
        tmpFilter.addIncludeProperty(0, null, null, "PublishTemplate", null);
        tmpFilter.addIncludeProperty(0, null, null, "RetryCount", null);

        ((PublishRequestImpl) pr).refresh(tmpFilter);

        // The refresh and casts run before this try, so a failed refresh, or a pr that is not a
        // PublishRequestImpl (ClassCastException), propagates without the
        // PUBLISH_READING_PR_PUBLISHINGSTATUS_THREW wrapping.
        boolean result = false;
        try {

            // Read from the values just refreshed. If the status is null, the getValue call throws
            // and the catch below wraps the failure.
            PublishingStatus pubStatus = ((PublishRequestImpl) pr).get_PublishingStatus();

            // 5 is the Deleting status
            if (5 == pubStatus.getValue()) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            // Log and rethrow the exception
            logger.error("ERROR: Reading PublishRequest.PublishingStatus threw: "
                    + e.getMessage());
            // Any failure while reading the status is rethrown under one code specific to this
            // check.
            throw new EngineRuntimeException(e,
                    ExceptionCode.PUBLISH_READING_PR_PUBLISHINGSTATUS_THREW,
                    null);
        } finally {
            // Logs the result on exit. On a thrown path result is still false, so false is logged.
            logger.traceExit(result);
        }

        return result;
    }

}
