package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.FilenameHash;
import com.fentanix.engine.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Generates IWork thumbnail. It supports the
 * "application/x-iwork-pages-sffpages" "application/x-iwork-keynote-sffkey"
 * "application/x-iwork-numbers-sffnumbers" mime types.
 * 
 * <b>General log structure:</b><br>
 * logger category: {@link SubSystem#ThumbnailGeneration ThumbnailGeneration}<br>
 * logger class: {@link IWorkThumbnailProcessor IWorkThumbnailProcessor}<br>
 */
public class IWorkThumbnailProcessor 
{
	static final String IWORK_PAGES_MIME = "application/x-iwork-pages-sffpages";
	static final String IWORK_KEYNOTE_MIME = "application/x-iwork-keynote-sffkey";
	static final String IWORK_NUMBERS_MIME = "application/x-iwork-numbers-sffnumbers";
	
	private static final String IWORK_QUICKLOOK_THUMBNAIL_FILE = "QuickLook/Thumbnail.jpg";
	
	private static final String IWORK_KEYNOTE_XML_FILE = "index.apxl";
	private static final String  IWORK_KEYNOTE_GZIP_XML_FILE = "index.apxl.gz";
	private static final String  IWORK_KEY_XML_SLIDE = "slide";
	private static final String  IWORK_KEY_XML_SLIDE_LIST = "slide-list";
	private static final String  IWORK_KEY_XML_THUMBNAILS = "thumbnails";
	private static final String  IWORK_KEY_XML_BINARY = "binary";
	private static final String  IWORK_KEY_XML_DATA = "data";
	private static final String  IWORK_KEY_XML_PATH = "path";
	
    private static final Logger logger = Logger.getLogger(IWorkThumbnailProcessor.class,
        SubSystem.ThumbnailGeneration);
    
    /**
     * Read once when the class is initialized, so a later change to the setting has no effect on
     * this class until it is loaded again.
     */
    private static boolean processNativeThumbnail = ConfigValueLookup.getValueAsBoolean("Thumbnail.OI.ProcessIWorkNativeThumb", false);
    
    private XMLInputFactory factory;
    
    private String inputFile;
    private String mimeType;
    private String workingDir;
    
    /**
     * Constructor for IWorkThumbnailProcessor.
     * @param inputFile the input file name to process
     * @param mimeType the mime type of the input file
     * @param workingDir the directory to put the file when processing
     */
    public IWorkThumbnailProcessor(String inputFile, String mimeType, String workingDir)
    {        
        factory = XMLInputFactory.newInstance();
        // The index file comes from an uploaded document; never resolve external entities.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        
        this.inputFile = inputFile;
        this.mimeType = mimeType;
        this.workingDir = workingDir;
    }

    /**
     * Locate the thumbnail in the input file and extract it into the working directory.
     * @throws EngineRuntimeException if unable to locate a thumbnail or the input file is not in a zip format.
     * @return the full filename of the thumbnail.
     */
    protected String processIWorkFiles()
    {
        ZipFile zip = null;
        try
        {
            try
            {
                // Only ZipException is mapped to the wrong-format code. Other I/O failures when
                // opening the file, such as a missing file, reach the outer catch.
                zip = new ZipFile(new File(inputFile));
            }
            catch (ZipException e)
            {                
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("The input iWork file [" + inputFile + "], mimetype [" + mimeType +
                            "] is not in a zip format: " + e.getMessage());
                }
                
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_THUMBNAIL_WRONG_IWORK_FORMAT_FAILURE, 
                    new Object[]{inputFile, mimeType});
            }
            
            // See if there is a quick look thumbnail available
            ZipEntry ze = zip.getEntry(IWORK_QUICKLOOK_THUMBNAIL_FILE);
            String interimPath;
            if(ze != null)
            {
                interimPath = extractIWorkThumbnail(zip.getInputStream(ze), "jpg");
                
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Processing input iWork file [" + inputFile + "], mimetype [" + mimeType +
                            "] using QuickLook thumbnail " + ze.getName());
                }
            }
            else
            {
                Enumeration enumeration = zip.entries();
                ZipEntry quickLookZipEntry = null;
                while(enumeration.hasMoreElements())
                {
                    ZipEntry zipEntry = (ZipEntry)enumeration.nextElement();
                    String name = zipEntry.getName();
                    
                    // Make sure the name matches the desired JPG QuickLook ZipEntry.  
                    // Make sure the name matches exactly one level deep without regard to the top-level folder name.
                    if (name.endsWith(IWORK_QUICKLOOK_THUMBNAIL_FILE))
                    {
                        int folderSeperatorIndex = name.indexOf('/');
                        
                        // Matches only one folder below the top. For example,
                        // "Deck/QuickLook/Thumbnail.jpg" has its slash at index 4, leaving
                        // "QuickLook/Thumbnail.jpg", which matches. "A/B/QuickLook/Thumbnail.jpg"
                        // leaves "B/QuickLook/Thumbnail.jpg" and is skipped. The top-level entry
                        // never matches here because its remainder is "Thumbnail.jpg"; it was
                        // already tried by getEntry above.
                        if (name.substring(folderSeperatorIndex + 1).equals(IWORK_QUICKLOOK_THUMBNAIL_FILE))
                        {
                            quickLookZipEntry = zipEntry;
                            // The first matching entry in archive order is used, and later ones
                            // are ignored.
                            break;
                        }
                    }
                }
                
                if (quickLookZipEntry != null)
                {
                    interimPath = extractIWorkThumbnail(zip.getInputStream(quickLookZipEntry), "jpg");
                    
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("Processing input iWork file [" + inputFile + "], mimetype [" + mimeType +
                                "] using QuickLook thumbnail " + quickLookZipEntry.getName());
                    }
                }
                else
                {
                    // Only keynote files fall back to the thumbnail named in index.apxl, and only
                    // when Thumbnail.OI.ProcessIWorkNativeThumb is true. Pages and numbers files
                    // without a QuickLook entry always fail here.
                    if ((processNativeThumbnail == true) && IWORK_KEYNOTE_MIME.equals(mimeType))
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("The input iWork file [" + inputFile + "], mimetype [" + mimeType +
                            "] does not include a QuickLook thumbnail.");
                        }
                        
                        interimPath = processNativeThumbForKeyFile(zip);
                    }
                    else
                    {
                        logger.error("The input iWork file [" + inputFile + "], mimetype [" + mimeType + 
                            "] does not include a QuickLook thumbnail");
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_IWORK_NO_QUICKLOOK_PREVIEW,
                            new Object[]{inputFile, mimeType});
                    }
                }
            }
            
            return interimPath;
        }
        catch (Exception e)
        {
            logger.error("Failed to generate thumbnail for iWork file [" + inputFile + "], mimetype [" + mimeType + "]", e);
            // Engine exceptions raised above keep their specific codes. Anything else, such as an
            // IOException opening the file or an XMLStreamException from the index, is wrapped as
            // a generic generation failure. Every failure is logged here as an error, including
            // ones already logged before being thrown.
            if (e instanceof EngineRuntimeException)
            {
                // ok, just rethrow this exception.
                throw (EngineRuntimeException)e;
            }
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_THUMBNAIL_IWORK_THUMB_GENERATION_FAILURE, 
                new Object[]{inputFile, mimeType});
        }
        finally
        {
            // The archive is closed only after the thumbnail has been fully copied out, because
            // entry streams read from the open ZipFile.
            if (zip != null)
            {
                try
                {
                    zip.close();
                }
                catch (Exception e)
                {
                    logger.warn("Failed to close Zip stream for iWork file [" + inputFile + "], mimetype [" + mimeType + "]", e);
                }
            }
        }    
    }
    
    /**
     * Private helper routine to write the stream to a new file in the working directory.
     * @param zis InputStream to write to the new file.
     * @param extension The file extension to use.
     * @return a String which is full path and filename of the new temporary image.
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    private String extractIWorkThumbnail(InputStream zis, String extension)
        throws FileNotFoundException, IOException
    {
        Id id = Id.createId();
        File rootFolder = new File(workingDir);
        String relativePath = FilenameHash.getRelativePath(id, 2, 23, 21);
        String outputPath = rootFolder.getAbsolutePath() + File.separator + relativePath;
        // The name is built from a newly created Id, so each call writes its own file rather than
        // reusing one.
        String outputFile = outputPath + "FN" + id + id + "." + extension;
        
        // The folder is created before the output stream is opened, so on failure no file is
        // written.
        if (!ThumbnailGenerationOI.createFolder(outputPath))
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_FAILED_CREATE_OUTPUT_FOLDER,
                new Object[]{relativePath, workingDir, inputFile});
        }
        
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try
        {                
            bis = new BufferedInputStream(zis);
            // size starts as the buffer length, for both the read buffer and the output buffer,
            // and is then reused to hold each read count.
            int size = 2048;
            byte[] buffer = new byte[size];
            
            bos = new BufferedOutputStream(new FileOutputStream(outputFile), size);
            while ((size = bis.read(buffer, 0, buffer.length)) != -1)
            {
                bos.write(buffer, 0, size);
            }
            // Flushing inside the try lets a write failure propagate as an IOException. Failures
            // from close below are only logged.
            bos.flush(); 
        }
        finally
        {
            // The output is closed before the input, and close failures are logged rather than
            // thrown, so the returned path is unaffected.
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (Exception e)
                {
                    logger.warn("Failed to close output stream for iWork thumbnail QuickLook thumbnail extraction.", e);
                }
            }
            
            if (bis != null)
            {
                try
                {
                    bis.close();
                }
                catch (Exception e)
                {
                    logger.warn("Failed to close input stream for iWork thumbnail QuickLook thumbnail extraction.", e);
                }
            }
        }
        return outputFile;
    }

    /**
     * Private helper routine to extract the thumbnail from an iWork keyfile.
     * @param zip The ZipFile of the iWork keyfile.
     * @return a String which is full path and filename of the new temporary image.
     * @throws IOException 
     * @throws XMLStreamException 
     */
    private String processNativeThumbForKeyFile(ZipFile zip)
            throws IOException, XMLStreamException
    {
        ZipEntry indexXMlEntry = null;
        ZipEntry indexXMlGzEntry = null;
        // the root folder that the index file comes packaged under.
        String rootFolder = "";

        // Go through the ZipEntries to figure out which one is the index.apxl.
        // Find the root folder, which is the first part of the path.
        // Make sure there aren't any nested folders deeper in the structure that match as well, by
        // restricting the filename match to only the desired index file one folder level down.
        Enumeration enumeration = zip.entries();
        while(enumeration.hasMoreElements())
        {
            ZipEntry zipEntry = (ZipEntry)enumeration.nextElement();
            String name = zipEntry.getName();
            
            if (name.endsWith(IWORK_KEYNOTE_XML_FILE) || name.endsWith(IWORK_KEYNOTE_GZIP_XML_FILE))
            {
                // "index.apxl.gz" does not end with "index.apxl", so the two suffix tests never
                // both hold.
                boolean isGZipFile = name.endsWith(IWORK_KEYNOTE_GZIP_XML_FILE);
                String fileName = isGZipFile ? IWORK_KEYNOTE_GZIP_XML_FILE : IWORK_KEYNOTE_XML_FILE;
                int folderSeperatorIndex = name.indexOf('/');
                
                // Accepts the index at the top level, where rootFolder stays "", or exactly one
                // folder down. For example, "Deck.key/index.apxl.gz" sets rootFolder to
                // "Deck.key/" with its trailing slash. Deeper names such as "a/b/index.apxl" are
                // skipped.
                if (name.equals(fileName) || (folderSeperatorIndex >= 0 &&
                    name.substring(folderSeperatorIndex + 1).equals(fileName)))
                {
                    if (folderSeperatorIndex >= 0)
                    {
                        rootFolder = name.substring(0, folderSeperatorIndex + 1);
                    }
                    
                    if (isGZipFile)
                    {
                        indexXMlGzEntry = zipEntry;
                    }
                    else
                    {
                        indexXMlEntry = zipEntry;
                    }
                    // Only one of the two entries is ever set: whichever qualifying name comes
                    // first in archive order.
                    break;
                }                    
            }
        }
        
        if (indexXMlEntry == null && indexXMlGzEntry == null)
        {
            logger.warn("Failed to locate " + IWORK_KEYNOTE_XML_FILE + " or " + IWORK_KEYNOTE_GZIP_XML_FILE +
                " in iWork keynote file " + inputFile + ", no thumbnail will be extracted.");
            throw new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_WRONG_IWORK_FORMAT_FAILURE,
                new Object[]{inputFile, mimeType});
        }
        else
        {
            BufferedInputStream bis = null;
            GZIPInputStream gzStream = null;
            
            try
            {
                if (indexXMlEntry != null)
                {
                    bis = new BufferedInputStream(zip.getInputStream(indexXMlEntry));
                }
                else
                {
                    gzStream = new GZIPInputStream(zip.getInputStream(indexXMlGzEntry));
                    bis = new BufferedInputStream(gzStream);
                }
                
                // Parse the index.apxl file to locate the Thumbnail path
                String nativeThumbPath = parseIndexXML(bis);
                
                // A missing path and a path with no matching entry both end with the same
                // no-native-thumbnail code.
                if (nativeThumbPath == null)
                {
                    // The logging is done inside of the parseIndexXML.
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_IWORK_NO_NATIVE_THUMBNAIL,
                        new Object[]{inputFile, mimeType});
                }
                
                // The extension is the text after the last dot, so "t/a.tiff" gives "tiff". With
                // no dot, ext stays null, and string concatenation in extractIWorkThumbnail then
                // writes "null" as the extension.
                String ext = null;
                
                if (nativeThumbPath.indexOf('.') >= 0)
                {
                    ext = nativeThumbPath.substring(nativeThumbPath.lastIndexOf('.') + 1);
                }
                
                // The path from the index is relative to the index's folder, so rootFolder is
                // prefixed, e.g. "Deck.key/" + "t/a.tiff".
                ZipEntry thumbZE = zip.getEntry(rootFolder + nativeThumbPath);
                if (thumbZE == null)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("The input iWork file [" + inputFile + "], mimetype [" + mimeType +
                        "] does not include an embedded native thumbnail.");
                    }
               
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_THUMBNAIL_IWORK_NO_NATIVE_THUMBNAIL,
                        new Object[]{inputFile, mimeType});
                }
                
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Processing thumbnail for iWork file [" + inputFile + "], mimetype [" + mimeType +
                            "] using embedded thumbnail entry " + thumbZE.getName());
                }
                
                // Extract thumbnail
                return extractIWorkThumbnail(zip.getInputStream(thumbZE), ext);
            }
            finally
            {
                // Both wrappers are closed. A close failure is only logged and does not replace
                // the returned path or an exception already thrown.
                if (gzStream != null)
                {
                    try
                    {
                        gzStream.close();
                    }
                    catch (Exception e)
                    {
                        logger.warn("Failed to close GZipInputStream for iWork keynote file native thumbnail extraction.", e);
                    }
                }
                
                if (bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (Exception e)
                    {
                        logger.warn("Failed to close input stream for iWork keynote native thumbnail extraction.", e);
                    }
                }
            }
        }
    }

    /**
     * Parse index.apxl XML file for a keynote file, and trying to locate the path to the
     * first thumbnail image.
     * 
     * @param is the <code>InputStream</code> of the index.apxl content.
     * @return The {@link String} name of the resource path to the embedded thumbnail.  Null 
     *         if it was not found.
     * @throws XMLStreamException 
     */
    private String parseIndexXML(InputStream is)
            throws XMLStreamException
    {
        // Closing this reader does not close the underlying stream; processNativeThumbForKeyFile
        // closes it in its finally block.
        XMLStreamReader r = factory.createXMLStreamReader(is);
        String thumbPath = null;
        
        try
        {

            while (true)
            {
                int event = r.next();
                
                // Stopping here matters, since next() must not be called after END_DOCUMENT.
                if (event == XMLStreamConstants.END_DOCUMENT)
                {
                    // We reached the end of the document without finding the desired elements.
                    break;
                }
                else if (event == XMLStreamConstants.START_ELEMENT)
                {
                    // See if this is the IWORK_KEY_XML_SLIDE_LIST element.
                    if (r.getLocalName().equals(IWORK_KEY_XML_SLIDE_LIST))
                    {
                        // Found the IWORK_KEY_XML_SLIDE_LIST tag.  Drill into this structure
                        // to get to the Thumbnail path
                        thumbPath = findThumbnailName(r);
                        // Only the first slide-list is searched, and the rest of the document is
                        // left unread.
                        break;
                    }
                }
                else if (event == XMLStreamConstants.END_ELEMENT)
                {
                    if (r.getLocalName().equals(IWORK_KEY_XML_SLIDE_LIST))
                    {
                        // We reached the end not finding the IWORK_KEY_XML_SLIDE_LIST path.
                        break;
                    }
                }
            }
        }
        finally
        {
            try
            {
                if (r != null)
                {
                    r.close();
                }
            }
            catch (Exception e)
            {
                logger.warn("Failed to close XMLStreamReader iWork native thumbnail XML processing.", e);
            }
        }
        
        if (logger.isDetailTraceEnabled())
        {
            // A blank path is traced as not found but is still returned as is. The caller treats
            // only null as missing.
            if (thumbPath == null || thumbPath.trim().length() == 0)
            {
                logger.traceDetail("Cannot locate embedded thumbnail in iWork keynote file " + inputFile + 
                    ", no thumbnail will be extracted.");
            }
            else
            {
                logger.traceDetail("Identified embedded thumbnail path in iWork keynote file " + inputFile +
                        " as " + thumbPath);
            }
        }

        return thumbPath;
    }

    /**
     * Iterate through the XMLStreamReader to find the thumbPath from the slide's thumbnail.
     * @param r XMLStreamReader to read from
     * @return the thumbPath if found, or null if not found.
     * @throws XMLStreamException 
     */
    private String findThumbnailName(XMLStreamReader r)
            throws XMLStreamException
    {
        String thumbPath = null;
        int event;
        
        // Search for the SLIDE tag after the SLIDE_LIST; stop at a SLIDE or SLIDE_LIST end tag read at this level
        while (true)
        {
            // Reads from just inside slide-list. A slide with no thumbnails element consumes its
            // own end tag in the inner loop, and the next slide is tried. Once a slide has a
            // thumbnails element, the search ends at that slide's end tag whether or not a path
            // was found, so later slides are never examined.
            event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT)
            {
                if (r.getLocalName().equals(IWORK_KEY_XML_SLIDE))
                {
                    boolean done = false;
                    
                    // Search for the THUMBNAILS tag after the SLIDE
                    while (done == false)
                    {
                        event = r.next();
                        if (event == XMLStreamConstants.START_ELEMENT)
                        {
                            if (r.getLocalName().equals(IWORK_KEY_XML_THUMBNAILS))
                            {
                                // Search for the BINARY tag after the THUMBNAILS
                                while (done == false)
                                {
                                    event = r.next();
                                    if (event == XMLStreamConstants.START_ELEMENT)
                                    {
                                        if (r.getLocalName().equals(IWORK_KEY_XML_BINARY))
                                        {
                                            // Search for the DATA tag after the BINARY
                                            while (done == false)
                                            {
                                                event = r.next();
                                                if (event == XMLStreamConstants.START_ELEMENT)
                                                {
                                                    if (r.getLocalName().equals(IWORK_KEY_XML_DATA))
                                                    {
                                                        // Check all of the attributes of the DATA element to find the PATH
                                                        int num = r.getAttributeCount();
                                                        // A data element without a path attribute does not
                                                        // end the search. Later data elements in the same
                                                        // binary are still checked.
                                                        for(int i = 0; i < num; i++)
                                                        {
                                                            String localName = r.getAttributeLocalName(i);
                                                            if (localName.equals(IWORK_KEY_XML_PATH))
                                                            {
                                                                // Found the desired path, save it, and stop the loop.
                                                                thumbPath = r.getAttributeValue(i);
                                                                // Setting done also ends the binary, thumbnails and
                                                                // slide loops, so the first path found is the one
                                                                // returned.
                                                                done = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                else if (event == XMLStreamConstants.END_ELEMENT)
                                                {
                                                    if (r.getLocalName().equals(IWORK_KEY_XML_BINARY))
                                                    {
                                                        // We reached the end not finding the IWORK_KEY_XML_DATA path.
                                                        done = true;
                                                        break;
                                                    }
                                                }
                                            }

                                        }
                                    }
                                    else if (event == XMLStreamConstants.END_ELEMENT)
                                    {
                                        if (r.getLocalName().equals(IWORK_KEY_XML_THUMBNAILS))
                                        {
                                            // We reached the end not finding the IWORK_KEY_XML_BINARY path.
                                            done = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else if (event == XMLStreamConstants.END_ELEMENT)
                        {
                            if (r.getLocalName().equals(IWORK_KEY_XML_SLIDE))
                            {
                                // We reached the end not finding the IWORK_KEY_XML_THUMBNAILS path.
                                done = true;
                                break;
                            }
                        }
                    }
                }
            }
            else if (event == XMLStreamConstants.END_ELEMENT)
            {
                // A slide end tag here is reached only after an inner search has set done, and the
                // rest of the current slide is skipped up to it. The slide-list end tag ends the search.
                if (r.getLocalName().equals(IWORK_KEY_XML_SLIDE) || r.getLocalName().equals(IWORK_KEY_XML_SLIDE_LIST))
                {
                    break;
                }
            }
        }
        
        return thumbPath;
    }
}
