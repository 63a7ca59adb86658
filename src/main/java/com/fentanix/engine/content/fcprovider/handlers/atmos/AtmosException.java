package com.fentanix.engine.content.fcprovider.handlers.atmos;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An error reported by the Atmos server: the error code and message of the
 * error document the server returns with a failed HTTP request
 * (&lt;Error&gt;&lt;Code&gt;...&lt;/Code&gt;&lt;Message&gt;...&lt;/Message&gt;&lt;/Error&gt;).
 */
public class AtmosException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /** Internal server error: the request may succeed when sent again. */
    private static final String ATMOS_INTERNAL_ERROR = "1001";

    /** Server busy: the request may succeed when sent again. */
    private static final String ATMOS_SERVER_BUSY_ERROR = "1040";

    private String errorCode;
    private String errorMessage;

    /**
     * Reads the error document from the error stream of the HTTP connection.
     *
     * @param errorStream the error stream of the failed request
     * @throws EngineRuntimeException if the stream holds no readable error document
     */
    public AtmosException(InputStream errorStream)
    {
        if (errorStream == null)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_ATMOS_INVALID_RESPONSE,
                    new Object[] { "no error document" });
        }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = factory.newDocumentBuilder().parse(errorStream);
            Element root = doc.getDocumentElement();
            this.errorCode = getText(root, "Code");
            this.errorMessage = getText(root, "Message");
        }
        catch (Exception e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            try
            {
                errorStream.close();
            }
            catch (Exception e)
            {
                // nothing more to do
            }
        }
    }

    private static String getText(Element root, String tag)
    {
        NodeList nodes = root.getElementsByTagName(tag);
        if (nodes.getLength() == 0)
            return null;
        return nodes.item(0).getTextContent().trim();
    }

    /**
     * @return the Atmos error code, for example "1003" for an object that does not exist
     */
    public String getErrorCode()
    {
        return errorCode;
    }

    /**
     * @return whether the error is a passing condition of the server, so the request may be sent again
     */
    public boolean isRetryable()
    {
        return ATMOS_INTERNAL_ERROR.equals(errorCode) || ATMOS_SERVER_BUSY_ERROR.equals(errorCode);
    }

    public String getMessage()
    {
        return "Atmos error " + errorCode + ": " + errorMessage;
    }
}
