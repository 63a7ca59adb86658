package com.fentanix.engine.context;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.core.UserPasswordToken;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.J2EEUtilJB;
import com.fentanix.apiimpl.util.J2EEUtilJB6EAP;
import com.fentanix.apiimpl.util.LocaleUtils;
import com.fentanix.apiimpl.util.SessionLocator;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.init.StartupUtility;
import com.fentanix.engine.tasks.BackgroundTask;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.ObjectCloner;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * CallState: This class manages the transient, per-thread state of an engine call.
 * The ServerCallContext of the current call is kept in thread-local storage, and
 * methods are provided to run actions under another user's security context or
 * under the system security context.
*/
public class CallState {
    protected static final Logger logger = Logger.getLogger(CallState.class,
            SubSystem.Engine);
    /**
     * Holds the current ServerCallContext for each thread; values are cast on read. Every doAs
     * variant puts the previous value back in finally, so nested calls unwind in order.
     */
    private static ThreadLocal tl = new ThreadLocal();

    /**
     * Convenience method to attach a scc (Server Call Context) to the current
     * ThreadLocal
     * @param scc
     */
    public static void setCallContext(ServerCallContext scc) {
        // The context is stored first, so impersonationCheck below runs with the new context
        // already on the thread.
        tl.set(scc);
        // Server sessions are enabled only while a ServerCallContext is set on the thread.
        SessionLocator.setEnableServerSession(scc != null ? true : false);
        Locale loc;

        // Clearing the call context also clears UserContext. With a non-null scc but a null client
        // call context, the existing UserContext is left as it is.
        if(scc==null)
            UserContext.set(null);
        else
        {
            ClientCallContext ccc = scc.getClientCallContext();
            if(ccc !=null)
            {
                UserContext uc = new UserContext();

                // The locale may be passed either as a Locale or as its string form
                Object locale = ccc.getParam("loc");
                String localeStr;
                // A Locale is used as is and a String is parsed by LocaleUtils.fromString. Any
                // other type, or no value, leaves the new UserContext's locale unset.
                if(locale instanceof Locale)
                {
                    loc =(Locale) locale;
                    uc.setLocale(loc);
                }
                else if(locale instanceof String)
                {
                    localeStr = (String)locale;
                    if(localeStr !=null)
                    {
                        loc = LocaleUtils.fromString(localeStr);
                        uc.setLocale(loc);
                    }
                }

                UserContext.set( uc);
            }
        }
        if (scc != null) {
            scc.impersonationCheck();
        }
    }
    /**
     * Returns null when no context has been set on this thread.
     */
    public static ServerCallContext getCallContext() {
        return (ServerCallContext) tl.get();
    }

    /**
     * Method used to perform a call as another user other than the what the code
     * is currently executing.
     *
     * A new ServerCallContext is created for the named principal. Its subject is
     * the system subject when the current security context is static, otherwise
     * the subject of the current security context (none when there is no current
     * security context). The new context is closed when the call returns.
     *
     * This method behaves like the doAs(ServerCallContext, PrivilegedExceptionAction, boolean)
     * method.
     *
     * @param principalName
     * @param action
     *
     * @return returned object if successful
     * @throws EngineRuntimeException
     */
    public static Object doAs(String principalName, PrivilegedExceptionAction action) {

        // origSub stays null when there is no current context or it has no security context.
        Subject origSub = null;
        ServerCallContext origScc = getCallContext();
        if (origScc != null
                && origScc.getSecurityContext() != null) {

            SecurityContext sc = origScc.getSecurityContext();
            if (sc.isStaticContext()) {
                origSub = CallState.getSystemSubject();
            }
            else {
                origSub = sc.getCurrentSubject();
            }
        }

        // Passing true makes the nested doAs close this temporary context on return.
        ServerCallContext scc = ServerCallContext.newInstance(new SystemPrincipal(principalName), origSub, null, null, false, false);

        return doAs(scc, action, true);
    }

