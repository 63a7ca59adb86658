/*
 * Stand-in for the repository bridge client's repository. A plain stand-in that lets the callers
 * run: no bridge server or back-end repository is reached. Each repository name has one
 * repository in this process's memory, which holds what the callers save in it (content with its
 * parts and versions, folders) until the process ends; it starts empty with a root folder. Logons
 * are not checked against any directory.
 */
package com.venetica.vbr.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.venetica.vbr.ejb.util.CustomActionBean;

/**
 * A repository as seen by one user's session.
 */
public class Repository {
    private static final Map<String, Data> repositories = new HashMap<String, Data>();

    final Data data;
    private final User user;
    private boolean loggedOn = false;
    private String logonName = null;

    Repository(User user, String name) {
        this.user = user;
        synchronized (repositories) {
            Data d = repositories.get(name);
            if (d == null) {
                d = new Data(name);
                repositories.put(name, d);
            }
            this.data = d;
        }
    }

    /**
     * Logs the session on; the stand-in keeps the name and checks no password.
     */
    public void logon(String userName, String password, String options) throws VeniceBridgeException {
        checkUser();
        if (userName == null) {
            throw new VeniceBridgeException("no user name given for repository " + data.name);
        }
        logonName = userName;
        loggedOn = true;
    }

    public boolean getIsLoggedOn() {
        return loggedOn && user.isInitialized();
    }

    public RepositoryProfile getRepositoryProfile() throws VeniceBridgeException {
        check();
        return new RepositoryProfile();
    }

    /**
     * The names of the item classes that the repository's items use, in order of first use.
     */
    public String[] getItemClassList(int itemType) throws VeniceBridgeException {
        check();
        synchronized (data) {
            Set<String> names = new LinkedHashSet<String>();
            for (Item i : data.items.values()) {
                if (i.itemClass != null) {
                    names.add(i.itemClass);
                }
            }
            return names.toArray(new String[names.size()]);
        }
    }

    /**
     * Any name is a class of the repository; it is listed once an item uses it.
     */
    public ItemClass getItemClassByName(String name) throws VeniceBridgeException {
        check();
        if (name == null || name.length() == 0) {
            throw new VeniceBridgeException("no item class name given");
        }
        return new ItemClass(name);
    }

    public Content createContent(ItemClass itemClass) throws VeniceBridgeException {
        check();
        return new Content(this, itemClass == null ? null : itemClass.getName());
    }

    public Folder createFolder(String name, ItemClass itemClass) throws VeniceBridgeException {
        check();
        Folder f = new Folder(this, itemClass == null ? null : itemClass.getName());
        f.setName(name);
        return f;
    }

    public Folder getRootFolder() throws VeniceBridgeException {
        check();
        synchronized (data) {
            return new Folder(this, data.items.get(Data.ROOT));
        }
    }

    /**
     * The content item; an empty or null version means the latest.
     */
    public Content getContent(String contentId, String versionId) throws VeniceBridgeException {
        check();
        synchronized (data) {
            Item i = item(contentId);
            if (i.folder) {
                throw new ItemNotFoundException("item " + contentId + " is a folder, not content");
            }
            version(i, versionId);
            return new Content(this, i);
        }
    }

    public RepoItem getRepoItem(RepoItemHandle handle, ItemRetrievalOptions options) throws VeniceBridgeException {
        check();
        synchronized (data) {
            Item i = item(handle.getItemID());
            if (i.folder) {
                return new Folder(this, i);
            }
            version(i, handle.getVersionID());
            return new Content(this, i);
        }
    }

    /**
     * The item's native content: its first part.
     */
    public InputStream getNativeContentAsStream(String itemId, String versionId, int chunkSize) throws VeniceBridgeException {
        return getNativeContentOfPageAsStream(itemId, versionId, 1, chunkSize);
    }

    /**
     * The part with the 1-based page number.
     */
    public InputStream getNativeContentOfPageAsStream(String itemId, String versionId, int page, int chunkSize) throws VeniceBridgeException {
        check();
        synchronized (data) {
            Version v = version(item(itemId), versionId);
            if (page < 1 || page > v.parts.size()) {
                throw new VeniceBridgeException("item " + itemId + " has no page " + page + " (" + v.parts.size() + " pages)");
            }
            return new ByteArrayInputStream(v.parts.get(page - 1));
        }
    }

