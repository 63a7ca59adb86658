// Stand-in for the full-text engine client library's connection to an index service. The index
// service is the one whose configuration entry (see com.verity.rpc.LocalServer) has the host and
// port set; when there is none, the calls fail as with a server that is down. Its workspaces are
// folders under workspaces/<index service alias>. The credentials are kept, as the stand-in has
// no user directory to check them against.
package com.verity.organize;

import com.verity.rpc.AuthenticationProperties;
import com.verity.rpc.LocalServer;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.nio.charset.Charset;

/**
 * A connection to an index service, on which workspaces are created.
 */
public class K2IndexerContext {

    private String charSet;
    private String host;
    private int port = -1;
    private String user;
    private AuthenticationProperties authentication;

    /** Sets the character set of the files handed to the collections ("utf8", "sjis", "1252" ...). */
    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public void setServerSpec(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Logs on to the index service.
     * @throws RemoteException when no index service is configured at the host and port
     */
    public void login(String user, String password, AuthenticationProperties authentication) throws IOException {
        serverDir();
        this.user = user;
        this.authentication = authentication;
    }

    /**
     * Logs off again.
     */
    public void logout() {
        user = null;
        authentication = null;
    }

    /**
     * Creates a workspace.
     * @param replace not used by the stand-in: a workspace that exists is never replaced
     * @throws IOException when the workspace exists
     */
    public WorkSpace createWorkSpace(String name, String locale, boolean replace) throws IOException {
        File dir = new File(serverDir(), name);
        if (dir.exists() || !dir.mkdirs()) {
            throw new IOException("Can't create workspace " + name + ": it exists");
        }
        return new WorkSpace(name, charset(), locale);
    }

    /**
     * Opens a workspace that exists. The two flags come from the caller's protocol; the stand-in's
     * workspaces have no modes and use neither.
     * @throws IOException when there is no such workspace
     */
    public WorkSpace openWorkSpace(String name, String locale, boolean flag1, boolean flag2) throws IOException {
        if (!new File(serverDir(), name).isDirectory()) {
            throw new IOException("No workspace " + name);
        }
        return new WorkSpace(name, charset(), locale);
    }

    /**
     * Deletes a workspace.
     * @throws IOException when there is no such workspace
     */
    public void deleteWorkSpace(String name) throws IOException {
        if (!LocalServer.deleteTree(new File(serverDir(), name))) {
            throw new IOException("No workspace " + name);
        }
    }

    private Charset charset() {
        return LocalServer.charset(charSet);
    }

    /**
     * Returns the workspace folder of the index service at the host and port.
     */
    private File serverDir() throws IOException {
        String alias = LocalServer.find("index", host, port);
        if (alias == null) {
            throw new RemoteException("No index server at " + host + ":" + port);
        }
        return new File(new File(LocalServer.root(), "workspaces"), alias);
    }
}