    /**
     * Method used to perform a call as a user when CallState has a handle to the
     * ServerCallContext of that user. The ServerCallContext, scc, should
     * represent the user context to use during the call, and not the user issuing
     * the call.
     *
     * Before calling the PrivilegedAction, the given context is set as the current
     * call context. After calling the PrivilegedAction, the current context is
     * restored to its previous value.
     *
     * @param scc
     * 		This is the ServerCallContext for the user to use during the doAs call.
     * @param action
     * @param closeBeforeExit
     * 		whether scc is closed when the call returns
     *
     * @return returned object if successful
     * @throws EngineRuntimeException
     */
    public static Object doAs(ServerCallContext scc, PrivilegedExceptionAction action, boolean closeBeforeExit) {
        // Both contexts' background-task flags are saved first. The nested context is given the
        // caller's flag, and both flags are reset in finally.
        ServerCallContext orig = getCallContext();
        boolean origIsBackgroundTask = false;
        if (orig != null) {
            origIsBackgroundTask = orig.isBackgroundTask();
        }

        boolean sccIsBackgroundTask = false;
        if (scc != null) {
            sccIsBackgroundTask = scc.isBackgroundTask();
        }

        try {
            setCallContext(scc);

            if (orig != null) {
                logger.traceDetail("CallState propagating to nested context: call initiated from background task=" + origIsBackgroundTask);
                getCallContext().setIsBackgroundTask(origIsBackgroundTask);
            }

            return action.run();
        } catch (EngineRuntimeException ert) {
            throw ert;
        } catch (Throwable t) {
            // A Throwable whose cause is an EngineRuntimeException (for example a
            // PrivilegedActionException) is unwrapped so the caller sees the original error.
            // Anything else is wrapped as E_UNEXPECTED_EXCEPTION.
            if(t.getCause() instanceof EngineRuntimeException) {
                throw (EngineRuntimeException)t.getCause();
            }
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        } finally {
            if (orig != null) {
                // Setting this back to what ever was on the previous context
                orig.setIsBackgroundTask(origIsBackgroundTask);
            }
            // The caller's context goes back on the thread even when the action failed. scc's own
            // flag is reset before it may be closed.
            setCallContext(orig);
            if (scc != null) {
                scc.setIsBackgroundTask(sccIsBackgroundTask);
            }
            // Closed only on request, so a context owned by the caller stays open.
            if (scc != null && closeBeforeExit) {
                scc.close();
            }
        }
    }

    /**
     * Method used to run an action as the user determined by the given securityContext.
     * A static (system) security context is handled by doAsSystem.
     *
     * @param securityContext
     * 		e.g. the user context associated with inbound domain-data
     * @param action
     * @return returned object if successful
     * @throws EngineRuntimeException
     */
    public static Object doAs(SecurityContext securityContext,
                              PrivilegedExceptionAction action) {

        if (securityContext.isStaticContext()) {
            return doAsSystem(action);
        } else {
            ServerCallContext orig = getCallContext();
            boolean origIsBackgroundTask = false;
            if (orig != null) {
                origIsBackgroundTask = orig.isBackgroundTask();
            }

            ServerCallContext scc = null;

            try {
                // Propagate a copy of the caller's client call context.
                // Note this case disables the transaction flags (iigt, iiuit) set by the caller.
                ClientCallContext ccc = (orig != null) ? (ClientCallContext)ObjectCloner.deepCopy(orig.getClientCallContext()) : null;
                // ccc is null when the thread has no current context.
                if (ccc != null) {
                    ccc.putParam("iigt", null);
                    ccc.putParam("iiuit", null);
                }

                scc = new ServerCallContext(securityContext, ccc);
                setCallContext(scc);

                // Only background-task actions change the flags; other actions keep the new
                // context's defaults.
                if (action instanceof BackgroundTask.BackgroundTaskPriviledgedExceptionAction) {
                    boolean isBackgroundTask = ((BackgroundTask.BackgroundTaskPriviledgedExceptionAction)action).getBackgroundTaskStartedOnBehalfOfServer();
                    logger.traceDetail("CallState: call initiated from background task - isBackgroundTask = " + isBackgroundTask);

                    getCallContext().setIsBackgroundTask(isBackgroundTask);
                    // Security checking is disabled for background tasks run on behalf of the server.
                    if (isBackgroundTask) {
                        getCallContext().setSecurityCheckingDisabled(true);
                    }

                }

                // The action runs under the subject of the given security context, not the
                // caller's.
                return J2EEUtil.getInstance().doAs(securityContext.getCurrentSubject(), action);
            } catch (EngineRuntimeException ert) {
                throw ert;
            } catch (Throwable t) {
                if(t.getCause() instanceof EngineRuntimeException) {
                    throw (EngineRuntimeException)t.getCause();
                }
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            } finally {
                if (orig != null) {
                    // Set the state back to what ever thread state is held on the "orig" ServerCallContext
                    orig.setIsBackgroundTask(origIsBackgroundTask);
                }
                // scc is null only when a failure happened before it was set on the thread, so the
                // thread context was never replaced and nothing needs restoring.
                if (scc != null) {
                    setCallContext(orig);
                    scc.close();
                }
            }
        }
    }

