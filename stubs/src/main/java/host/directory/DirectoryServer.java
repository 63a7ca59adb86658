// Stands in for the directory server (an LDAP server holding the users and groups): the UnboundID
// LDAP SDK's in-memory directory server on a loopback port, loaded from an LDIF file.
package host.directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * Starts the directory server once per process. Settings (system properties):
 * <ul>
 * <li>{@code host.directory.port}: the loopback port, default 10389 (0 takes a free port).</li>
 * </ul>
 * Users and groups come from the class path resource {@code host/directory.ldif}, under
 * {@code dc=example,dc=com}. The port taken is published as {@code host.directory.port}.
 */
public final class DirectoryServer
{
    /** The unique id a Sun One directory keeps for each entry. */
    private static final String NS_UNIQUE_ID_TYPE =
        "( 2.16.840.1.113730.3.1.542 NAME 'nsUniqueId' EQUALITY caseIgnoreMatch " +
        "SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE USAGE directoryOperation )";

    private static InMemoryDirectoryServer server;

    private DirectoryServer()
    {
    }

    /** Starts the server if it is not running. */
    public static synchronized void start() throws LDAPException, IOException
    {
        if (server != null)
            return;
        int port = Integer.parseInt(System.getProperty("host.directory.port", "10389"));

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), port, null));
        Schema extra = new Schema(new Entry("cn=schema", new Attribute("attributeTypes", NS_UNIQUE_ID_TYPE)));
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), extra));

        InMemoryDirectoryServer s = new InMemoryDirectoryServer(config);
        InputStream in = DirectoryServer.class.getClassLoader().getResourceAsStream("host/directory.ldif");
        if (in == null)
            throw new IOException("host/directory.ldif not found on the class path");
        try
        {
            s.importFromLDIF(true, new LDIFReader(in));
        }
        finally
        {
            in.close();
        }
        s.startListening();
        server = s;
        System.setProperty("host.directory.port", String.valueOf(s.getListenPort()));
    }
}
