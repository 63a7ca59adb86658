package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An instance of this class represents the agreement between an IndexArea and
 * its associated Content Areas. It is an XML file that gets stored in the root
 * content directory of a Content Area.
 * 
 */
public class Stakefile {
    
    /**
     * The version number of this Stakefile schema.
     */
    protected static final int STK_VERSION_ONE = 1;
    
    /**
     * The file name for the Stakefile.
     */
    public static final String STK_NAME = "fn_stakefile.xml";
    
    // Strings that make up the XML schema used in the Stakefile
    private final static String XML_URI = "";
    private final static String XML_LOCAL_NAME = "";
    private final static String XML_TYPE_CDATA = "CDATA";
    
    private final static String XML_ELE_STAKEFILE = "stakefile";    
    private final static String XML_ATTR_STAKEFILE_VERSION = "version";
    private final static String XML_ATTR_CREATE_DATE = "createdate";
    private final static String XML_ATTR_AREA_ID = "areaid";
    private final static String XML_ATTR_STRUCTURE_TYPE = "structuretype";
    private final static String XML_ATTR_BITS_PER_SLICE = "bitsperslice";
    private final static String XML_ATTR_DIRECTORIES_PER_LEVEL = 
        "directoriesperlevel";
    private final static String XML_ATTR_NAME = "name";
    private final static String XML_ATTR_INBOUND_DIRECTORIES = 
        "inbounddirectories";
    
    /**
     * The date format used for persisting create dates to the Stakefile, and
     * restoring them from that file.
     */
    private final static String DATE_FORMAT = "yyyy-MM-dd kk:mm:ss.SSS";
    

    // The properties that this object is holding for a particular set of
    // Stakefile contents (one per Stakefile on disk).
    private int stakefileVersion;
    /**
     * Both the writer and the reader use DATE_FORMAT with Locale.US and GMT, so a create date
     * written under one default time zone reads back as the same instant under another. The kk
     * field is the 1-24 hour, so midnight is written as 24.
     */
    private Date createDate;
    /**
     * Attributes missing from the file leave these fields at null or 0, and readStakefile does not
     * check that any of them were present.
     */
    private Id areaId;
    private String name;
    private int structureType; 
    private int bitsPerSlice;
    private int directoriesPerLevel;
    private int inboundDirectories;
    

    /**
     * Get the Stakefile version.
     * 
     * @return the version of this Stakefile
     */
    public int getStakefileVersion() {
        return stakefileVersion;
    }
    
    /**
     * Get the create date.
     * 
     * @return  the create date of this Stakefile
     */
    public Date getCreateDate(){
        return createDate;
    }
    
    /**
     * Get the Content Area Id
     * 
     * @return  the Id of the Content Area in which this Stakefile belongs
     */
    public Id getAreaId(){
        return areaId;
    }
    
    /**
     * Get the Content Area name
     * 
     * @return  the name of the Content Area in which this Stakefile belongs
     */
    public String getName(){
        return name;
    }
    
    /**
     * Get the Content Area structure type.
     * 
     * @return  the content area organization structure type
     */
    public int getStructureType(){
        return structureType;
    }
    
    /**
     * Get the number of bits per slice.
     * 
     * @return  the number of bits used in this structure per slice
     */
    public int getBitsPerSlice(){
        return bitsPerSlice;
    }
    
    /**
     * Get the number of directories per level.
     * 
     * @return  the number of directories used in this structure per level
     */
    public int getDirectoriesPerLevel(){
        return directoriesPerLevel;
    }
    
    /**
     * Get the number of inbound directories.
     * 
     * @return  the number of inbound operation directories for this structure
     */
    public int getInboundDirectories(){
        return inboundDirectories;
    }

    // Internal stakefile implementation
    
