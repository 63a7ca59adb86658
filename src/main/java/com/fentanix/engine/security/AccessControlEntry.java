/*
 * Holds one access control entry: a grantee security id, the permission source, the access type,
 * an inheritable depth and an access-right bit mask. Entries are built directly, copied, or read
 * by deserialize, which accepts versions 2 and 3 and parses the layout serialize writes: a
 * big-endian 16-bit word packing source and access type, then a little-endian SID length, depth
 * and mask, then the SID bytes. The package-private setters and addToMask change an entry until
 * setReadOnly is called, after which they throw. toString names each set access right in a fixed
 * order.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.AccessRight;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.AceAccess;
import com.fentanix.engine.util.LittleEndianUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Defines a single access control entry, composed of the {@link SecurityId}, {@link PermissionSource}, {@link AceAccess} and AccessMask  
 *
 */
public class AccessControlEntry
{
    /**
     * The permission Source--location of the AccessControlEntry   
     */
    private PermissionSource sourceType = PermissionSource.SOURCE_DIRECT;
    
    /**
     * The access type--permission described by this AccessControlEntry   
     */
    private AceAccess accessType = AceAccess.ACE_ACCESS_ALLOW;
    
    /**
     * The permission inheritable depth  
     */
    private int inheritableDepth = 0;
    
    /**
     * The permission access mask 
     */
    private int accessMask = 0;
    
    /**
     * The grantee of the AccessControlEntry 
     */
    private SecurityId grantee = null;
    
    /**
     * The readOnly flag; when set, modifying methods throw  
     */
    private boolean readOnly = false;
    
    /**
     * Default constructor 
     */
    private AccessControlEntry()
    {
        
    }
    
    /** 
     * Construct a copy of the AccessControlEntry object
     * 
     * @param ace The AccessControlEntry to copy 
     */
    public AccessControlEntry(AccessControlEntry ace)
    {
        // The copy starts out writable, even when ace is read-only, because readOnly is not copied
        // and keeps its default of false.
        this.sourceType = ace.sourceType;
        this.accessType = ace.accessType;
        this.inheritableDepth = ace.inheritableDepth;
        this.accessMask = ace.accessMask;
        this.grantee = ace.grantee; // grantee is shared, not copied
    }
    
    /**
     * Construct an AccessControlEntry object with provided detail
     * 
     * @param sourceType         The permission Source--location of the AccessControlEntry  
     * @param accessType         The access type--permission described by this AccessControlEntry   
     * @param inheritableDepth   The permission inheritable depth  
     * @param accessMask         The permission access mask 
     * @param grantee            The grantee of the AccessControlEntry
     */
    public AccessControlEntry(PermissionSource sourceType, AceAccess accessType, int inheritableDepth, int accessMask, SecurityId grantee)
    {
        // Values are stored without checks. serialize later needs sourceType and accessType to be
        // non-null, and their values must fit in 3 and 2 bits respectively to be read back
        // unchanged.
        this.sourceType = sourceType;
        this.accessType = accessType;
        this.inheritableDepth = inheritableDepth;
        this.accessMask = accessMask;
        this.grantee = grantee;
    }
    
    /**
     * This is a one-way switch: no method clears readOnly, so the entry stays frozen.
     */
    void setReadOnly()
    {
    	this.readOnly = true;
    }

    /**
     * Merges another entry's rights by bitwise OR and leaves the other fields alone. For example,
     * a mask of 0x3 merged with 0x4 gives 0x7. A read-only entry throws before the mask is
     * touched.
     */
    void addToMask(AccessControlEntry ace)
    {
        checkReadOnly();
        this.accessMask |= ace.getAccessMask();
    }