    /**
     * Double-checked locking: the volatile fields are read once without the lock and locked only
     * while still unset.
     */
    private static volatile String systemUser = null;
    private static volatile Subject systemSubject = null;

    /**
     * Returns the bootstrap user name from the GCD security configuration. The
     * value is cached after the first successful lookup.
     */
    public static String getSystemUser() {
        String sysUser = systemUser;
        // A null username is not cached, so the GCD lookup repeats on each call until it returns a
        // value.
        if (sysUser == null) {
            synchronized(CallState.class) {
                if (systemUser == null) {
                    sysUser = GCDHelper.getSecurityConfigurationUsername(null);
                    systemUser = sysUser;

                    logger.info("CallState getSystemUser fetched the bootstrap user : " + sysUser);
                } else {
                    sysUser = systemUser;
                }
            }
        }

        return sysUser;
    }

    /**
     * Logs in as the bootstrap user once and caches the subject. Any exception leaves the field
     * unset, so the next call tries again.
     */
    public static Subject getSystemSubject() {
        Subject sysSubject = systemSubject;
        if (sysSubject == null) {
            synchronized(CallState.class) {
                if (systemSubject == null) {
                    // getSystemUser locks the same class monitor, which is reentrant, so calling
                    // it here cannot deadlock.
                    String systemUsername = getSystemUser();
                    if (systemUsername == null) {
                        throw new EngineRuntimeException(ExceptionCode.GCD_MISSING_CONFIGURATION, null,
                                ExceptionContext.GCD_MISSING_BOOTSTRAP_PARAMETER, new Object[]{"GCD Username"});
                    }
                    String systemPassword = GCDHelper.getSecurityConfigurationPassword(null);
                    if (systemPassword == null) {
                        throw new EngineRuntimeException(ExceptionCode.GCD_MISSING_CONFIGURATION, null,
                                ExceptionContext.GCD_MISSING_BOOTSTRAP_PARAMETER, new Object[]{"GCD Password"});
                    }

                    // On JBoss, check for the JAAS configuration entry before logging in against it.
                    if ((J2EEUtil.getInstance() instanceof J2EEUtilJB) || (J2EEUtil.getInstance() instanceof J2EEUtilJB6EAP)) {

                        // The entry name defaults to "FileNet" unless configured.
                        String filenet = ConfigValueLookup.getValue("JBossJAASConfigurationName", "FileNet");

                        boolean isPreValidationOkay = false;
                        try {
                            Configuration conf = Configuration.getConfiguration();
                            if (conf != null) {
                                AppConfigurationEntry[] entryArray = conf.getAppConfigurationEntry(filenet);
                                // Only the presence of the entry is checked. Any exception is
                                // logged as a warning and the extra login is skipped.
                                if (entryArray != null) isPreValidationOkay = true;
                            }
                        } catch (Exception e) {
                            logger.warn("getSystemSubject '" + systemUsername + "' : getAppConfigurationEntry(" + filenet + ") : " + e.getLocalizedMessage());
                        }
                        // Log in once against the JBoss configuration entry only when it exists
                        if (isPreValidationOkay) {
                            UserPasswordToken upt0 = new UserPasswordToken(systemUsername, systemPassword, filenet);
                            // The subject from this login is not kept; only the login below
                            // produces the cached subject.
                            upt0.getSubject();
                        }
                    }

                    // The entry name defaults to "FileNetP8Engine" unless configured.
                    UserPasswordToken upt = new UserPasswordToken(systemUsername, systemPassword,
                            ConfigValueLookup.getValue("JAASConfigurationName", "FileNetP8Engine"));

                    sysSubject = upt.getSubject();
                    // An anonymous subject is rejected and not cached, so later calls try again.
                    if (J2EEServerUtil.getInstance().isAnonymousUser(sysSubject)) {
                        throw new EngineRuntimeException(ExceptionCode.SECURITY_ANONYMOUS_DISALLOWED, (Object[]) null,
                                ExceptionContext.SECURITY_REPORTED_AS_ANONYMOUS, (Object[]) null);
                    }
                    logger.info("CallState getSystemSubject created JAAS subject : " + sysSubject);

                    // Published only after every check passes, so other threads never see a
                    // subject that has not been validated.
                    systemSubject = sysSubject;
                } else {
                    sysSubject = systemSubject;
                }
            }
        }

        return sysSubject;
    }

