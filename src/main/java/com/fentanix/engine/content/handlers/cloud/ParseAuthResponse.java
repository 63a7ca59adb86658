package com.fentanix.engine.content.handlers.cloud;

import java.util.Date;

/**
 * The results of parsing an authentication response of a cloud object store.
 */
public class ParseAuthResponse
{
    /**
     * What an authentication response gives: the token, when it expires, and
     * the endpoints of the object storage service.
     */
    public static class ParseAuthResults
    {
        /** The authentication token, or null if the response held none. */
        public String token;

        /** When the token expires, or null if the response did not say. */
        public Date tokenExpires;

        /** The public URL of the object storage service. */
        public String publicURL;

        /** The internal URL of the object storage service. */
        public String internalURL;

        /** The type of the service the URLs belong to. */
        public String objectStorageType;
    }
}
