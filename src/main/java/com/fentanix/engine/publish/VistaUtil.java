package com.fentanix.engine.publish;

import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class provides methods that can be used for performing static Vista processing.
 * 
 */
public class VistaUtil {

	// Logger object for tracing
	private static final Logger logger = Logger.getLogger(VistaUtil.class, SubSystem.Publish);
	
	/**
	 * Size for input stream read buffer
	 */
	private static final int BUFFERSIZE = 1024;

	// Type of RDBMS used by Content Engine
	/**
	 * Type that can be used to identify MS SQL Server RDBMS
	 */
	public static final int VISTA_MSSQL_AS_INT = 1;

	/*
	 * Type that can be used to identify Oracle RDBMS
	 */
	public static final int VISTA_ORACLE_AS_INT = 2;

	/*
	 * Type that can be used to identify DB2 RDBMS
	 */
	public static final int VISTA_DB2_AS_INT = 3;

	/**
	 * Text messages
	 */
	public static final String PUBLISH_REQUEST_DELETE = "PUBLISH_REQUEST_DELETE";
	public static final String SOURCE_DOCUMENT_CONTENT_ELEMENT_CONTENT_TYPE_NOT_RECOGNIZED = "SOURCE_DOCUMENT_CONTENT_ELEMENT_CONTENT_TYPE_NOT_RECOGNIZED";

	public static final String VISTA_BUSINESS_SERVICE_REPOISITORY_IS_NULL = "VISTA_BUSINESS_SERVICE_REPOISITORY_IS_NULL";
	public static final String VISTA_BUSINESS_SERVICE_JOB_MANAGER_IS_NULL = "VISTA_BUSINESS_SERVICE_JOB_MANAGER_IS_NULL";
	public static final String VISTA_BUSINESS_SERVICE_WORKFLOW_IS_NULL = "VISTA_BUSINESS_SERVICE_WORKFLOW_IS_NULL";

	public static final String VISTA_THREW = "VISTA_THREW";
	public static final String VISTA_JOB_FAILED = "VISTA_JOB_FAILED";
	public static final String VISTA_RESULTS_EMPTY = "VISTA_RESULTS_EMPTY";
	public static final String VISTA_RESULTS_PARSE_ERROR = "VISTA_RESULTS_PARSE_ERROR";
	public static final String VISTA_INVALID_DATABASE_TYPE = "VISTA_INVALID_DATABASE_TYPE";
	public static final String VISTA_INVALID_DATABASE_NAME_FORMAT = "VISTA_INVALID_DATABASE_NAME_FORMAT";

	public static final String SERVER_SHUTDOWN_OR_TIMEOUT = "SERVER_SHUTDOWN_OR_TIMEOUT";
	public static final String SOURCE_DOCUMENT_CONTENT_TYPE_NOT_SUPPORTED = "SOURCE_DOCUMENT_CONTENT_TYPE_NOT_SUPPORTED";

	/**
	 * Structure that contains zipped content document attributes.
	 */
	public static class DocumentContent
	{
	   /**
	    * unzipResults fills only contentStream and retrievalName. contentType, docMimeType and
	    * mainFile keep these defaults there.
	    */
	   InputStream contentStream = null;
	   String retrievalName = null;
	   String contentType = null;
	   String docMimeType = null;
	   boolean mainFile = false;
	}

	/**
	 * Structure that contains RDBMS connection parameters.
	 */
	public static class RenditionEngineConnectionRec
	{
	   /**
	    * makeVistaConfigRec accepts only VISTA_MSSQL_AS_INT and VISTA_ORACLE_AS_INT and throws for
	    * any other value.
	    */
	   int databaseType;
	   String databaseServerName;
	   String databaseServerPort;
	   String databaseName;
	   String databaseUserName;
	   String databasePassword;
	}

	/**
	 * Structure that contains Vista repository configuration attributes.
	 */
	public static class VistaConfigRec
	{
	   String vistaDatabaseType = null;
	   String vistaDriver = null;
	   String vistaConnection = null;
	}

