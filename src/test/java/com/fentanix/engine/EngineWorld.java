package com.fentanix.engine;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.InstallAddOn;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.StringListImpl;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectByPath;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.queueitem.ContentQueueDispatcher;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Encryption;

import host.Host;
import host.Script;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.naming.Context;
import javax.security.auth.Subject;

/**
 * Test helper: a running engine with a world to work on, made once per JVM through the connector
 * as an administrator makes it: the host started (host data in a new temporary folder, the
 * directory server and the other host services on free ports), the domain with its system
 * add-ons, the directory configuration (host/directory.ldif), the domain's permissions
 * (ContentAdmins full control), an object store "OS1" (administrators ContentAdmins, users Staff;
 * data sources jdbc/OS1, jdbc/OS1XA) with the Base Content Engine add-on installed, a database
 * storage area "OS1 Database Area" (its own database, jdbc/OS1DB) and a file storage area "OS1 File
 * Area" (a folder, {@link #fileAreaRoot}).
 * <p>
 * Users (password "&lt;uid&gt;-password"): gcdadmin (ContentAdmins), alice, bob, carol (Staff).
 */
public final class EngineWorld {

    public static final String OBJECT_STORE = "OS1";
    public static final String ADMIN = "gcdadmin";

    private static EngineWorld world;

    /** The folder holding the host's data. */
    public final File dir;
    /** The administrator (gcdadmin), logged in. */
    public final Subject admin;
    public final GlobalIdentity objectStore;
    public final Id databaseArea;
    public final Id fileArea;
    public final File fileAreaRoot;

    /** The world, made at the first call in the JVM. */
    public static synchronized EngineWorld get() throws Exception {
        if (world == null)
            world = new EngineWorld();
        return world;
    }

    private EngineWorld() throws Exception {
        dir = Files.createTempDirectory("engineworld").toFile();
        File bootstrap = new File(dir, "BootstrapConfig.properties");
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        try (FileWriter w = new FileWriter(bootstrap)) {
            w.write("GCDConnection=jdbc/GCD\nGCDXAConnection=jdbc/GCDXA\nDomainType=0\n"
                + "SecurityConfigurationUsername=gcdadmin\nSecurityConfigurationPassword=gcdadmin-password\n"
                + "MasterKey=" + Base64.getEncoder().encodeToString(key) + "\n");
        }
        System.setProperty("com.fentanix.gcd.BootstrapConfigFile", bootstrap.getPath());
        System.setProperty("host.dir", dir.getPath());
        // the engine's folder (FileNet/<instance>, with its local GCD copy) is under user.dir
        System.setProperty("user.dir", dir.getPath());
        for (String port : new String[] { "host.directory.port", "host.comm.port", "host.objectstorage.port", "host.mail.port",
                "host.hcp.port", "host.atmos.port", "host.isilon.port", "host.hadoop.port" })
            System.setProperty(port, "0");
        System.setProperty("host.jaasConfig", "host/directory-jaas.config");
        // the engine's own timings, shortened: the cache update pass that starts an index area's
        // dispatcher, and the verity failover pass that gives an object store to this server
        System.setProperty("com.fentanix.engine.CacheUpdateInterval", "2");
        System.setProperty("CBRFailoverTimeoutSeconds", "60");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.as.naming.InitialContextFactory");
        Host.deploy();
        admin = login(ADMIN);

        Id domainId = Id.createId();
        EngineObjectImpl domain = ObjectFactory.createInstance(new GlobalIdentity("Domain", domainId), null, null,
            new Create("Domain", domainId.toString(), null, null, null, null));
        domain.getProperties().putValue("Name", "TestDomain");
        save(admin, domain);

        EngineObjectImpl dc = ObjectFactory.getDependentInstance(null, "DirectoryConfigurationSunOne", null, null, null, null);
        dc.getProperties().putValue("DisplayName", "Directory");
        dc.getProperties().putValue("DirectoryServerHost", "127.0.0.1");
        dc.getProperties().putValue("DirectoryServerPort", Integer.getInteger("host.directory.port"));
        dc.getProperties().putValue("DirectoryServerUserName", "uid=ldapbind,ou=People,dc=example,dc=com");
        dc.getProperties().putValue("DirectoryServerPassword", Encryption.masterEncrypt("ldapbind-password".getBytes(StandardCharsets.UTF_8)));
        dc.getProperties().putValue("UserBaseDN", "ou=People,dc=example,dc=com");
        dc.getProperties().putValue("GroupBaseDN", "ou=Groups,dc=example,dc=com");
        SubListImpl dcs = new SubListImpl(EngineObjectImpl.class);
        dcs.add(dc);
        domain = domain();
        domain.getProperties().putObjectValue("DirectoryConfigurations", dcs);
        save(admin, domain);

        EngineObjectImpl ap = ObjectFactory.getDependentInstance(null, "AccessPermission", null, null, null, null);
        ap.getProperties().putValue("GranteeName", "ContentAdmins");
        ap.getProperties().putValue("AccessType", Integer.valueOf(1));
        ap.getProperties().putValue("AccessMask", Integer.valueOf(983811));
        ap.getProperties().putValue("InheritableDepth", Integer.valueOf(0));
        SubListImpl permissions = new SubListImpl(EngineObjectImpl.class);
        permissions.add(ap);
        List<ListUpdate> inserts = new ArrayList<ListUpdate>();
        inserts.add(new ListUpdate(0, ap, -1, 0));
        permissions.setListUpdates(new ListImpl.ListUpdates(inserts, ListMode.REPLACE));
        domain = domain();
        domain.getProperties().putObjectValue("Permissions", permissions);
        save(admin, domain);

        Id osId = Id.createId();
        EngineObjectImpl store = ObjectFactory.createInstance(new GlobalIdentity("ObjectStore", osId), null, null,
            new Create("ObjectStore", osId.toString(), null, null, null, null));
        store.getProperties().putValue("DisplayName", OBJECT_STORE);
        store.getProperties().putValue("SymbolicName", OBJECT_STORE);
        store.getProperties().putValue("JNDIDataSource", "jdbc/" + OBJECT_STORE);
        store.getProperties().putValue("JNDIXADataSource", "jdbc/" + OBJECT_STORE + "XA");
        store.getProperties().putObjectValue("admins", new StringListImpl(new ArrayList(Arrays.asList("ContentAdmins"))));
        store.getProperties().putObjectValue("users", new StringListImpl(new ArrayList(Arrays.asList("Staff"))));
        save(admin, store);
        objectStore = new GlobalIdentity("ObjectStore", osId);

        installAddOn(SystemAddOnId.CONTENT_ENGINE_BASE);

        EngineObjectImpl area = newObject("DatabaseStorageArea");
        area.getProperties().putValue("DisplayName", OBJECT_STORE + " Database Area");
        area.getProperties().putValue("JNDIDataSource", "jdbc/" + OBJECT_STORE + "DB");
        area.getProperties().putValue("JNDIXADataSource", "jdbc/" + OBJECT_STORE + "DBXA");
        save(admin, area);
        databaseArea = area.getObjectId();

        fileAreaRoot = new File(dir, "filearea");
        fileAreaRoot.mkdirs();
        area = newObject("FileStorageArea");
        area.getProperties().putValue("DisplayName", OBJECT_STORE + " File Area");
        area.getProperties().putValue("RootDirectoryPath", fileAreaRoot.getPath());
        save(admin, area);
        fileArea = area.getObjectId();
        // content and storage-area work queued before the store's content queue dispatcher runs (about
        // 2 s after the store starts) waits for its first search, 3 minutes on
        for (int i = 0; i < 60 && TaskManager.getObjectStoreTask(osId, ContentQueueDispatcher.class) == null; i++)
            Thread.sleep(500);
    }

