/*
 * Stand-in for the collaboration directory services' provider factory. A plain stand-in of the
 * directory client that lets the callers run: no directory server is reached.
 *
 * Setting: the system property com.ibm.connections.directory.stub.file names a properties file
 * that holds the directory; without it the directory is empty. Each entry is a set of keys led by
 * its id:
 *   <id>.type=user|group|community   <id>.name=...   <id>.dn=...   <id>.email=...
 *   <id>.login=...   <id>.org=...   <id>.privacy=true|false
 *   <id>.members=<id>,<id>...   <id>.owners=<id>,<id>...   (groups and communities)
 * The file is read again when it changes. A file that cannot be read puts the directory out of
 * service.
 */
package com.ibm.connections.directory.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import com.ibm.connections.directory.services.data.DSGroupEntityCollection;
import com.ibm.connections.directory.services.data.DSObject;
import com.ibm.connections.directory.services.exception.DSOutOfServiceException;

/**
 * Hands out the directory provider.
 */
public class DSProviderFactory {
    /** The setting naming the directory file. */
    public static final String DIRECTORY_FILE_PROPERTY = "com.ibm.connections.directory.stub.file";

    public static final DSProviderFactory INSTANCE = new DSProviderFactory();

    private final FileProvider provider = new FileProvider();

    private DSProviderFactory() {
    }

    public DSProvider getProfileProvider() {
        return provider;
    }

    /**
     * The directory of the file named by the setting.
     */
    private static class FileProvider implements DSProvider {
        private String loadedPath = null;
        private long loadedStamp = -1L;
        private Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

        public DSObject searchUserByExactDNMatch(String dn) throws DSOutOfServiceException {
            for (Entry e : entries().values()) {
                if (e.obj.get_type() == 0 && e.obj.get_dn() != null && e.obj.get_dn().equalsIgnoreCase(dn)) {
                    return e.obj;
                }
            }
            return null;
        }

        public DSObject searchGroupByExactDNMatch(String dn) throws DSOutOfServiceException {
            for (Entry e : entries().values()) {
                if (e.obj.get_type() == 1 && e.obj.get_dn() != null && e.obj.get_dn().equalsIgnoreCase(dn)) {
                    return e.obj;
                }
            }
            return null;
        }

        public DSObject searchUserByExactEmailMatch(String email) throws DSOutOfServiceException {
            for (Entry e : entries().values()) {
                if (e.obj.get_type() == 0 && e.obj.get_email() != null && e.obj.get_email().equalsIgnoreCase(email)) {
                    return e.obj;
                }
            }
            return null;
        }

        public DSObject searchUserByExactLoginUserNameMatch(String loginName, String orgId) throws DSOutOfServiceException {
            for (Entry e : entries().values()) {
                if (e.obj.get_type() == 0 && e.obj.get_principal() != null && e.obj.get_principal().equalsIgnoreCase(loginName)
                        && (orgId == null || orgId.equals(e.org))) {
                    return e.obj;
                }
            }
            return null;
        }

        public DSObject searchAccountByExactLoginUserNameMatch(String loginName) throws DSOutOfServiceException {
            return searchUserByExactLoginUserNameMatch(loginName, null);
        }

        public DSObject searchDSObjectByExactIdMatch(String id, int type) throws DSOutOfServiceException {
            Entry e = id == null ? null : entries().get(id);
            return e != null && e.obj.get_type() == type ? e.obj : null;
        }

        public DSObject[] searchDSObjectByNameSubstringQuery(String name, int type, int limit, String orgId) throws DSOutOfServiceException {
            List<DSObject> l = new ArrayList<DSObject>();
            for (Entry e : entries().values()) {
                if (e.obj.get_type() == type && contains(e.obj.get_name(), name) && (orgId == null || orgId.equals(e.org))) {
                    l.add(e.obj);
                }
            }
            return limit(l, limit);
        }

        public DSObject[] searchUserByLoginNameSubstringQuery(String loginName, int limit) throws DSOutOfServiceException {
            List<DSObject> l = new ArrayList<DSObject>();
            for (Entry e : entries().values()) {
                if (e.obj.get_type() == 0 && contains(e.obj.get_principal(), loginName)) {
                    l.add(e.obj);
                }
            }
            return limit(l, limit);
        }