	/**
	 * Populate a VistaConfigRec with pertinent data from an RenditionEngineConnectionRec.
	 */
	public static VistaConfigRec makeVistaConfigRec(RenditionEngineConnectionRec rec)
	{
		logger.traceEnter();
		VistaConfigRec vcr = new VistaConfigRec();

		// The JDBC connection URL is built here from the connection record.
		// A database name starting with '(' (Oracle RAC descriptor) or '/'
		// (Oracle service) is only valid for Oracle.
		rec.databaseName = rec.databaseName.trim();
		// The trimmed name is written back into rec, so the caller's record changes. This check
		// runs before the switch, so a '(' or '/' name fails with
		// VISTA_INVALID_DATABASE_NAME_FORMAT instead of reaching the SQL Server URL.
		if(rec.databaseName.startsWith("(") || rec.databaseName.startsWith("/"))
		{
			// make sure this is Oracle before proceeding!
			if(rec.databaseType == VISTA_ORACLE_AS_INT)
			{
				// valid, carry on (we'll have to build the connection URL too)
			}
			else
			{
				logger.error("ERROR: Invalid Database Name: " + rec.databaseName);
				throw new RuntimeException(VISTA_INVALID_DATABASE_NAME_FORMAT);
			}
		}
		switch(rec.databaseType)
		{
			case VISTA_MSSQL_AS_INT:
			{
				// The type codes written here differ from the VISTA_*_AS_INT values: SQL Server is
				// "2" and Oracle is "3".
				vcr.vistaDatabaseType = "2";
				vcr.vistaDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				vcr.vistaConnection = "jdbc:sqlserver://"
									+ rec.databaseServerName
									+ ":" + rec.databaseServerPort
									+ ";databaseName=" + rec.databaseName
									+ ";user=" + rec.databaseUserName
									+ ";password=" + rec.databasePassword;
				break;
			}
			case VISTA_ORACLE_AS_INT:
			{
				vcr.vistaDatabaseType = "3";
				vcr.vistaDriver = "oracle.jdbc.OracleDriver";
			
				// read ConfigValue: Publishing.OracleJDBCServiceFormat to know which one to utilize
		       boolean useServiceFormat = ConfigValueLookup.getValueAsBoolean("Publishing.OracleJDBCServiceFormat",false);
		       logger.traceDetail("  Publishing.OracleJDBCServiceFormat=" + useServiceFormat);
			
				// build the URL string using the following formats
				// RAC: jdbc:oracle:thin:USER/PASSWORD@(DESCRIPTOR)
				// SERVICE: jdbc:oracle:thin:USER/PASSWORD@//HOST:PORT/SERVICE
				// NON_SERVICE: jdbc:oracle:thin:USER/PASSWORD@HOST:PORT:SID
				if(rec.databaseName.startsWith("/"))
				{
					// Use the Oracle service format
					// connection URL is in the format of : jdbc:oracle:thin:USER/PASSWORD@//HOST:PORT/SERVICE
					if (logger.isDetailTraceEnabled())
					{
					     logger.traceDetail("  DatabaseName = " + rec.databaseName);
					     logger.traceDetail("  using format: jdbc:oracle:thin:USER/PASSWORD@//HOST:PORT/SERVICE");
					}
					// No '/' is added before the name because it already starts with one. Example:
					// host db1, port 1521 and name /orcl give
					// jdbc:oracle:thin:U/P@//db1:1521/orcl.
					vcr.vistaConnection = "jdbc:oracle:thin:" + rec.databaseUserName
                             + "/" + rec.databasePassword
                             + "@" + "//" + rec.databaseServerName
                             + ":" 
                             + rec.databaseServerPort
                             + rec.databaseName;
				}
				else if(rec.databaseName.startsWith("("))
				{
					// Use RAC format
					if (logger.isDetailTraceEnabled())
					{
					     logger.traceDetail("  DatabaseName = " + rec.databaseName);
					     logger.traceDetail("  using format: jdbc:oracle:thin:USER/PASSWORD@(DESCRIPTOR)");
					}
					// The descriptor is used exactly as given, so server name and port do not
					// appear in this URL.
					vcr.vistaConnection = "jdbc:oracle:thin:" + rec.databaseUserName
                             + "/" + rec.databasePassword
                             + "@" + rec.databaseName;
				} 
				else if(useServiceFormat)
				{
					// Use the Oracle service format
					// connection URL is in the format of : jdbc:oracle:thin:USER/PASSWORD@//HOST:PORT/SERVICE
					if (logger.isDetailTraceEnabled())
					{
					     logger.traceDetail("  DatabaseName = " + rec.databaseName);
					     logger.traceDetail("  using format: jdbc:oracle:thin:USER/PASSWORD@//HOST:PORT/SERVICE");
					}
					// Same URL shape as the '/' case, with the separator added here. Example: name
					// orcl gives jdbc:oracle:thin:U/P@//db1:1521/orcl.
					vcr.vistaConnection = "jdbc:oracle:thin:" + rec.databaseUserName
                             + "/" + rec.databasePassword
                             + "@" + "//" + rec.databaseServerName
                             + ":" 
                             + rec.databaseServerPort
                             + "/" + rec.databaseName;
				}
				else
				{
	            	 // Use the Oracle non-service format
	            	 // jdbc:oracle:thin:USER/PASSWORD@HOST:PORT:SID
					if (logger.isDetailTraceEnabled())
					     logger.traceDetail("  using format: jdbc:oracle:thin:USER/PASSWORD@HOST:PORT:SID");
					// Example: host db1, port 1521 and name orcl give
					// jdbc:oracle:thin:U/P@db1:1521:orcl.
					vcr.vistaConnection = "jdbc:oracle:thin:" + rec.databaseUserName
                             + "/" + rec.databasePassword
                             + "@" + rec.databaseServerName
                             + ":" 
                             + rec.databaseServerPort
                             + ":" 
                             + rec.databaseName ;
				}
				break;
			}
			case VISTA_DB2_AS_INT:
			{
				// DB2 is not supported
				logger.error("ERROR: Invalid DatabaseType DB2.");
				throw new RuntimeException(VISTA_INVALID_DATABASE_TYPE);
			}
			default:
			{
				logger.error("ERROR: Invalid DatabaseType: " + rec.databaseType);
				throw new RuntimeException(VISTA_INVALID_DATABASE_TYPE);
			}
		}
	   if (logger.isDetailTraceEnabled())
	   {
	     logger.traceDetail("  vcr.vistaDriver=" + vcr.vistaDriver);
	   }
	   logger.traceExit();
	   return vcr;
	}

