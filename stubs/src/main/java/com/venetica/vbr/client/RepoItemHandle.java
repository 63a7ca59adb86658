/*
 * Stand-in for the repository bridge client's item handle. Part of a plain in-memory stand-in of the
 * bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Names one version of an item by a URN of the form vbr:/repository/item/version, each part
 * URL-encoded. A string that is not such a URN is taken as an item id naming its latest version.
 */
public class RepoItemHandle {
    private static final String PREFIX = "vbr:/";

    private final String repositoryName;
    private final String itemId;
    private final String versionId;

    public RepoItemHandle(String urn) {
        String[] p = urn != null && urn.startsWith(PREFIX) ? urn.substring(PREFIX.length()).split("/", -1) : null;
        if (p != null && p.length == 3) {
            repositoryName = decode(p[0]);
            itemId = decode(p[1]);
            versionId = decode(p[2]);
        } else {
            repositoryName = "";
            itemId = urn;
            versionId = "";
        }
    }

    RepoItemHandle(String repositoryName, String itemId, String versionId) {
        this.repositoryName = repositoryName;
        this.itemId = itemId;
        this.versionId = versionId;
    }

    public String getItemID() {
        return itemId;
    }

    /**
     * The version id, empty for the latest version.
     */
    public String getVersionID() {
        return versionId;
    }

    public String getURN() {
        return PREFIX + encode(repositoryName) + "/" + encode(itemId) + "/" + encode(versionId);
    }

    public String toString() {
        return getURN();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