    /**
     * This method will perform a call under the system security context.
     *
     * When a static system SecurityContext exists, a new ServerCallContext using a copy
     * of it is created unless the current context already is static. Otherwise, when
     * there is no current ServerCallContext or the current JAAS context is not running
     * as the system user, a new ServerCallContext for the system user is created and
     * the action is run as the system subject. The caller's ClientCallContext is
     * propagated, and any ServerCallContext created here is closed on return.
     */
    public static Object doAsSystem(PrivilegedExceptionAction action) {
        ServerCallContext orig = getCallContext();
        ServerCallContext scc = null;
        boolean origIsBackgroundTask = false;
        if (orig != null) {
            origIsBackgroundTask = orig.isBackgroundTask();
        }

        try {

            // Get the static system SecurityContext that is already set, otherwise null
            boolean isJAASDoAsNeeded = false;
            SecurityContext staticSC = SecurityContext.getStaticContext();

            // Gather the previous ClientCallContext for propagation.
            ClientCallContext origCCC = (orig != null) ? orig.getClientCallContext() : null;

            if (staticSC != null) {
                // If the current context is already static, it is reused and scc stays null, so
                // nothing is replaced or closed.
                if ((orig == null) || (orig.getSecurityContext() == null) || !orig.getSecurityContext().isStaticContext()) {
                    // Create a copy of the static SecurityContext for the new call context
                    SecurityContext sc = staticSC.shallowCopy();
                    scc = ServerCallContext.newInstance(null, null, sc, origCCC, false, false);
                    setCallContext(scc);
                }
            } else {
                // When a current context exists and the JAAS identity already is the system user,
                // that context is reused and the action runs directly.
                if (orig == null || !isCurrentJAASContextRunningAsSystem()) {
                    isJAASDoAsNeeded = true;
                    String systemUsername = CallState.getSystemUser();
                    if (systemUsername == null) {
                        throw new EngineRuntimeException(ExceptionCode.GCD_MISSING_CONFIGURATION, null,
                                ExceptionContext.GCD_MISSING_BOOTSTRAP_PARAMETER, new Object[]{"GCD Username"});
                    }

                    scc = ServerCallContext.newInstance(new CallState.SystemPrincipal(systemUsername), CallState.getSystemSubject(), null, origCCC, false, false);
                    setCallContext(scc);
                }
                // else: the current context is already running as system and is used as is
            }

            // getCallContext() cannot be null here: either scc was just set or orig exists.
            // Changes made to orig are undone in finally.
            if (action instanceof BackgroundTask.BackgroundTaskPriviledgedExceptionAction) {
                boolean isBackgroundTask = ((BackgroundTask.BackgroundTaskPriviledgedExceptionAction)action).getBackgroundTaskStartedOnBehalfOfServer();
                logger.traceDetail("CallState: call initiated from background task as system = " + isBackgroundTask);

                getCallContext().setIsBackgroundTask(isBackgroundTask);
                // Security checking is disabled for background tasks run on behalf of the server.
                if (isBackgroundTask) {
                    getCallContext().setSecurityCheckingDisabled(true);
                }
            }

            // A JAAS doAs is needed only when a new system context was created. The other paths
            // run the action under the current identity.
            if (isJAASDoAsNeeded) {
                // Run the action as the system subject
                return J2EEUtil.getInstance().doAs(CallState.getSystemSubject(), action);
            } else  {
                return action.run();
            }

        } catch (EngineRuntimeException ert) {
            throw ert;

        } catch (Throwable t) {
            if(t.getCause() instanceof EngineRuntimeException) {
                throw (EngineRuntimeException)t.getCause();
            } else {
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

        } finally {
            if (orig != null) {
                orig.setIsBackgroundTask(origIsBackgroundTask);
            }
            // The thread context is put back and closed only when this method replaced it.
            if (scc != null) {
                setCallContext(orig);
                scc.close();
            }
        }
    }


    /**
     * Action that creates a new ServerCallContext for the given principal and
     * client call context.
     */
    static class ServerCallContextCreator implements PrivilegedExceptionAction {
        private Principal principal;
        private ClientCallContext ccc;

        ServerCallContextCreator(Principal principalVal, ClientCallContext context) {
            ccc = context;
            principal = principalVal;
        }
        public Object run() {
            return ServerCallContext.newInstance(principal, ccc);
        }
    }

    /**
     * Returns the first principal of the subject, or null when it has none.
     *
     * @param sub
     * @return
     */
    private static Principal getPrincipal(Subject sub) {
        // Returns the first principal in the set's iteration order.
        if(sub!=null && sub.getPrincipals()!=null && !sub.getPrincipals().isEmpty()){
            Object[] principalsListObj = sub.getPrincipals().toArray();
            return (Principal)principalsListObj[0];
        }

        return null;
    }

    /**
     * Tests whether the active JAAS context (not necessarily part of the SCC) is running as
     * the system user, either by principal name or by the first principal of the system subject.
     */
    public static boolean isCurrentJAASContextRunningAsSystem() {
        Principal curPrincipal = J2EEUtil.getInstance().getCurrentPrincipal();
        // Returns false without any GCD lookup when there is no current principal or name.
        if (curPrincipal == null ||
                curPrincipal.getName() == null) {
            return false;
        }

        // Case-insensitive. If getSystemUser returns null this comparison is false and the subject
        // check follows.
        if (curPrincipal.getName().equalsIgnoreCase(CallState.getSystemUser())) {
            return true;
        }

        // Otherwise compare against the first principal of the system subject.
        Subject sub = CallState.getSystemSubject();
        if(sub!=null && sub.getPrincipals()!=null && !sub.getPrincipals().isEmpty()){
            Principal systemPrincipal = sub.getPrincipals().iterator().next();

            return systemPrincipal.getName().equalsIgnoreCase(curPrincipal.getName());
        }

        return false;
    }

    static void disableStartupUtility() {
        StartupUtility.disableStartupUtility();
    }

    /**
     * The principal object to pass into a new ServerCallContext.
     *
     */
    protected static class SystemPrincipal implements Principal {
        /**
         * Final, so the name cannot change after construction.
         */
        private final String systemUsername;

        protected SystemPrincipal(String username) {
            this.systemUsername = username;
        }

        public String getName() {
            return systemUsername;
        }

        public String toString() {
            return "SystemPrincipal(" + systemUsername + ')';
        }
    }
}
