package com.fentanix.engine.content.fcprovider.handlers.atmos;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.engine.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is used to hold the headers (name-value pairs) for a REST call and compute
 * their signature. It has the ability to create & maintain the canonical list and the
 * corresponding signature string.
 */
public class RestHeaders
{
    // ------------------------------------------------------------------------
    // Static variables
    // ------------------------------------------------------------------------

    protected static final String N_ContentType = "Content-Type";
    protected static final String N_Date = "Date";
    protected static final String N_Range = "range";
    protected static final String N_ContentLength = "Content-Length";
    protected static final String N_Location = "location";

    protected static final String N_EMC_date = "x-emc-date";
    protected static final String N_EMC_uid = "x-emc-uid";
    protected static final String N_EMC_tags = "x-emc-tags";
    protected static final String N_EMC_systemtags = "x-emc-system-tags";
    protected static final String N_EMC_meta = "x-emc-meta";
    protected static final String N_EMC_policy = "x-emc-policy";
    protected static final String N_EMC_features = "x-emc-features";
    protected static final String N_EMC_signature = "x-emc-signature";

    protected static final String N_EMC_ = "x-emc"; // partial header name, used for sorting

    /** used as "algorithm" setting for Mac initialization */
    protected static final String SignatureAlgorithm = "HmacSHA1";

    // ------------------------------------------------------------------------
    // Instance variables
    // ------------------------------------------------------------------------

    /** For a given HTTP transaction, which is characterized by a list of outgoing "request headers"
     * and incoming "response headers", maintains the complete list. */
    private LinkedHashMap<String,String> headers = new LinkedHashMap<String,String>();

    /**
     * Each instance has its own SimpleDateFormat because that class is not thread-safe.
     * Locale.ENGLISH keeps day and month names English whatever the default locale is.
     */
    private DateFormat dformat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    protected Iterator<String> keySetIterator()
    {
        return headers.keySet().iterator();
    }

    protected String getValue(String key)
    {
        return headers.get(key);
    }

    protected void putDate()
    {
        // The time zone is set before formatting so the header is in GMT whatever the server zone
        // is.
        dformat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = dformat.format(new Date());
        headers.put(N_Date, date);

        // always set both headers, even though redundant
        headers.put(N_EMC_date, date);
    }

    protected void putContentType(String contentType)
    {
        headers.put(N_ContentType, contentType);
    }

    protected void putUserid(String tenant, String userid)
    {
        headers.put(N_EMC_uid, tenant + "/" + userid);
    }

    protected void putSetNonListableUserMetadata(String metadata)
    {
        if (metadata != null)
        {
            headers.put(N_EMC_meta, metadata);
        }
    }

    protected void putByteRange(long[] range)
    {
        if (range != null)
        {
            // Both ends are inclusive: {0, 99} gives "bytes=0-99", the first 100 bytes. The array
            // must hold at least two elements.
            String br = "bytes=" + range[0] + "-" + range[1];
            headers.put(N_Range, br);
        }
    }

    protected void putSystemMetaTags(String systemMetaTags)
    {
        if (systemMetaTags != null)
        {
            // Stored under x-emc-tags, the same key putUserMetaTags writes; whichever call comes
            // later replaces the other value.
            headers.put(N_EMC_tags, systemMetaTags);
        }
    }

    protected void putUserMetaTags(String userMetaTags)
    {
        if (userMetaTags != null)
        {
            headers.put(N_EMC_tags, userMetaTags);
        }
    }

    private void putSignature(String signature)
    {
        headers.put(N_EMC_signature, signature);
    }

    protected void computeSignature(Logger logger, String secret, String httpMethod, String request)
    {
        String nl = "\n";
        StringBuffer b = new StringBuffer();

        // The canonical string has fixed line positions: method, content type, range, date,
        // request, then the x-emc headers. An absent optional header still contributes an empty
        // line, so later lines stay in place.
        b.append(httpMethod + nl);

        // optional, zero or more; skip content-md5

        //
        // if you have content-type header defined, you must provide content-type value
        // otherwise the signature generated by REST server will not match your
        // locally generated signature
        //
        if (headers.containsKey(N_ContentType))
        {
            b.append(headers.get(N_ContentType) + nl);
        }
        else
        {
            b.append(nl);
        }

        if (headers.containsKey(N_Range))
        {
            b.append(headers.get(N_Range) + nl);
        }
        else
        {
            b.append(nl);
        }

        // putDate must run first; otherwise string concatenation appends the text "null" and the
        // signature cannot match.
        b.append(headers.get(N_Date) + nl);
        b.append(request + nl);

        // zero or more, sorted by name, must have x-emc prefix

        String separator = ""; // start with none
        // TreeSet orders names by case-sensitive String order; names are lowercased only when
        // written, and all x-emc constants are already lowercase.
        SortedSet<String> keys = new TreeSet<String>(headers.keySet()); // use sorted tree set
        for (String key: keys)
        {
            // Prefix match on "x-emc", so a signature header left from an earlier call is hashed
            // too; the last matching line gets no trailing newline.
            if (key.startsWith(N_EMC_)) // only include x-emc headers in signature
            {
                String value = headers.get(key);
                b.append(separator + key.toLowerCase(Locale.ENGLISH) + ":" + value);
                separator = nl;
            }
        }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("computeSignature, hash string=" + b.toString());
        }

        // the secret is Base64 encoded; decode it to obtain the raw key bytes

        byte[] secretKey = B64.decodeToBytes(secret);

        try
        {
            // The checked UnsupportedEncodingException from getBytes is handled by the catch
            // below.
            byte[] rawdata = b.toString().getBytes("UTF-8");
            Mac mac = Mac.getInstance(SignatureAlgorithm);
            SecretKeySpec keySpec = new SecretKeySpec(secretKey, SignatureAlgorithm);
            mac.init(keySpec);

            // Digest computation
            byte[] signatureBytes = mac.doFinal(rawdata);
            String signature = B64.encodeToString(signatureBytes);

            // add signature as last header in map
            putSignature(signature);

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("computeSignature=" + signature);
            }
        }
        catch (Exception e)
        {
            // Could be any of several possible exceptions on Mac calls

            // Failure in computing signature (validation string), headers={0}
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_ATMOS_SIGNATURE,
                new Object[] {String.valueOf(headers)});
        }
    }
}