	/**
	 * Create a Vista repository configuration XML string based on the content of a VistaConfigRec.
	 * 
	 * @param vcr - VistaConfigRec containing Vista repository configuration attributes.
	 * @return - String containing XML that identifies Vista repository configuration.
	 */
	public static String makeVistaConfigString (VistaConfigRec vcr)
	{
	   logger.traceEnter();
	   String vistaConfig = null;
	   // crlf is empty, so the whole document is produced on a single line.
	   String crlf = "";

	   vistaConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + crlf + 
	                 "<ClassRepositoryDatabase type=\"" + vcr.vistaDatabaseType + "\">" + crlf +
	                 "<DriverClass>" + vcr.vistaDriver + "</DriverClass>" + crlf +
	                 "<ConnectionString>" + VistaRequestBuilder.fixStringForXML(vcr.vistaConnection) + "</ConnectionString>" + crlf +
	                 "<TableName>tblClassRepository</TableName>" + crlf +
	                 "</ClassRepositoryDatabase>";
	   logger.traceExit();
	   return vistaConfig;
	}

	/** 
	 * Accept InputSTream parameters to be encoded in Base64.
	 * 
	 * @param source - InputStream containing source data that is to be encoded in Base64
	 * @return 		 - String containing encoded attributes.
	 * @throws 		 - IOException
	 */
	public static String encodeSource(InputStream source) throws java.io.IOException
	{
	   logger.traceEnter();
	   // convert source attributes to byte array and convert to base 64 string
	   String s = B64.encodeToString(readAll(source));
	   logger.traceExit();
	   return s;
	}