    /**
     * Reads one entry written by serialize. Version 1, and any version other than 2 or 3, raises
     * SECURITY_UNEXPECTED_VERSION. An IOException, including running out of input in readFully, is
     * wrapped as SECURITY_EXCEPTION_READING_OBJECT.
     */
    static AccessControlEntry deserialize(DataInputStream in, byte version)
    {
    	PermissionSource sourceType = null;     
        AceAccess accessType = null;            
        int inheritableDepth = 0;         
        int accessMask = 0;
        SecurityId grantee = null;
        
        try
        {
            if (version == 1){
            	throw new EngineRuntimeException(ExceptionCode.SECURITY_UNEXPECTED_VERSION, Integer.toString(version));
            } else if (version == 2 || version == 3) {
                // readChar reads the two bytes big-endian, matching writeChar in serialize, while
                // every field after it is little-endian.
                char packed16bits = in.readChar(); // 16 bits
                
                // ACE type bits (13..15 after shifting) are reserved and must be zero
                char aceType = (char)(packed16bits << 5);
                // The left shift by 5 drops the top five bits once cast back to char, and the
                // right shift by 13 keeps the next three, so this tests bits 8..10 of the word.
                // For 0x0800 the left shift gives 0, so the check passes.
                aceType = (char)(aceType >> 13);
                if (aceType != 0){
                    throw new EngineRuntimeException(ExceptionCode.SECURITY_UNEXPECTED_ACE_TYPE, Integer.toString(aceType));
                }
                
                // source type is stored in bits 11..13
                char temp = packed16bits;
                temp = (char)(temp << 2);
                // Shifting left by 2 and then right by 13 isolates bits 11..13. For a word of
                // 0x0800 this gives 0x2000 and then 1.
                temp = (char)(temp >> 13);
                sourceType = PermissionSource.getInstanceFromInt(temp);
                
                // access type is stored in the top 2 bits
                temp = packed16bits;
                // char is unsigned, so the right shift fills with zeros and leaves only bits
                // 14..15, a value from 0 to 3.
                temp = (char)(temp >> 14);
                accessType = AceAccess.getInstanceFromInt(temp);
                
                // The SID length comes before the depth and mask even though the SID bytes come
                // last. A zero length, as written for a null grantee, still yields a SecurityId
                // built from an empty array rather than null. A negative length makes the array
                // allocation throw NegativeArraySizeException, which is not wrapped.
                short sidLength = LittleEndianUtil.readShort(in);
                inheritableDepth = LittleEndianUtil.readInt(in);
                accessMask = LittleEndianUtil.readInt(in);
                
                byte[] sidBuffer = new byte[sidLength];
                in.readFully(sidBuffer);
                grantee = new SecurityId(sidBuffer);
                
                return new AccessControlEntry(sourceType, accessType, inheritableDepth, accessMask, grantee);
            }else{
            	throw new EngineRuntimeException(ExceptionCode.SECURITY_UNEXPECTED_VERSION, Integer.toString(version));
            }
        }catch(IOException ex){
            throw new EngineRuntimeException(ex, ExceptionCode.SECURITY_EXCEPTION_READING_OBJECT, null);
        }
    }

    /** 
     * Determine whether the provide object is equal to current AccessControlEntry
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {        
        // instanceof is false for null, so equals(null) returns false.
        if (obj instanceof AccessControlEntry == false){
            return false;
        }
        
        final AccessControlEntry ace = (AccessControlEntry) obj;
        
        // The source and access types are compared by reference, so they match only when both
        // entries hold the same instance.
        if (this.sourceType != ace.getSourceType()) 
            return false;
        
        if (this.accessType != ace.getAccessType()) 
            return false;

        if (this.inheritableDepth != ace.getInheritableDepth()) 
            return false;

        if (this.accessMask != ace.getAccessMask()) 
            return false;
        
        SecurityId inGrantee = ace.getGrantee();
        
        // Two null grantees are equal, and a null grantee never equals a non-null one. For a
        // non-null grantee the result is whatever SecurityId.equals returns, including for a null
        // argument.
        if (this.grantee == null && inGrantee == null){
            return true;
        }
        
        if (this.grantee == null && inGrantee != null){
            return false;
        }
        
        return this.grantee.equals(((AccessControlEntry)obj).getGrantee()); 
    }

    /**
     * @see AccessControlEntry#accessMask
     * 
     * @return accessMask 
     */
    public int getAccessMask()
    {
        return this.accessMask;
    }

    /**
     * @see AccessControlEntry#accessType
     * 
     * @return accessType 
     */
    public AceAccess getAccessType()
    {
        return this.accessType;
    }

    /**
     * @see AccessControlEntry#grantee
     * 
     * @return grantee
     */
    public SecurityId getGrantee()
    {
        return this.grantee;
    }

    /**
     * @see AccessControlEntry#inheritableDepth
     * 
     * @return inheritableDepth
     */
    public int getInheritableDepth()
    {
        return this.inheritableDepth;
    }

    /**
     * @see AccessControlEntry#sourceType
     * 
     * @return sourceType
     */
    public PermissionSource getSourceType()
    {
        return this.sourceType;
    }

    /**
     * Generate hash code for this AccessControlEntry object  
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Uses only the mask and the grantee, both of which equals also compares, so equal entries
        // hash alike. With a null grantee the hash is just the mask.
        return this.accessMask ^ (this.grantee == null ? 0 : this.grantee.hashCode());
    }

    
    /**
     * Appends accessRight when any of its bits is set in mask, putting " + " before it if an
     * earlier right was already written. It then returns nbrSet plus one, or returns nbrSet
     * unchanged when the right is not set. With detail, the text is the given name followed by the
     * right's own string form in parentheses.
     */
    private int printEnum(StringBuffer buf, long mask, AccessRight accessRight, String accessName, boolean detail, int nbrSet)
    {
    	if ((mask & accessRight.getValue()) > 0)
    	{
    		if (nbrSet > 0)
    			buf.append(" + ");
    		if (true == detail)
    		{
    			buf.append(accessName);
    			buf.append(" (");
    			buf.append(accessRight);
    			buf.append(")");
    		}
    		else
    		{
    			buf.append(accessRight);
    		}
    		
    		nbrSet++;
    	}
    	
    	return nbrSet;
    }
    
