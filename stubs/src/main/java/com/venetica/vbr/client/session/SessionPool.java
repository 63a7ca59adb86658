/*
 * Stand-in for the repository bridge client's session pool. Part of a plain in-memory stand-in of
 * the bridge client (see com.venetica.vbr.client.Repository): no bridge server is reached, so the
 * server URLs are only kept.
 */
package com.venetica.vbr.client.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.User;
import com.venetica.vbr.client.VeniceBridgeException;
import com.venetica.vbr.sso.RepositoryLoginCredential;

/**
 * Lends user sessions logged on to the credentials' repositories and takes them back. A session
 * idle for longer than the pool's idle time is freed instead of lent again.
 */
public class SessionPool {
    private final String urls;
    private final String poolName;
    private final long idleMillis;
    private final List<Idle> idle = new ArrayList<Idle>();
    private final Map<User, String> lent = new HashMap<User, String>();
    private boolean closed = false;

    public SessionPool(String urls, String poolName, long idleMillis) {
        this.urls = urls;
        this.poolName = poolName;
        this.idleMillis = idleMillis;
    }

    public SessionPool(String remotePoolUrl, long idleMillis) {
        this(remotePoolUrl, remotePoolUrl, idleMillis);
    }

    /**
     * Lends a session logged on to every credential's repository.
     */
    public synchronized User obtainUser(RepositoryLoginCredential[] credentials) throws VeniceBridgeException {
        if (closed) {
            throw new IllegalStateException("session pool " + poolName + " is closed");
        }
        String key = key(credentials);
        long now = System.currentTimeMillis();
        User found = null;
        for (Iterator<Idle> it = idle.iterator(); it.hasNext();) {
            Idle i = it.next();
            if (now - i.since > idleMillis) {
                it.remove();
                i.user.freeInstance();
            } else if (found == null && i.key.equals(key)) {
                it.remove();
                found = i.user;
            }
        }
        if (found == null) {
            found = new User();
            found.initialize();
            try {
                for (RepositoryLoginCredential c : credentials) {
                    Repository r = found.getRepositoryByID(c.getRepositoryName());
                    r.logon(c.getUserName(), c.getPassword(), "");
                }
            } catch (VeniceBridgeException e) {
                found.freeInstance();
                throw e;
            }
        }
        lent.put(found, key);
        return found;
    }

    /**
     * Takes a lent session back; a broken one is freed.
     */
    public synchronized void releaseUser(User user, boolean broken) {
        String key = lent.remove(user);
        if (key == null) {
            throw new IllegalArgumentException("the user session was not lent by pool " + poolName);
        }
        if (broken || closed || !user.isInitialized()) {
            user.freeInstance();
        } else {
            idle.add(new Idle(user, key));
        }
    }

    /**
     * Frees the idle sessions; lent ones are freed when they come back.
     */
    public synchronized void close() {
        closed = true;
        for (Idle i : idle) {
            i.user.freeInstance();
        }
        idle.clear();
    }

    public String toString() {
        return "SessionPool[" + poolName + ", " + urls + ", " + idle.size() + " idle, " + lent.size() + " lent]";
    }

    private static String key(RepositoryLoginCredential[] credentials) {
        StringBuilder sb = new StringBuilder();
        for (RepositoryLoginCredential c : credentials) {
            sb.append(c.getRepositoryName()).append('\u0000').append(c.getUserName()).append('\u0000').append(c.getPassword()).append('\u0001');
        }
        return sb.toString();
    }

    private static class Idle {
        final User user;
        final String key;
        final long since = System.currentTimeMillis();

        Idle(User user, String key) {
            this.user = user;
            this.key = key;
        }
    }
}