	/** 
	 * Extract embedded document from results XML.
	 * 
	 * @param resultXML - XML formatted results returned after a Vista conversion
	 * @return - String that will contain Vista conversion results
	 * @throws - IOException
	 */
	public static String parseResults(String resultXML) throws IOException
	{
	   logger.traceEnter();
	   String nodeValue = null;
	   // A SAXException from either parser step reaches the outer handler. Every failure surfaces
	   // as a RuntimeException with message VISTA_RESULTS_PARSE_ERROR and the cause attached.
	   try
	   {
	     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	     DocumentBuilder parser = null;
	     try
	     {
	       // Resolve no external entities or DTDs
	       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	       factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	       factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	       parser = factory.newDocumentBuilder();
	     }
	     catch (ParserConfigurationException e)
	     {
	      logger.error("ERROR: ParserConfigurationException=" + e.getMessage());
	      throw new RuntimeException (VISTA_RESULTS_PARSE_ERROR, e);
	     }
	     StringReader sr = new StringReader(resultXML);
	     InputSource inputXML = new InputSource(sr);
	     Document doc = null;
	     try
	     {
	       doc = parser.parse(inputXML);
	     }
	     catch (IOException e)
	     {
	       logger.error("ERROR: IOException=" + e.getMessage());
	       throw new RuntimeException (VISTA_RESULTS_PARSE_ERROR, e);
	     }
	     catch (IllegalArgumentException e)
	     {
	       logger.error("ERROR: IllegalArgumentException=" + e.getMessage());
	       throw new RuntimeException (VISTA_RESULTS_PARSE_ERROR, e);
	     }
	
	     Node node = doc.getDocumentElement();
	     node = findNode(node,"distribute");
	     node = findNode(node,"request");
	     node = findNode(node,"document");
	     node = node.getFirstChild();
	     nodeValue = node.getNodeValue();
	   }
	   catch (SAXException e)
	   {
	     logger.error("ERROR: SAXException=" + e.getMessage());
	     throw new RuntimeException (VISTA_RESULTS_PARSE_ERROR, e);
	   }
	   logger.traceExit();
	   return nodeValue;
	}

	/** 
	 * Find child node of current node.
	 * 
	 * @param pNode - source node
	 * @param nodeName - node to return
	 * @return Node 
	 * @throws RuntimeException
	 */
	private static Node findNode(Node pNode, String nodeName)
	{
	   logger.traceEnter();
	   Node child;
	   // Only direct children are searched, and the first name match, ignoring case, wins. Running
	   // off the end leaves child null, which becomes an exception instead of a null return.
	   for (child=pNode.getFirstChild(); child!=null; child=child.getNextSibling())
	   {
	     if (child.getNodeName().equalsIgnoreCase(nodeName))
	     {
	     	break;
	     }
	   }
	   if (child == null)
	   {
	     logger.error("ERROR: Failed to find node " + nodeName + " in results, so can not obtain embedded converted file");
	     throw new RuntimeException (VISTA_RESULTS_PARSE_ERROR);
	   }
	   logger.traceDetail("  Found nodeName=" + nodeName);
	   logger.traceExit();
	   return child;
	}

	/**
	 * Extract data stored as a byte array into an ArrayList of DocumentContent.
	 * 
	 * @param zipResults - byte array
	 * @return ArrayList 
	 * @throws IOException 
	 */
	public static ArrayList unzipResults(byte[] zipResults) throws IOException
	{
	   logger.traceEnter();
	   ZipInputStream zipis = new ZipInputStream(new ByteArrayInputStream(zipResults));
	   ArrayList results = unzipResults(zipis);
	   logger.traceExit();
	   return results;
	}