    /**
     * Writes the layout deserialize reads: the packed word through writeChar, then the
     * little-endian SID length, inheritable depth and mask, then the SID bytes. An IOException is
     * rethrown as SECURITY_EXCEPTION_WRITING_OBJECT.
     */
    void serialize(DataOutputStream out)
    {
        try
        {
            char packed16bits = '\0';
            
            // Bits 8..10 stay zero, which deserialize requires. For a source value of 1 and an
            // access value of 0 the word is 0x0800.
            packed16bits |= (char)(this.sourceType.getValue() << 11); // source type in bits 11..13
            packed16bits |= (char)(this.accessType.getValue() << 14); // access type in the top 2 bits
            
            out.writeChar(packed16bits);
            
            if (this.grantee != null)
            {
	            byte[] sidBuffer = this.grantee.getBytes();
	          
	            // The length is cast to short, so the SID must be shorter than 32768 bytes to be
	            // read back with the same length.
	            LittleEndianUtil.writeShort(out, (short)sidBuffer.length);
	            LittleEndianUtil.writeInt(out, this.inheritableDepth);
	            LittleEndianUtil.writeInt(out, this.accessMask);
	            out.write(sidBuffer); 
            }
            else
            {
	            // With no grantee only the header is written. deserialize still reads the zero
	            // length and builds a grantee from zero bytes.
	            LittleEndianUtil.writeShort(out, (short)0); 
	            LittleEndianUtil.writeInt(out, this.inheritableDepth);
	            LittleEndianUtil.writeInt(out, this.accessMask);
            }
            
        }catch(IOException ex){
            throw new EngineRuntimeException(ex, ExceptionCode.SECURITY_EXCEPTION_WRITING_OBJECT, null);
        }
    }
    
    /**
     * @param accessType the accessType to set
     */
    void setAccessType(AceAccess accessType)
    {
        checkReadOnly();
        this.accessType = accessType;
    }
    
    /**
     * @param inheritableDepth The inheritableDepth to set 
     */
    void setInheritableDepth(int inheritableDepth)
    {
        checkReadOnly();
        this.inheritableDepth = inheritableDepth;
    }
    
    /**
     * @param sourceType the sourceType to set
     */
    void setSourceType(PermissionSource sourceType)
    {
        checkReadOnly();
        this.sourceType = sourceType;
    }

    /** 
     * Construct string representation of this object 
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
    	return toString(false);
    }
    
    /**
     * With detail, each header field is labelled and the grantee is shown both through
     * SecurityProvider.getPrincipalName and as its own string. Without detail, the fields are
     * listed bare and separated by commas.
     */
    public String toString(boolean detail)
    {
        final StringBuffer buf = new StringBuffer(512);
        if (detail)
        {
	        buf.append("{ sourceType: ").append(this.sourceType);
	        buf.append(", accessType: ").append(this.accessType);
	        buf.append(", inher depth: ").append(this.inheritableDepth);
	        buf.append(", ").append(SecurityProvider.getPrincipalName(this.grantee, true)); 
	        buf.append(" (").append(this.grantee).append(")");
	        buf.append(", ");
        }
        else 
        {
	        buf.append("{ ").append(this.sourceType + ", ");
	        buf.append(this.accessType + ", ");
	        buf.append(this.inheritableDepth + ", ");
	        buf.append(this.grantee + ", ");
        }
        
        // nbrSet is threaded through every printEnum call, so only the first right written has no
        // " + " before it. The call order fixes the order of the names, so READ always comes
        // before DELETE.
        int nbrSet = 0;
        
        nbrSet = printEnum(buf, this.accessMask, AccessRight.READ, "READ", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.WRITE, "WRITE", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.MAJOR_VERSION, "MAJOR_VERSION", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.LINK, "LINK", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.UNLINK, "UNLINK", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.MINOR_VERSION, "MINOR_VERSION", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.VIEW_CONTENT, "VIEW_CONTENT", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.CREATE_INSTANCE, "CREATE_INSTANCE", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.CREATE_CHILD, "CREATE_CHILD", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.CHANGE_STATE, "CHANGE_STATE", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.PUBLISH, "PUBLISH", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.RESERVED12, "RESERVED12", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.RESERVED13, "RESERVED13", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.DELETE, "DELETE", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.READ_ACL, "READ_ACL", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.WRITE_ACL, "WRITE_ACL", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.WRITE_OWNER, "WRITE_OWNER", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.CONNECT, "CONNECT", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.STORE_OBJECTS, "STORE_OBJECTS", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.MODIFY_OBJECTS, "MODIFY_OBJECTS", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.REMOVE_OBJECTS, "REMOVE_OBJECTS", detail, nbrSet);
        nbrSet = printEnum(buf, this.accessMask, AccessRight.WRITE_ANY_OWNER, "WRITE_ANY_OWNER", detail, nbrSet);

        buf.append(" }");
        
        return buf.toString();
    }
    
    /**
     * Every package-private mutator except setReadOnly calls this before changing a field.
     */
    private void checkReadOnly()
    {
    	if (this.readOnly)
    		throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY);
    }
}
