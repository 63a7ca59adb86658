package com.fentanix.api.engine;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

/**
 * An open connection to a directory server, together with the settings it was opened with, so
 * that it can be opened again.
 */
public class DirectoryContext {

    private InitialLdapContext ldapContext;

    private final Hashtable env;

    private final String host;

    private final String port;

    private final String principal;

    private final String credential;

    private final boolean isSSLEnabled;

    /**
     * Connects to the directory server named in env (Context.PROVIDER_URL and the other JNDI
     * settings).
     */
    public DirectoryContext(Hashtable env, String host, String port, String principal, String credential,
            boolean isSSLEnabled) throws NamingException {
        this.env = env;
        this.host = host;
        this.port = port;
        this.principal = principal;
        this.credential = credential;
        this.isSSLEnabled = isSSLEnabled;
        this.ldapContext = new InitialLdapContext(env, null);
    }

    public InitialLdapContext getInitialLdapContext() {
        return ldapContext;
    }

    /**
     * Replaces the connection, for instance by one opened again after a failure.
     */
    public void setInitialLdapContext(InitialLdapContext ldapContext) {
        this.ldapContext = ldapContext;
    }

    public Hashtable getEnvironment() {
        return env;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getCredential() {
        return credential;
    }

    public boolean isSSLenabled() {
        return isSSLEnabled;
    }

    /**
     * Searches below name. With useCompositeName the name is passed as a single name component,
     * so that characters such as '/' in a distinguished name are not taken as separators.
     */
    public NamingEnumeration search(String name, String filter, SearchControls controls, boolean useCompositeName)
            throws NamingException {
        if (useCompositeName) {
            return ldapContext.search(new CompositeName().add(name), filter, controls);
        }
        return ldapContext.search(name, filter, controls);
    }

    /**
     * Reads the given attributes of the entry name; see search for useCompositeName.
     */
    public Attributes getAttributes(String name, String[] attrIds, boolean useCompositeName) throws NamingException {
        if (useCompositeName) {
            return ldapContext.getAttributes(new CompositeName().add(name), attrIds);
        }
        return ldapContext.getAttributes(name, attrIds);
    }

    public void setRequestControls(Control[] requestControls) throws NamingException {
        ldapContext.setRequestControls(requestControls);
    }

    /**
     * Closes the connection. A connection that fails to close is dropped all the same.
     */
    public void close() {
        if (ldapContext != null) {
            try {
                ldapContext.close();
            } catch (NamingException e) {
                // the connection is unusable either way
            }
        }
    }
}
