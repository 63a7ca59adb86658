/*
 * Stands in for the application server (host) that deploys the engine's connector: its settings,
 * naming (java:jboss/TransactionManager, java:jboss/TransactionSynchronizationRegistry,
 * java:comp/UserTransaction from Narayana JTA; data sources under java:/<name> backed by H2),
 * its JAAS login, the deployment of the connector and the callers' security context
 * (Subject.doAs around a connection from the connector's factory).
 */
package host;

import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionManagerImple;
import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionSynchronizationRegistryImple;
import com.arjuna.ats.internal.jta.transaction.arjunacore.UserTransactionImple;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;
import com.fentanix.apiimpl.transport.Connection;
import com.fentanix.engine.jca.impl.ConnectionFactoryImpl;
import com.fentanix.engine.jca.impl.ManagedConnectionFactoryImpl;
import com.fentanix.gcd.BootstrapConfig;
import com.fentanix.gcd.BootstrapConfigProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.resource.ResourceException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

public final class Host
{
    private static volatile boolean initialized;
    private static Properties settings;
    private static TransactionManager transactionManager;
    private static final Object deployLock = new Object();
    private static ConnectionFactoryImpl connectionFactory;
    private static HashMap startupContext;

    /** Work done for a caller with the engine's connection, inside the caller's Subject. */
    public interface Call<T>
    {
        T run(Connection connection) throws Exception;
    }

    private Host()
    {
    }

    /**
     * Sets the host up once: settings, the system properties its settings name, the transaction
     * service, the JAAS configuration and the data sources of the bootstrap configuration.
     */
    public static void init()
    {
        if (!initialized)
            initOnce();
    }

