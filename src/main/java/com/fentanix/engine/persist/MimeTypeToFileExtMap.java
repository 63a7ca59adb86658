package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Static lookup tables between MIME types and file extensions, filled once when the class loads.
 * The Hashtables are written only during that load.
 */
public class MimeTypeToFileExtMap {

    // Constants for loading the mimetypes from a properties file.
    public static final String USER_DIR = "user.dir";
    public static final String USER_HOME = "user.home";
    public static final String JAVA_HOME = "java.home";

    public static final String GENERIC_MIMETYPE = "application/octet-stream";
    private static String MIMETYPES_PROPERTIES = "mimetypes.properties";

    private static Hashtable mimeToExtMap = new Hashtable();
    private static Hashtable extToMimeMap = new Hashtable();
    private static Hashtable shortMimeToLongMimeMap = new Hashtable();

    static {
        // A read or parse failure fails class initialisation, making the class unusable. A file
        // found nowhere is not an error and leaves every map empty.
        try {
            buildMaps(MIMETYPES_PROPERTIES);
        }
        catch( Exception ex ){
            throw new EngineRuntimeException(ex, ExceptionCode.E_RESOURCE_LOADING_ERROR,
                                             new Object[] {MIMETYPES_PROPERTIES} );
        }
    }

    private MimeTypeToFileExtMap(){}

    private static class NameValuePair {
        String name;
        String value;

        NameValuePair( String n, String v ){
            name = n;
            value = v;
        }
    }

    /**
     * load the mime types to file extension properties
     * from file. It is expected that the file contains
     * properties in the format of MIME_TYPE = EXT1 EXT2 EXTn
     * @return properties map
     * @throws Exception
     */
    private static Properties loadFile(String fileName) throws Exception {
        Properties rawMap = new Properties();

        // Search order is the working directory, the home directory, the JRE directory, the
        // classpath root, then res/ on the classpath. Only the first file found is read; files are
        // never merged.
        File curdir = new File(System.getProperty(USER_DIR), fileName);
        File homedir = new File(System.getProperty(USER_HOME), fileName);
        File javadir = new File(System.getProperty(JAVA_HOME), fileName);
        FileInputStream fis = null;
        try {

            // Load properties from the first readable location.
            if (curdir.canRead()) {
                // Load properties from working directory
                fis = new FileInputStream(curdir);
                rawMap.load(fis);
            }
            else if (homedir.canRead()) {
                // Load properties from home directory
                fis = new FileInputStream(homedir);
                rawMap.load(fis);
            }
            else if (javadir.canRead()){
                // Load properties from jre directory
                fis = new FileInputStream(javadir);
                rawMap.load(fis);
            }
            else {
                // Load properties from classpath
                InputStream is = MimeTypeToFileExtMap.class.getClassLoader().getResourceAsStream(fileName);
                if ( is == null ) {
                    is = MimeTypeToFileExtMap.class.getClassLoader().getResourceAsStream("res/" + fileName);
                }
                if ( is != null )
                {
                    try
                    {
                        rawMap.load(is);
                    }
                    finally
                    {
                        is.close();
                    }
                }
            }
        }
        finally
        {
            if ( fis != null ) { fis.close(); }
        }

        return rawMap;
    }

    private static void buildMaps(String fileName) throws Exception {
        Properties rawMap = loadFile(fileName);
        ArrayList extOverrideList = new ArrayList();

        Enumeration keyEnum = rawMap.keys();
        // Keys and values are paired by advancing both enumerations in step. This relies on both
        // walking the same entries in the same order.
        Enumeration valEnum = rawMap.elements();

        while( keyEnum.hasMoreElements() ){
            String mime = (String)keyEnum.nextElement();
            String exts = (String)valEnum.nextElement();

            String shortMime = MimeTypeToFileExtMap.longMimeToShortMime(mime);

            // for each extension, map its mime type immediately
            // if an extension is marked for override, save it in a list for later
            // map first extension to mime type.
            StringTokenizer st = new StringTokenizer(exts, " \t");
            boolean gotFirstExt = false;

            while( st.hasMoreTokens() ){
                String token = st.nextToken();
                String ext = token;

                // A trailing * marks an override, and these overrides are applied after all lines.
                // They win over a plain mapping of the same extension on another line: "a/x = foo"
                // and "b/y = bar foo*" map foo to b/y.
                if( token.endsWith("*")) {
                    // strip off *
                    ext = token.substring(0, token.length()-1);
                    // save mapping for later putting in map
                    extOverrideList.add( new NameValuePair( ext, mime ));
                }
                else {
                    // add extension map
                    extToMimeMap.put( ext, mime );
                }

                // first extension maps to the mime type
                if( !gotFirstExt ){
                    gotFirstExt = true;
                    // The first token, starred or not, is the type's preferred extension.
                    mimeToExtMap.put( mime, ext ); // store full mime type as is

                    // Store short version of mime type as well, without touching the full mime type.
                    if (!shortMime.equals(mime)) {
                        // A type longer than 64 characters is also stored under its 64-character
                        // prefix, and that prefix records the full type for shortMimeToLongMime.
                        mimeToExtMap.put( shortMime, ext );

                        // Used by shortMimeToLongMime to determine which long form
                        // to use when converting short form to long form.
                        shortMimeToLongMimeMap.put(shortMime, mime);
                    }
                }
            }
        }

        // Put extension specific overrides back in now.
        Iterator i = extOverrideList.iterator();
        while( i.hasNext() ) {
            NameValuePair p = (NameValuePair)i.next();
            extToMimeMap.put( p.name, p.value );
        }

    }

    public static String getFileExtFromMimeType( String mimeType ){

        if( mimeType == null){
            return null;
        }

        // Only the input is lowercased and file keys are kept as written, so only lowercase
        // entries can match.
        String ext = (String) mimeToExtMap.get(mimeType.toLowerCase());

        return ext;
    }

    public static String getMimeTypeFromFileExt( String fileExt ){

        if( fileExt == null){
            return GENERIC_MIMETYPE;
        }

        // Never returns null: a null or unknown extension gives application/octet-stream.
        String mime = (String) extToMimeMap.get(fileExt.toLowerCase());

        return mime != null ? mime : GENERIC_MIMETYPE;
    }

    /**
     * Provides a means for converting long form mime types to the 64 character short form.
     * @param longMime - long form mime type. May also be a short ( <= 64 character ) mime type.
     * @return Will return a short form mime type.
     */
    public static String longMimeToShortMime(String longMime) {
        // A 70-character type keeps its first 64 characters; null and shorter types come back
        // unchanged.
        if (longMime != null && longMime.length() > 64) {
            return longMime.substring(0, 64);
        }
        return longMime;
    }

    /**
     * Provides a means for converting short form mime type to long form.
     * @param shortMime - 64 character short form mime type.
     * @return Will return a long form mime type.
     */
    public static String shortMimeToLongMime(String shortMime) {
        // Only inputs of exactly 64 characters are looked up, and case-sensitively. Anything else,
        // or an unknown prefix, is returned unchanged.
        if (shortMime != null && shortMime.length() == 64) {
            String longMime = (String) shortMimeToLongMimeMap.get(shortMime);

            if (longMime != null) {
                return longMime;
            }
        }
        return shortMime;
    }

}