    /**
     * Get the Stakefile identified by rootDirName.
     * 
     * @param rootDirName 
     *              the root path of the directory that contains the Stakefile 
     * @return  the corresponding Stakefile object
     */
    public static Stakefile readStakefile(String rootDirName) {
        String filename = rootDirName;
        try {
            // An empty rootDirName throws here and, like a null one, is reported as a load
            // failure. Example: root "/ca" becomes "/ca/fn_stakefile.xml", while "/ca/" gets no
            // second separator.
            char lastChar = filename.charAt(filename.length() - 1);
            if (File.separatorChar != lastChar) {
                filename = filename + File.separatorChar;
            }
            filename = filename + STK_NAME;
            
            Stakefile stakefile = new Stakefile();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The Stakefile never carries a DTD; refuse one to keep external entities out
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser parser = factory.newSAXParser();
            XMLHandler handler = new XMLHandler(stakefile);
            // The handler fills in the fields of stakefile. A bad number, a bad date or an
            // unexpected element aborts the parse, and the catch below reports it as a load
            // failure naming the file.
            FileInputStream in = new FileInputStream(filename);
            try {
                parser.parse(in, handler);
            } finally {
                in.close();
            }
            
            return stakefile;
        } catch (Exception e) {
            // Any exception that comes up here we wrap up in something more
            // appropriate for reporting up the stack.
            throw new EngineRuntimeException(e, 
                ExceptionCode.CONTENT_FCA_FAILED_STAKEFILE_LOAD, 
                new Object[] {filename});
        }
    }
    