    /**
     * Declares the item a record; it cannot be deleted until unlocked. Returns the lock state
     * that unlocks it.
     */
    public Object lockDownRecord(RepoItemHandle handle) throws VeniceBridgeException {
        check();
        synchronized (data) {
            Item i = item(handle.getItemID());
            if (i.folder) {
                throw new UnsupportedActionException("folder " + i.id + " cannot be locked down");
            }
            if (i.lock == null) {
                i.lock = "lock:" + i.id + ":" + (++data.counter);
            }
            return i.lock;
        }
    }

    /**
     * Deletes one version of an item; the item goes with its last version.
     */
    public void deleteVersion(RepoItemHandle handle) throws VeniceBridgeException {
        check();
        synchronized (data) {
            Item i = item(handle.getItemID());
            Version v = version(i, handle.getVersionID());
            if (i.lock != null || i.frozen) {
                throw new VeniceBridgeException("item " + i.id + " is locked down or frozen");
            }
            i.versions.remove(v);
            if (i.versions.isEmpty()) {
                data.remove(i);
            }
        }
    }

    /**
     * Runs a custom action: none (null) returns the name the session logged on with, a freeze
     * freezes the item's content against changes and deletes and returns its URN.
     */
    public Object customAction(CustomActionBean action) throws VeniceBridgeException {
        check();
        if (action == null) {
            return logonName;
        }
        if (action.getActionType() != CustomActionBean.ActionTypes.ACTION_FREEZE_CONTENT || action.getRepoItemHandle() == null) {
            throw new UnsupportedActionException("action " + action.getActionType() + " is not offered by repository " + data.name);
        }
        synchronized (data) {
            Item i = item(action.getRepoItemHandle().getItemID());
            if (i.folder) {
                throw new UnsupportedActionException("folder " + i.id + " cannot be frozen");
            }
            i.frozen = true;
            return new RepoItemHandle(data.name, i.id, i.latest().id).getURN();
        }
    }

    void logoff() {
        loggedOn = false;
    }

    void check() throws VeniceBridgeException {
        checkUser();
        if (!loggedOn) {
            throw new VeniceBridgeException("not logged on to repository " + data.name);
        }
    }

    private void checkUser() throws VeniceBridgeException {
        if (!user.isInitialized()) {
            throw new VeniceBridgeException("the user session has been freed");
        }
    }

    /**
     * The item with the id; called with data locked.
     */
    Item item(String id) throws ItemNotFoundException {
        Item i = id == null ? null : data.items.get(id);
        if (i == null) {
            throw new ItemNotFoundException("item " + id + " is not in repository " + data.name);
        }
        return i;
    }

    /**
     * The version with the id, the latest for an empty or null id; called with data locked.
     */
    static Version version(Item i, String versionId) throws VersionNotFoundException {
        if (i.versions.isEmpty()) {
            throw new VersionNotFoundException("item " + i.id + " has no content");
        }
        if (versionId == null || versionId.length() == 0) {
            return i.latest();
        }
        for (Version v : i.versions) {
            if (v.id.equals(versionId)) {
                return v;
            }
        }
        throw new VersionNotFoundException("item " + i.id + " has no version " + versionId);
    }

    /**
     * The items of one repository.
     */
    static class Data {
        static final String ROOT = "root";

        final String name;
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        long counter = 0L;

        Data(String name) {
            this.name = name;
            Item root = new Item(ROOT, null, true);
            root.name = "";
            items.put(ROOT, root);
        }

        /**
         * A new id, led by the item class name when there is one.
         */
        String newId(String itemClass, boolean folder) {
            return (itemClass != null ? itemClass : folder ? "Folder" : "Item") + "-" + (++counter);
        }

        void remove(Item i) {
            items.remove(i.id);
            if (i.parent != null) {
                i.parent.children.remove(i);
            }
        }
    }

    /**
     * A content item or folder.
     */
    static class Item {
        final String id;
        final String itemClass;
        final boolean folder;
        String name;
        Item parent;
        final List<Item> children = new ArrayList<Item>();
        final List<Version> versions = new ArrayList<Version>();
        String lock;
        boolean frozen;

        Item(String id, String itemClass, boolean folder) {
            this.id = id;
            this.itemClass = itemClass;
            this.folder = folder;
        }

        Version latest() {
            return versions.get(versions.size() - 1);
        }

        String path() {
            return parent == null ? "/" : (parent.parent == null ? "" : parent.path()) + "/" + name;
        }
    }

    /**
     * One version of a content item: its parts and their file names.
     */
    static class Version {
        final String id;
        final List<byte[]> parts = new ArrayList<byte[]>();
        final List<String> fileNames = new ArrayList<String>();

        Version(String id) {
            this.id = id;
        }
    }
}