    private static synchronized void initOnce()
    {
        if (initialized)
            return;
        settings = loadSettings();
        for (String name : settings.stringPropertyNames())
            if (name.startsWith("system.") && System.getProperty(name.substring(7)) == null)
                System.setProperty(name.substring(7), setting(name, null));
        File dir = dataDir();
        dir.mkdirs();
        for (String service : setting("host.services", "").split(","))
        {
            if (service.trim().length() == 0)
                continue;
            try
            {
                Class.forName(service.trim()).getMethod("start").invoke(null);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot start the host's service " + service, e);
            }
        }

        String txDir = new File(dir, "tx").getPath();
        BeanPopulator.getDefaultInstance(ObjectStoreEnvironmentBean.class).setObjectStoreDir(txDir);
        BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, "communicationStore").setObjectStoreDir(txDir);
        BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, "stateStore").setObjectStoreDir(txDir);
        transactionManager = new TransactionManagerImple();
        Naming.bind("java:jboss/TransactionManager", transactionManager);
        Naming.bind("java:jboss/TransactionSynchronizationRegistry", new TransactionSynchronizationRegistryImple());
        Naming.bind("java:comp/UserTransaction", new UserTransactionImple());

        if (System.getProperty("java.security.auth.login.config") == null)
        {
            System.setProperty("java.security.auth.login.config", locate(setting("host.jaasConfig", null)).toString());
            Configuration.getConfiguration().refresh();
        }

        if (System.getProperty(BootstrapConfig.FILE_PROPERTY) == null
            && Host.class.getClassLoader().getResource(BootstrapConfig.RESOURCE_NAME) == null)
        {
            File f = new File(dir, BootstrapConfig.RESOURCE_NAME);
            if (!f.exists())
            {
                try (InputStream in = locate(setting("host.bootstrapConfigSample", null)).openStream())
                {
                    Files.copy(in, f.toPath());
                }
                catch (IOException e)
                {
                    throw new IllegalStateException("Cannot write " + f, e);
                }
            }
            System.setProperty(BootstrapConfig.FILE_PROPERTY, f.getPath());
        }
        try
        {
            BootstrapConfigProperties bc = BootstrapConfig.getGlobalProperties();
            if (bc.getConnectionName() != null)
            {
                String database = databaseName(bc.getConnectionName());
                bind(bc.getConnectionName(), database, false);
                if (bc.getXAConnectionName() != null)
                    bind(bc.getXAConnectionName(), database, true);
            }
        }
        catch (Exception e)
        {
            // no usable bootstrap configuration: the engine reports that itself
        }
        initialized = true;
    }

    /**
     * Binds a data source under java:/<name>, unless one is bound there: XA when the name matches
     * host.xaDataSources, on the database that setting's first group names (else the name's own).
     */
    public static synchronized DataSource bindDataSource(String name)
    {
        init();
        Matcher m = Pattern.compile(setting("host.xaDataSources", null)).matcher(name);
        boolean xa = m.matches();
        return bind(name, databaseName(xa && m.groupCount() > 0 ? m.group(1) : name), xa);
    }

    private static DataSource bind(String name, String database, boolean xa)
    {
        Object bound = Naming.bound("java:/" + name);
        if (bound != null)
            return (DataSource) bound;
        String url = setting("host.databaseUrl", null).replace("{db}", database);
        HostDataSource ds = new HostDataSource(name, url, xa, transactionManager);
        Naming.bind("java:/" + name, ds);
        String typeSetting = "com.fentanix.engine.databaseType." + name;
        if (System.getProperty(typeSetting) == null)
            System.setProperty(typeSetting, "oracle");
        return ds;
    }

    /** Whether a data source is bound when a java:/ name is first looked up. */
    static boolean autoBindDataSources()
    {
        return Boolean.parseBoolean(setting("host.autoBindDataSources", null));
    }

    /**
     * Deploys the engine's connector as the server does: creates its managed connection factory
     * and connection factory and starts it. Once only; later calls return the started factory.
     */
    public static ConnectionFactoryImpl deploy() throws ResourceException
    {
        init();
        synchronized (deployLock)
        {
            if (connectionFactory == null)
            {
                ConnectionFactoryImpl cf = (ConnectionFactoryImpl) new ManagedConnectionFactoryImpl().createConnectionFactory();
                HashMap context = new HashMap();
                cf.start(context);
                startupContext = context;
                connectionFactory = cf;
            }
            return connectionFactory;
        }
    }

    /** Stops the deployed connector, if any. */
    public static void undeploy()
    {
        synchronized (deployLock)
        {
            if (connectionFactory != null)
            {
                connectionFactory.destroy();
                connectionFactory = null;
            }
        }
    }

    /** The diagnostic entries the engine gave at its start, or null before deploy. */
    public static Map startupContext()
    {
        synchronized (deployLock)
        {
            return startupContext;
        }
    }

    /**
     * Authenticates a caller through the JAAS entry host.callerLoginEntry (name and password
     * callbacks) and returns the caller's Subject.
     */
    public static Subject login(final String user, final String password) throws LoginException
    {
        init();
        CallbackHandler handler = new CallbackHandler()
        {
            public void handle(Callback[] callbacks)
            {
                for (Callback c : callbacks)
                {
                    if (c instanceof NameCallback)
                        ((NameCallback) c).setName(user);
                    else if (c instanceof PasswordCallback)
                        ((PasswordCallback) c).setPassword(password == null ? null : password.toCharArray());
                }
            }
        };
        LoginContext lc = new LoginContext(setting("host.callerLoginEntry", null), new Subject(), handler);
        lc.login();
        return lc.getSubject();
    }

    /**
     * Runs a call as the caller: inside Subject.doAs, with a connection from the deployed
     * connector's factory for the caller's principal, closed afterwards, in a JTA transaction.
     */
    public static <T> T call(Subject subject, final Call<T> call) throws Exception
    {
        final ConnectionFactoryImpl cf = deploy();
        Iterator<Principal> it = subject.getPrincipals().iterator();
        final Principal principal = it.hasNext() ? it.next() : null;
        try
        {
            return Subject.doAs(subject, new PrivilegedExceptionAction<T>()
            {
                public T run() throws Exception
                {
                    Connection c = cf.getConnection(principal);
                    // As a container's "required" transaction attribute: the call runs in the
                    // caller's transaction, or in one begun here and completed when it returns.
                    boolean begun = transactionManager.getStatus() == Status.STATUS_NO_TRANSACTION;
                    if (begun)
                        transactionManager.begin();
                    try
                    {
                        T result = call.run(c);
                        if (begun)
                        {
                            begun = false;
                            transactionManager.commit();
                        }
                        return result;
                    }
                    finally
                    {
                        if (begun)
                            transactionManager.rollback();
                        c.close();
                    }
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            throw e.getException();
        }
    }

    /** The folder holding the host's data (host.dir). */
    public static File dataDir()
    {
        return new File(setting("host.dir", null));
    }

    /** A setting: the system property of that name, else the settings file's entry, ${..} expanded. */
    public static String setting(String name, String defaultValue)
    {
        String v = System.getProperty(name);
        if (v == null && settings != null)
            v = settings.getProperty(name);
        if (v == null)
            return defaultValue;
        Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(v);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(setting(m.group(1), ""))));
        m.appendTail(sb);
        return sb.toString();
    }

    private static String databaseName(String dataSourceName)
    {
        return dataSourceName.replaceAll("[^A-Za-z0-9_]", "_");
    }

    private static Properties loadSettings()
    {
        Properties p = new Properties();
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("host/host.properties"))
        {
            if (in == null)
                throw new IllegalStateException("No host/host.properties on the class path");
            p.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read the host's settings", e);
        }
        return p;
    }

    /** A class path resource, else a file. */
    private static URL locate(String name)
    {
        URL u = Host.class.getClassLoader().getResource(name);
        try
        {
            return (u != null) ? u : new File(name).toURI().toURL();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(name, e);
        }
    }
}