    /**
     * Persist a Stakefile to disk.
     * 
     * @param id    the Id of the Content Area in which the Stakefile belongs
     * @param rootDirName   
     *              the path of the directory containing the Stakefile
     * @param name  the name of the Content Area in which the Stakefile belongs
     * @param structureType 
     *              the organization structure style of the Content Area
     * @param bitsPerSlice  the number of bits used in the this structure 
     * @param directoriesPerLevel   
     *              the number of directories used in this structure 
     * @param inboundDirectories  the number of inbound directories in this structure
     */
    public static void createStakefile(Id id, String rootDirName, 
            String name, int structureType, int bitsPerSlice, 
            int directoriesPerLevel, int inboundDirectories) {
        // A separator is always inserted here, so a root that already ends in one gives a doubled
        // separator in the path.
        File stakefile = new File(rootDirName 
            + File.separator + STK_NAME);
        FileOutputStream out = null;
        try {
            // An existing Stakefile is never overwritten. The not-unique error passes through the
            // first catch unchanged.
            if (stakefile.exists()) {
                throw new EngineRuntimeException(
                    ExceptionCode.E_NOT_UNIQUE,
                    null,
                    ExceptionContext.CONTENT_STAKEFILE_ALREADY_EXISTS,
                    new Object[] {stakefile} );
            }
            out = new FileOutputStream(stakefile);
            Date createDate = new Date();
            
            // Same pattern, locale and GMT zone as the reader, so the written create date parses
            // back to the same instant.
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

            SAXTransformerFactory tf = (SAXTransformerFactory)
                SAXTransformerFactory.newInstance();
            TransformerHandler tHandler = tf.newTransformerHandler();
            Transformer transformer = tHandler.getTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            tHandler.setResult(new StreamResult(out));
            tHandler.startDocument();

            AttributesImpl attrs = new AttributesImpl();
            // The qualified names must match the XML_ATTR constants that the reader compares
            // against getQName. The reader does not depend on attribute order.
            attrs.addAttribute(
                XML_URI, XML_LOCAL_NAME, XML_ATTR_STAKEFILE_VERSION, 
                XML_TYPE_CDATA, Integer.toString(STK_VERSION_ONE));
            attrs.addAttribute(
                XML_URI, XML_LOCAL_NAME, XML_ATTR_CREATE_DATE, 
                XML_TYPE_CDATA, formatter.format(createDate));
            attrs.addAttribute(
                XML_URI, XML_LOCAL_NAME, XML_ATTR_AREA_ID, 
                XML_TYPE_CDATA, id.toString());
            attrs.addAttribute(
                XML_URI, XML_LOCAL_NAME, XML_ATTR_NAME, 
                XML_TYPE_CDATA, name);
            attrs.addAttribute(
                XML_URI, XML_LOCAL_NAME, XML_ATTR_STRUCTURE_TYPE, 
                XML_TYPE_CDATA, Integer.toString(structureType));
            attrs.addAttribute(
                XML_URI, XML_LOCAL_NAME, XML_ATTR_BITS_PER_SLICE, 
                XML_TYPE_CDATA, Integer.toString(bitsPerSlice));
            attrs.addAttribute(
                XML_URI, XML_LOCAL_NAME, 
                XML_ATTR_DIRECTORIES_PER_LEVEL,
                XML_TYPE_CDATA, Integer.toString(directoriesPerLevel));
            attrs.addAttribute(
                XML_URI, XML_LOCAL_NAME, 
                XML_ATTR_INBOUND_DIRECTORIES,
                XML_TYPE_CDATA, Integer.toString(inboundDirectories));

            // The whole document is one empty stakefile element that carries every value as an
            // attribute. The reader rejects any other element.
            tHandler.startElement(XML_URI, XML_LOCAL_NAME, XML_ELE_STAKEFILE, attrs);
            tHandler.endElement(XML_URI, XML_LOCAL_NAME, XML_ELE_STAKEFILE);

            tHandler.endDocument();

            // The stream is closed only after the document is complete, and the file is made
            // read-only only after that.
            out.close();
            
            stakefile.setReadOnly();
        } catch (EngineRuntimeException e) {
            // Re-throw EngineRuntimeException as-is.
            throw e;
        } catch (Exception e) {
            // Close and remove an incomplete file that this call created.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                stakefile.delete();
            }
            // Any exception that comes up here we wrap up in something more
            // appropriate for reporting up the stack.
            throw new EngineRuntimeException(e, 
                ExceptionCode.CONTENT_FCA_STAKEFILE_CREATE_FAILED, 
                new Object[] {stakefile});
        }
    }
    
    /**
     * This class handles the parsing of the XML Stakefile.
     * 
     */
    private static class XMLHandler extends DefaultHandler {
        
        private Stakefile stakefile;
        
        private XMLHandler(Stakefile stakefile) {
            this.stakefile = stakefile;
        }
        
        @Override
        public void startElement(String uri, String localName, String tagName, 
                Attributes attrs) throws SAXException {
            // Only the root element is expected, so every value arrives in this one call.
            if(XML_ELE_STAKEFILE.equals(tagName)) {
                handleAttribute(attrs);
            } else {
                // Any other element does not belong in a Stakefile.
                throw new SAXException("Unexpected element: " + tagName);
            }
        }
        
        /**
         * Matches on the qualified name and ignores attributes with unknown names. XML
         * well-formedness rules already reject a repeated attribute.
         */
        private void handleAttribute(Attributes attrs) {
            for (int idx = 0; idx < attrs.getLength(); idx++) {
                String property = attrs.getQName(idx);
                String value = attrs.getValue(idx);
                if (XML_ATTR_STAKEFILE_VERSION.equals(property)) {
                    // Non-numeric text makes Integer.parseInt throw NumberFormatException, which
                    // aborts the parse.
                    stakefile.stakefileVersion = Integer.parseInt(value);
                } else if (XML_ATTR_CREATE_DATE.equals(property)) {
                    try {
                        SimpleDateFormat formatter = 
                            new SimpleDateFormat(DATE_FORMAT, Locale.US);
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // A new formatter is built for each call because SimpleDateFormat is not
                        // thread-safe.
                        stakefile.createDate = formatter.parse(value);
                    } catch (ParseException e) {
                        // readStakefile catches this again and rewraps it as a load failure.
                        throw new EngineRuntimeException(e,
                            ExceptionCode.CONTENT_FCA_STAKEFILE_INVALID_DATE_FORMAT,
                            new Object[] {value});
                    }
                }
                if (XML_ATTR_AREA_ID.equals(property)) {
                    stakefile.areaId = new Id(value);
                } else if (XML_ATTR_NAME.equals(property)) {
                    stakefile.name = value;
                } else if (XML_ATTR_STRUCTURE_TYPE.equals(property)) {
                    stakefile.structureType = Integer.parseInt(value);
                } else if (XML_ATTR_BITS_PER_SLICE.equals(property)) {
                    stakefile.bitsPerSlice = Integer.parseInt(value);
                } else if (XML_ATTR_DIRECTORIES_PER_LEVEL.equals(property)) {
                    stakefile.directoriesPerLevel = Integer.parseInt(value);
                } else if (XML_ATTR_INBOUND_DIRECTORIES.equals(property)) {
                    stakefile.inboundDirectories = Integer.parseInt(value);
                }
                
            }
        }
    }
    
    /**
     * Instances come only from readStakefile. createStakefile writes the file without building
     * one.
     */
    private Stakefile() {
    }
}
