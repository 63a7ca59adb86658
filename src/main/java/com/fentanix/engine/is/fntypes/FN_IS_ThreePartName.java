/*
 * Holds a name made of object, domain and organization parts as three FN_IS_String values, built
 * either by parsing a colon-separated string or from parts given directly. The parsing constructor
 * accepts "object:domain:organization" or "domain:organization", enforces limits of 40, 20 and 20
 * characters, and throws IS_SSI_5165 on any malformed input. On the wire the parts travel in the
 * order organization, domain, object, either in FN_IS_String's own framing or as fixed fields of
 * 20, 20 and 40. getThreePartName rebuilds the colon form in object, domain, organization order,
 * while the getters return trimmed parts.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_ThreePartName implements FN_IS_Serializable
{

    /**
     * @element-type FN_IS_String
     */
    private FN_IS_String m_OrgName = null;

    /**
     * @element-type FN_IS_String
     */
    private FN_IS_String m_DomainName = null;

    /**
     * @element-type FN_IS_String
     */
    private FN_IS_String m_Object = null;

    /**
     * Constructor
     */
    public FN_IS_ThreePartName()
    {
    }

    /**
     * Constructor. Creates FN_IS_String objects out of input values.
     */
    public FN_IS_ThreePartName(String combinedName) throws FN_IS_RPCException
    {
        // Parses combinedName by the positions of its colons; a null combinedName throws
        // NullPointerException here, before any validation.
        int len                   = combinedName.length();
        int colon1                = combinedName.indexOf(':');
        char[] chars             = combinedName.toCharArray();

        // No colon at all means not even a domain:organization pair is present, so the name is
        // rejected and the error is logged before it is thrown.
        if (colon1 < 0)
        {
            FN_IS_RPCException rpce =  new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5165"),"IS_SSI_5165");
            FN_IS_RPC_Logging.writeLog("IS_SSI_5165",rpce);
            throw rpce;
        }

        // The search starts just after the first colon, so colon2 is -1 for a two-part name.
        int colon2                = combinedName.indexOf(':',colon1+1);

        if (colon2 >= 0)
        {
            // A third colon means more than three parts, so a name such as "a:b:c:d" is rejected
            // here.
            int colon3   = combinedName.indexOf(':',colon2+1);
            if (colon3 >= 0)
            {
                FN_IS_RPCException rpce =  new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5165"),"IS_SSI_5165");
                FN_IS_RPC_Logging.writeLog("IS_SSI_5165",rpce);
                throw rpce;
            }
        }


        int object_name_len, domain_name_len, organization_name_len;

        // With one colon the text before it is the domain and the rest is the organization, and
        // the object length is zero; with two colons the order is object, domain, organization.
        // Example: "Doc1:Dom:Org" gives colon1 4, colon2 8 and length 12, so the object is 4, the
        // domain 8-5=3 and the organization 12-9=3 characters.
        if (colon2 < 0)
        {
            object_name_len        = 0;
            domain_name_len        = colon1;
            organization_name_len  = len - (colon1+1);
        }
        else
        {
            object_name_len        = colon1;
            domain_name_len        = colon2-(colon1+1);
            organization_name_len  = len - (colon2+1);
         }

        // The object may be at most 40 characters and must be non-empty when three parts are
        // given; the domain and organization must each be 1 to 20 characters. So "Dom:" fails on
        // its empty organization and ":Dom:Org" fails on its empty object.
        if ((object_name_len > 40) || (colon2 >=0 && (object_name_len==0)) || (domain_name_len > 20) || (domain_name_len < 1) || (organization_name_len > 20) || (organization_name_len < 1))
        {
                FN_IS_RPCException rpce =  new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5165"),"IS_SSI_5165");
                FN_IS_RPC_Logging.writeLog("IS_SSI_5165",rpce);
                throw rpce;
        }

        String object;
        String domain;
        String organization;

        // Copies each part out of the character array using the offsets and lengths checked above;
        // the two-part form leaves the object null.
        if (colon2 < 0)
        {
            object       = null;
            domain       = String.copyValueOf(chars, 0, domain_name_len);
            organization = String.copyValueOf(chars, colon1+1,organization_name_len);
        }
        else
        {
            object       = String.copyValueOf(chars, 0, object_name_len);
            domain       = String.copyValueOf(chars, colon1+1, domain_name_len);
            organization = String.copyValueOf(chars, colon2+1,organization_name_len);
        }

        // A missing object is stored as a null field rather than as an empty FN_IS_String.
        if (object==null)
            m_Object     = null;
        else
            m_Object     = new FN_IS_String(object);

        m_DomainName = new FN_IS_String(domain);
        m_OrgName    = new FN_IS_String(organization);


    }

    /**
   * Constructor
   */

    public FN_IS_ThreePartName(FN_IS_String domain, FN_IS_String organization, FN_IS_String object)
    {
        // Stores the given parts as they are; any of them may be null, and no length limits are
        // applied here.
        m_DomainName  = domain;
        m_OrgName  = organization;
        m_Object = object;

    }

    /**
     * Method to serialize object.
     * @param dos DataOutputStream where data is written.
     * @param charSetEncoding String defined the encoding.
     */
    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
    {
        // Writes organization, domain, object in that order. A null part is first replaced in its
        // field by an empty FN_IS_String, so this call changes the object's state and later
        // getters see that empty instance instead of null.
        if (m_OrgName == null)
            m_OrgName = new FN_IS_String();
        m_OrgName.serialize(dos, charSetEncoding);
        if (m_DomainName == null)
            m_DomainName = new FN_IS_String();
        m_DomainName.serialize(dos, charSetEncoding);
        if (m_Object == null)
            m_Object = new FN_IS_String();
        m_Object.serialize(dos, charSetEncoding);
    }

    /**
     * Method to deSerialize object from data input stream.
     * @param dis DataInputStream from where data is read.
     * @param charSetEncoding String defined the encoding.
     */
    public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
    {
        // Reads in the same organization, domain, object order that serialize writes; any missing
        // part is created first so that it can read into itself.
        if (m_OrgName == null)
            m_OrgName = new FN_IS_String();
        m_OrgName.deSerialize(dis, charSetEncoding);

        if (m_DomainName == null)
            m_DomainName = new FN_IS_String();
        m_DomainName.deSerialize(dis, charSetEncoding);

        if (m_Object == null)
            m_Object = new FN_IS_String();
        m_Object.deSerialize(dis, charSetEncoding);
    }

    /**
     * Deserializes the three names as fixed-length fields.
     */
    public void deSerialize(DataInputStream dis, boolean flag, String charSetEncoding) throws FN_IS_RPCException
    {
        // Uses the same order as the other deSerialize, but reads each part as a fixed field of
        // 20, 20 and 40 through the width-taking FN_IS_String overload; the flag argument is not
        // read.
        if (m_OrgName == null)
            m_OrgName = new FN_IS_String();
        m_OrgName.deSerialize(dis, 20, charSetEncoding);

        if (m_DomainName == null)
            m_DomainName = new FN_IS_String();
        m_DomainName.deSerialize(dis, 20, charSetEncoding);

        if (m_Object == null)
            m_Object = new FN_IS_String();
        m_Object.deSerialize(dis, 40, charSetEncoding);
    }

    /* Accessors and Miscellaneous Methods */
    public void setOrgName(FN_IS_String orgName)
    {
        m_OrgName = orgName;
    }

    public void setDomainName(FN_IS_String domainName)
    {
        m_DomainName = domainName;
    }

    public void setObject(FN_IS_String obj)
    {
        m_Object = obj;
    }

    /**
     * Rebuilds "object:domain:organization", copying each part only up to its limit of 40, 20 or
     * 20 characters. A null object yields an empty first part, so a two-part name comes back as
     * ":Dom:Org"; the domain and organization must both be set.
     */
    public String getThreePartName(){
        StringBuffer buf = new StringBuffer();
        int i            = 0;
        String s         = (m_Object == null) ? "" : m_Object.getString();
        int n            = s.length();

        if (n > 40)
        n = 40;

        // Copying stops at whichever comes first, the limit or a '\0' character; for example,
        // stored text "Doc\0xyz" contributes only "Doc".
        while ((i<n) &&  s.charAt(i)!='\0')
        {
            buf.append(s.charAt(i));
            i++;
        }

        buf.append(":");
        i                = 0;


        s                = m_DomainName.getString();
        n                = s.length();
        if (n > 20)
        n = 20;
        while ((i<n) &&  s.charAt(i)!='\0')
        {
            buf.append(s.charAt(i));
            i++;
        }

        buf.append(":");
        i                 = 0;
        s                 = m_OrgName.getString();
        n                 = s.length();
        if (n > 20)
        n = 20;

        while ((i<n) &&  s.charAt(i)!='\0')
        {
            buf.append(s.charAt(i));
            i++;
        }

        String threePartName = new String(buf);
        return threePartName;
    }

    public int getLength(String charSetEncoding)
    {
        // Sums each part's encoded length for the given encoding. A null object counts as an empty
        // FN_IS_String, but the other two parts must be non-null.
        return ((m_OrgName.getLength(charSetEncoding))
                + (m_DomainName.getLength(charSetEncoding))
                + ((m_Object == null ? new FN_IS_String() : m_Object).getLength(charSetEncoding)));
    }

    public String getOrgName()
    {
        // The getters trim surrounding whitespace, unlike getThreePartName, which copies
        // characters exactly as stored.
        return m_OrgName.getString().trim();
    }

    public String getDomainName()
    {
        return m_DomainName.getString().trim();
    }

    public String getObject()
    {
        // A null object gives an empty string.
        return (m_Object == null) ? "" : m_Object.getString().trim();
    }

    /**
     *
     * Returns the values of this FN_IS_ThreePartName as a String.
     *
     * @return String     String - with appended values for the FN_IS_ThreePartName type
     */

    public String toString()
    {

        String message = "";
        message	+= "\n";

        // The fields are listed only when all three parts are set; otherwise the result is just a
        // newline.
        if(m_Object != null && m_DomainName != null && m_OrgName != null)
        {
            message	+= "        FN_IS_ThreePartName         " + "\n";
            message	+= "        m_Object              " + m_Object.getString().trim() + "\n";
            message	+= "        m_DomainName          " + m_DomainName.getString().trim() + "\n";
            message	+= "        m_OrgName             " + m_OrgName.getString().trim() + "\n";
            message	+= "        FN_IS_ThreePartName         ";
        }

        return message;
     }

}