    /** Installs the add-on in the object store as the administrator (its prerequisites must be installed). */
    public void installAddOn(Id addOn) throws Exception {
        EngineObjectImpl store = ObjectFactory.getInstance(objectStore, null, null);
        store.addPendingAction(new InstallAddOn(addOn.toString()));
        save(admin, store);
    }

    /** Logs a user of the directory in with the password "&lt;uid&gt;-password". */
    public static Subject login(String user) throws Exception {
        return Host.login(user, user + "-password");
    }

    /** A new object of the object store, created when it is saved. */
    public EngineObjectImpl newObject(String className) {
        Id id = Id.createId();
        return ObjectFactory.createInstance(new RepositoryIdentity(className, objectStore, id), null, null,
            new Create(className, id.toString(), null, null, null, null));
    }

    /** An object of the object store, to be changed or fetched. */
    public EngineObjectImpl object(String className, Id id) {
        return ObjectFactory.getInstance(new RepositoryIdentity(className, objectStore, id), null, null);
    }

    /** A reference to an object of the object store by its path. */
    public ObjectByPath byPath(String className, String path) {
        return new ObjectByPath(className, objectStore, path);
    }

    /** The domain object, to be changed. */
    public static EngineObjectImpl domain() {
        Id id = (Id) CallState.doAsSystem(() -> GCDHelper.getDomain().getId());
        return ObjectFactory.getInstance(new GlobalIdentity("Domain", id), null, null);
    }

    /**
     * Sends the objects' changes (their pending actions and changed properties) in one
     * executeChanges call as the caller; returns the objects the engine gives back (host.Script).
     */
    public static EngineObjectImpl[] save(Subject caller, EngineObjectImpl... objects) throws Exception {
        return new Script(caller).save(objects);
    }

    /** Fetches the object the reference names with the filter's properties, as the caller (host.Script). */
    public static EngineObjectImpl fetch(Subject caller, ObjectReferenceBase reference, PropertyFilter filter) throws Exception {
        return new Script(caller).fetch(reference, filter);
    }
}