	/** 
	 * Extract data stored in a ZipInputSTream into an ArrayList of DocumentContent.
	 * 
	 * @param zipis
	 * @return ArrayList
	 * @throws IOException 
	 */
	public static ArrayList unzipResults(ZipInputStream zipis) throws IOException
	{
	   logger.traceEnter();
	   ArrayList results = new ArrayList();
	   ZipEntry theEntry=null;
	   // Directory entries are skipped, so the list holds one DocumentContent per file entry in
	   // archive order. An archive with no file entries gives an empty list.
	   while ((theEntry=zipis.getNextEntry()) != null) {
		   String entryName = theEntry.getName();
	       logger.traceDetail("  entryName=" + entryName);
	       if (theEntry.isDirectory()) {
	           logger.traceDetail("  isDirectory, skip");
	           continue;
	       }
       	   DocumentContent dc = new DocumentContent();
	       dc.retrievalName = entryName;
	       logger.traceDetail("  dc.retrievalName=" + dc.retrievalName);
	       // Reading zipis until -1 consumes only the current entry, because ZipInputStream
	       // reports end of stream at each entry boundary. The bytes must be copied before
	       // getNextEntry moves on, which is why each entry is buffered in memory.
	       InputStream is = zipis;
	       byte[] ba = readAll(is);
	       dc.contentStream = new ByteArrayInputStream(ba);
	       results.add(dc);
	   }
	   logger.traceExit();
	   return results;
	}

	/**
	 * Read InputStream and store results in a byte[].
	 * 
	 * @param is - InputStream
	 * @return byte[]
	 * @throws IOException
	 */
	private static byte[] readAll(InputStream is) throws IOException
	{
	   logger.traceEnter();
	   long startTime = System.currentTimeMillis();
	   byte[] ba = null;
	   // A null stream is logged and yields null instead of an exception.
	   if(is == null) {
	     logger.error("ERROR: InputStream is empty");
	   }
	   else {
	     ByteArrayOutputStream baos = new ByteArrayOutputStream();
	     byte[] buf = new byte[BUFFERSIZE];
	     int count;
	     // Example: a 2500-byte stream is read as 1024, 1024 and 452 bytes. The stream is not
	     // closed here.
	     while( (count = is.read(buf)) != -1) {
	       baos.write( buf, 0, count);
	     }
	     ba = baos.toByteArray();
	   }
	   long stopTime = System.currentTimeMillis();
	   long totalTime = stopTime - startTime;
	   logger.traceDetail("  VistaUtil.readAll totalTime=" + totalTime);
	   logger.traceExit();
	   return ba;
	}

	/**
	 * Store InputStream contents in a file.
	 * 
	 * @param content 
	 * @param filepath - name of the file to create
	 */
	public static void writeFile(InputStream content, String filepath) 
	{
	   logger.traceEnter();
	   logger.traceDetail("  filepath=" + filepath);
	   FileOutputStream fos = null;
	   try
	   {
	     // The file is created or overwritten. The output stream is closed in finally on every
	     // path. The input stream is left open for the caller.
	     fos = new FileOutputStream (filepath);
	     byte[] buf = new byte[BUFFERSIZE];
	     int count;
	     while( (count = content.read(buf)) != -1)
	     {
	       fos.write( buf, 0, count);
	     }   
	   }
	   catch (Exception e)
	   { 
	     logger.error("ERROR: Exception=" + e.getMessage());
	     throw new RuntimeException(e.getMessage(), e);
	   }
	   finally
	   {
	     if( fos != null) 
	     {
	       try
	       {
	         fos.close();
	       }
	       catch (java.io.IOException ioe)
	       {
	         logger.error("ERROR: file close Exception=" + ioe.getMessage());
	       }
	     }
	   }
	   logger.traceExit();
	}
}
