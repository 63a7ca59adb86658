/*
 * Holds the data for one document version: its URN, document Id, containment name, content element
 * specifiers, property specifiers keyed by lower-cased name, a checksum, several boolean flags,
 * and the version's position, significance and mapping index. Callers fill it through setters and
 * read it back through getters. The one ordering rule is that setUrnIsURLEncoded must come before
 * setUrn, because decoding happens when the URN is stored, not when it is read.
 */
package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class CFSDocVersionSpecifier extends XmlGenerator {
    
    private String urn = null;
    private Id    docId   = null;
    private String containmentName = null;
    /**
     * Kept in the order added; getContentElements copies them into a new typed array, zero-length
     * when empty.
     */
    private ArrayList contentElements = new ArrayList();
    /**
     * Keys are lower-cased names, so property lookups ignore case.
     */
    private HashMap propertyMapByName = new HashMap();
    private byte [] checkSum = null;
    private boolean isFirstSignificantVersion = false;
    private boolean isMinorVersion = false;
    private boolean copyContent = false;
    private boolean lockContent = false;
    private boolean freezeContent = false;
    private boolean urnIsURLEncoded = false;
    private boolean isOffLineContent = false; 
    private boolean moveContent = false;

     
    /**
     * Returns the live map, so a caller's changes show up in this object.
     */
    public HashMap   getPropertyMap() {
    	return propertyMapByName;
    }
    
    /**
     * Names differing only in case collide: the later specifier replaces the earlier one, which is
     * returned, or null if there was none.
     */
    public Object addPropertySpecifier( CFSPropertySpecifier prop ) {
        return propertyMapByName.put( prop.getName().toLowerCase(), prop ); 
    }
    
    public String getUrn() {
    	return urn;
    }
    
    public void setUrn( String urn ) {
      // The flag is checked at the time of the call, so a URN set before the flag is turned on
      // stays encoded; a%20b is stored as a b only when the flag is already true.
      if(urnIsURLEncoded) {
    	  try {
  	        this.urn = URLDecoder.decode(urn, "UTF-8");
  	      } catch (UnsupportedEncodingException e) {
  	    	// UTF-8 support is required of every Java platform; the checked exception is wrapped
  	    	// as an unchecked parse error.
  	    	throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, null);
  	      }
      }
      else
        this.urn = urn;
    }
       
    public Id    getDocId() {
       return docId;
    }

    public void  setDocId( Id docId ) {
      this.docId = docId;
    }
    
    public String getContainmentName() {
     return containmentName;
    }
    
    public void   setContainmentName( String name ) {
      this.containmentName = name;
    }
     
    public boolean addContentElement( CFSContentElementSpecifier ce ) {
    	return contentElements.add(ce);
    }
    
    public CFSContentElementSpecifier  [] getContentElements() {
        return (CFSContentElementSpecifier  []) contentElements.toArray(new CFSContentElementSpecifier[contentElements.size()]);
    }

    public byte []  getCheckSum() {
       return checkSum;
    }
    
    public void   setCheckSum( String  hexString ) {
    	this.checkSum = hexStringToBytes( hexString );
    }

    public void   setCheckSum( byte [] checkSum ) {
    	this.checkSum = checkSum;
    }

    /**
     * Converts a checksum written as hexadecimal digits, two a byte, into its bytes.
     */
    private static byte [] hexStringToBytes( String hexString ) {
        // Each pair of characters becomes one byte, so 0aff gives {10, -1}; an odd trailing
        // character is ignored, and a non-hex pair throws NumberFormatException.
        byte [] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt( hexString.substring(2 * i, 2 * i + 2), 16 );
        }
        return bytes;
    }
    
    public void setFirstSignificantVersionFlag( boolean val ) {
    	this.isFirstSignificantVersion = val;
    }
    public boolean getFirstSignificantVersionFlag( ) {
    	return this.isFirstSignificantVersion;
    }    
    
    public void setCheckinMinorVersionFlag( boolean val ) {
    	this.isMinorVersion = val;
    }    
    public boolean getCheckinMinorVersionFlag( ) {
    	return this.isMinorVersion; 
    }

    public void setCopyContent( boolean val ){ 
        this.copyContent = val;
    }
    public boolean getCopyContent(){
        return this.copyContent;
    }

    public void setMoveContent( boolean val ){ 
        this.moveContent = val;
    }
    public boolean getMoveContent(){
        return this.moveContent;
    }
    
    public void setLockContent( boolean val ){ 
        this.lockContent = val;
    }
    public boolean getLockContent(){
        return this.lockContent;
    }
    
    public void setFreezeContent( boolean val ){ 
        this.freezeContent = val;
    }
    public boolean getFreezeContent(){
        return this.freezeContent;
    }
    
    public void setIsOffLineContent( boolean val ){
        this.isOffLineContent = val;
    }
    public boolean getIsOffLineContent(){
        return this.isOffLineContent;
    }
    
    public void setUrnIsURLEncoded( boolean val ){
        this.urnIsURLEncoded = val;
    }
    public boolean getUrnIsURLEncoded(){
        return this.urnIsURLEncoded;
    }
    
	/**
	 * version Attributes extracted from imported XML supplement 
	 */    
	private int versionPosition = -1;
	private boolean versionIsInsignificant = false;
	/**
	 * Stays -1 until setVersionMappingIndex is called.
	 */
	private int versionMappingIndex = -1;
	
    public void setVersionPosition( int position ) {
        this.versionPosition = position;
    }
    public int getVersionPosition() {
        return this.versionPosition;
    }
    /**
     * Takes no argument and only sets the flag; nothing in this class clears it.
     */
    public void setVersionIsInsignificant() {
        this.versionIsInsignificant = true;
    }
    public boolean getVersionIsInsignificant() {
        return this.versionIsInsignificant;
    }
    public void setVersionMappingIndex( int index ) {
        this.versionMappingIndex = index;
    }
    public int getVersionMappingIndex() {
        return this.versionMappingIndex;
    }
    
    /**
     * Possible values for versionPosition, whose default of -1 matches none of them.
     */
    protected static final int versionPositionAbove = 1;
    protected static final int versionPositionBelow = 2;
    protected static final int versionPositionCurrent = 3;
    
}