        public DSGroupEntityCollection searchGroupEntitiesByMemberId(String memberId, int role, int type, boolean recursion) throws DSOutOfServiceException {
            Map<String, Entry> all = entries();
            int wanted = type == 2 ? 32 : type;
            DSGroupEntityCollection c = new DSGroupEntityCollection();
            Set<String> seen = new LinkedHashSet<String>();
            List<String> todo = new ArrayList<String>();
            todo.add(memberId);
            while (!todo.isEmpty()) {
                String m = todo.remove(0);
                for (Entry e : all.values()) {
                    int r = e.owners.contains(m) ? 1 : e.members.contains(m) ? 2 : 0;
                    if (r == 0 || !(role == 3 || r == role) || !seen.add(e.obj.get_id())) {
                        continue;
                    }
                    if (e.obj.get_type() == wanted) {
                        c.add(e.obj, r);
                    }
                    if (recursion) {
                        todo.add(e.obj.get_id());
                    }
                }
            }
            return c;
        }

        public DSObject[] searchMembersByGroupEntityId(String groupId, int role, int page, long since, boolean nested) throws DSOutOfServiceException {
            Map<String, Entry> all = entries();
            Set<String> ids = new LinkedHashSet<String>();
            List<String> todo = new ArrayList<String>();
            todo.add(groupId);
            Set<String> done = new TreeSet<String>();
            while (!todo.isEmpty()) {
                Entry g = all.get(todo.remove(0));
                if (g == null || !done.add(g.obj.get_id())) {
                    continue;
                }
                Set<String> found = new LinkedHashSet<String>();
                if (role == 1 || role == 3) {
                    found.addAll(g.owners);
                }
                if (role == 2 || role == 3) {
                    found.addAll(g.members);
                }
                for (String id : found) {
                    Entry e = all.get(id);
                    if (e != null) {
                        ids.add(id);
                        if (nested && e.obj.get_type() != 0) {
                            todo.add(id);
                        }
                    }
                }
            }
            List<DSObject> l = new ArrayList<DSObject>();
            for (String id : ids) {
                l.add(all.get(id).obj);
            }
            return l.toArray(new DSObject[l.size()]);
        }

        private static boolean contains(String value, String part) {
            return value != null && part != null
                    && value.toLowerCase(Locale.ENGLISH).contains(part.replace("*", "").toLowerCase(Locale.ENGLISH));
        }

        private static DSObject[] limit(List<DSObject> l, int limit) {
            if (limit > 0 && l.size() > limit) {
                l = l.subList(0, limit);
            }
            return l.toArray(new DSObject[l.size()]);
        }

        /**
         * The entries of the directory file, read again when the setting or the file changes.
         */
        private synchronized Map<String, Entry> entries() throws DSOutOfServiceException {
            String path = System.getProperty(DIRECTORY_FILE_PROPERTY);
            if (path == null || path.length() == 0) {
                loadedPath = null;
                entries = new LinkedHashMap<String, Entry>();
                return entries;
            }
            File f = new File(path);
            if (path.equals(loadedPath) && f.lastModified() == loadedStamp) {
                return entries;
            }
            Properties p = new Properties();
            try {
                InputStream in = new FileInputStream(f);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new DSOutOfServiceException("cannot read the directory file " + path + ": " + e);
            }
            Map<String, Entry> m = new LinkedHashMap<String, Entry>();
            for (String key : new TreeSet<String>(p.stringPropertyNames())) {
                if (!key.endsWith(".type")) {
                    continue;
                }
                String id = key.substring(0, key.length() - ".type".length());
                String t = p.getProperty(key).trim().toLowerCase(Locale.ENGLISH);
                int type = t.equals("user") || t.equals("0") ? 0 : t.equals("group") || t.equals("1") ? 1
                        : t.equals("community") || t.equals("32") ? 32 : -1;
                if (type < 0) {
                    throw new DSOutOfServiceException("unknown type " + t + " of entry " + id + " in " + path);
                }
                Entry e = new Entry(new DSObject(id, type, p.getProperty(id + ".name"), p.getProperty(id + ".dn"),
                        p.getProperty(id + ".email"), p.getProperty(id + ".login"),
                        Boolean.parseBoolean(p.getProperty(id + ".privacy", "false"))));
                e.org = p.getProperty(id + ".org");
                e.members.addAll(list(p.getProperty(id + ".members")));
                e.owners.addAll(list(p.getProperty(id + ".owners")));
                m.put(id, e);
            }
            loadedPath = path;
            loadedStamp = f.lastModified();
            entries = m;
            return entries;
        }

        private static List<String> list(String s) {
            List<String> l = new ArrayList<String>();
            if (s != null) {
                for (String x : s.split(",")) {
                    if (x.trim().length() > 0) {
                        l.add(x.trim());
                    }
                }
            }
            return l;
        }
    }

    private static class Entry {
        final DSObject obj;
        String org;
        final Set<String> members = new LinkedHashSet<String>();
        final Set<String> owners = new LinkedHashSet<String>();

        Entry(DSObject obj) {
            this.obj = obj;
        }
    }
}
