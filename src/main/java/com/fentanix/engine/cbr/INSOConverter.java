package com.fentanix.engine.cbr;

import com.fentanix.apiimpl.constants.Charsets;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class represents the INSO Export Application Interface.
 * 
 */
public class INSOConverter
{
  protected static final Logger logger = Logger.getLogger(INSOConverter.class, SubSystem.CBR);

  /**
   * Read once when the class loads. When false, dumpTextExtractionMessages returns at once and the
   * exporter's stdout and stderr are never logged.
   */
  static boolean enableStellentStreamRead = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.enableStellentStreamRead", true);  
  
  // INSO Export Application Interface Constants
  // Commandline Input Options
  private static final String INPUTPATH_U = "inputpath_u";
  private static final String OUTPUTPATH_U = "outputpath_u";
  private static final String OUTPUTFORMAT = "outputid";

  // Template Commandline Option:
  private static final String FORMAT_HTMLWCA = "fi_htmlwca";
  private static final String FORMAT_HTMLAG = "fi_htmlag";

  // Export Formats
  public static final String EXPORT_FORMAT_HTML = "fi_html";

  // Export Properties
  // These options don't affect the export task, simply how the application
  // itself runs.
  public static final String EXPORT_PROPERTY_DEFAULT = "default";
  public static final String EXPORT_PROPERTY_EXEPATH = "exepath";
  public static final String EXPORT_PROPERTY_FLAVOR = "flavor";
  public static final String EXPORT_PROPERTY_FLAVOR_WCA11 = "wca11";
  public static final String EXPORT_PROPERTY_FLAVOR_AG33CE = "ag33ce";
  public static final String EXPORT_PROPERTY_FLAVOR_AG33PALM = "ag33palm";
  public static final String EXPORT_PROPERTY_TEMPLATE = "template";
  public static final String EXPORT_PROPERTY_TEMPLATE_U = "template_u";
  public static final String EXPORT_PROPERTY_TEMPDIR = "tempdir";
  public static final String EXPORT_PROPERTY_TEMPDIR_U = "tempdir_u";

  // Base64-encoding tables
  private static final byte[] BASE64_MAP = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
      'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
      'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
      'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'

  };

  // Constants for tracking execution of the Export Application
  private static final String COMMAND_NAME = "exporter.exe";

  private static final String COMMAND_NAME_UNIX = "exporter";

  public static final long defaultTimeout = 0;

  // Internal state variables
  private Properties properties = null;

  /**
   * Slots 0-3 are the executable, input path, output path and output format, and convert fills
   * them on every call. parseProperties reallocates the array and puts any extra arguments from
   * index 4 on.
   */
  private String[] execParams = new String[4];

  // Working directory of exporter executable
  private String workDir = null;

  private boolean unix = true;
  
  // Constructor
  public INSOConverter(Properties properties, String workDir)
  {
    String osName = System.getProperty("os.name");

    if (osName.startsWith("Windows"))
    {
      unix = false;
    } 
    else
    {
      unix = true;
    }

    this.workDir = workDir;
    // The unix flag must be set before this call, because parseProperties uses it to decide how
    // the extra arguments are quoted.
    setRuntimeProperties(properties);
  }

  /*
   * This accessor returns the currently defined properties.
   */
  public Properties getRuntimeProperties()
  {
    if (properties == null)
    {
      return null;
    }

    return (Properties) properties.clone();
  }

  /*
   * This mutator sets the properties of the exporter app and parses the
   * properties object
   */
  public void setRuntimeProperties(Properties properties)
  {
    // Simple error handling
    if (properties != null)
    {
      // The copy is stored, so later changes to the caller's object have no effect. The extra
      // arguments are built only here, so a changed set of properties needs another call to this
      // method.
      this.properties = (Properties) properties.clone();
    } 
    else
    {
      this.properties = null;
    }

    parseProperties();
  }

  /**
   * This method executes the exporter command and blocks while it is running
   * with a timeout of 0
   * 
   * @param inputPath
   *          - The full pathname to the input file
   * @param outputPath
   *          - The full pathname for the converted output file
   * @param outputFormat
   *          - The output format of the converted file
   * 
   * @return ExportStatusCode - The status code returned from the exporter
   *         application
   */
  public ExportStatusCode convert(String inputPath, String outputPath,
      String outputFormat)
  {
    // Call the primary convert method with timeout of default value (0)
    return convert(inputPath, outputPath, outputFormat, defaultTimeout);
  }

  /**
   * This method executes the exporter command and blocks while it is running
   * with a timeout value param
   * 
   * @param inputPath
   *          - The full pathname to the input file
   * @param outputPath
   *          - The full pathname for the converted output file
   * @param outputFormat
   *          - The output format of the converted file
   * @param timeout
   *          - time in milliseconds for the exporter to complete its
   *          conversion.
   * 
   * @return ExportStatusCode - The status code returned from the exporter
   *         application
   */
  public ExportStatusCode convert(String inputPath, String outputPath,
      String outputFormat, long timeout)
  {
    return convert(inputPath, outputPath, outputFormat, timeout, true);
  }

  /**
   * This method executes the exporter command and blocks while it is running
   * with a timeout value.
   * 
   * @param inputPath
   *          - The full pathname to the input file
   * @param outputPath
   *          - The full pathname for the converted output file
   * @param outputFormat
   *          - The output format of the converted file
   * @param timeout
   *          - time in milliseconds for the exporter to complete its
   *          conversion.
   * @param restartOnTimeOut
   *          - whether to attempt to restart the exporter on time out.
   * 
   * @return ExportStatusCode - The status code returned from the exporter
   *         application
   */
  public ExportStatusCode convert(String inputPath, String outputPath,
      String outputFormat, long timeout, boolean restartOnTimeOut)
  {
    // "exepath" is left out of the extra arguments by parseProperties and is used only here.
    if (properties != null && properties.getProperty("exepath") != null)
    {
      execParams[0] = properties.getProperty("exepath");

      // On a unix system strip a trailing .exe, on a windows system add it
      // if it is missing.
      if (unix)
      {
        // strip off .exe if necessary
        if (execParams[0].endsWith(".exe"))
        {
          // Removes the four characters of ".exe", e.g. "/opt/bin/exporter.exe" becomes
          // "/opt/bin/exporter".
          execParams[0] = execParams[0].substring(0, execParams[0].length() - 4);
        }
      } 
      else
      {
        // add .exe if necessary
        if (!execParams[0].endsWith(".exe"))
        {
          execParams[0] = execParams[0] + ".exe";
        }
      }
    } 
    else
    {
      // run with the default being in the working directory
      if (unix)
      {
        // workDir is joined to the name without a separator, so it must already end in one.
        execParams[0] = workDir + COMMAND_NAME_UNIX;
      } 
      else
      {
        execParams[0] = workDir + COMMAND_NAME;
      }

    }

    // Append on the command line parameters.
    if (!unix)
    {
      // On Windows the whole name=value argument is quoted. Both paths are base64-encoded, so
      // spaces and non-ASCII characters reach the exporter as plain ASCII.
      execParams[1] = '\"' + INPUTPATH_U + '=' + base64Encode(inputPath) + '\"';
      execParams[2] = '\"' + OUTPUTPATH_U + '=' + base64Encode(outputPath) + '\"';
      execParams[3] = '\"' + OUTPUTFORMAT + '=' + outputFormat + '\"';
    } 
    else
    {
      // On unix only the encoded value is quoted, and the output format is not quoted at all.
      execParams[1] = INPUTPATH_U + '=' + '\"' + base64Encode(inputPath) + '\"';
      execParams[2] = OUTPUTPATH_U + '=' + '\"' + base64Encode(outputPath) + '\"';
      execParams[3] = OUTPUTFORMAT + '=' + outputFormat;
    }

    // If we are running without a timeout, then just do it, otherwise, have
    // an inital check (@ 25ms).
    Runtime.getRuntime();

    Process process = null;
    ExportStatusCode rtnStatusCode = null;

    // A timeout of zero or less, which includes defaultTimeout, blocks until the exporter exits,
    // with no limit.
    if (timeout <= 0)
    {
      try
      {
        // Create the new process builder
        ProcessBuilder pb = new ProcessBuilder(execParams);
        pb.directory(new File(workDir));
        // This is added only to the environment copy handed to the child; this JVM's own
        // environment is unchanged.
        pb.environment().put("MALLOCOPTIONS","multiheap");
        
         //  Exec the process
        process = pb.start();
        // Both output streams are read while the exporter runs, so that it never blocks writing
        // to a full pipe.
        StreamHandler stdout = new StreamHandler(process.getInputStream());
        StreamHandler stderr = new StreamHandler(process.getErrorStream());
        
        // Wait for the process to complete, then get the return code.
        process.waitFor();

        rtnStatusCode = new ExportStatusCode(process.exitValue());      
        
        // What the streams held is logged once the exporter has exited.
        dumpTextExtractionMessages(stdout.text(), stderr.text());
      } 
      catch (InterruptedException ie)
      {
        if (logger.isDetailTraceEnabled())
          logger.traceDetail(Exceptions.printStackTrace(ie));

        // interrupted
        rtnStatusCode = new ExportStatusCode(ExportStatusCode.SCCERR_JAVA_INTERRUPTED);
      } 
      catch (IOException e)
      {
        if (logger.isDetailTraceEnabled())
          logger.traceDetail("IOException Setting the statuscode to SCCERR_JAVA_IO_ERROR");

        e.printStackTrace();
        if (logger.isDetailTraceEnabled())
          logger.traceDetail(Exceptions.printStackTrace(e));

        // I/O error
        rtnStatusCode = new ExportStatusCode(ExportStatusCode.SCCERR_JAVA_IO_ERROR);
      } finally {
        // This runs after success as well as failure: the process streams are closed and the
        // process is destroyed every time.
        finished(process, false);
      }
    } 
    else
    {
      // We check the progress of the worker using the timeout and an array
      // of sleep intervals. Short intervals come first so that quick
      // conversions are detected early; once the end of the array is reached
      // the last interval is used for every further poll.
      // Initialize the loop density time array, increment, and the total elapsed time

      long[] timeinc =
        {
          25, 25, 50, 50, 100, 250, 250, 500, 500, 500, 500, 1000
        };

      // The intervals add up to 3750 ms, and after that each poll waits 1000 ms. For example, with
      // timeout 5000 the polls fall at 3750, 4750 and 5750 ms, and the timeout is only seen at
      // 5750.
      int timeindx = 0;
      long timeElapsed = 0;


      try
      {
        // Create the new process builder
        ProcessBuilder pb = new ProcessBuilder(execParams);
        pb.directory(new File(workDir));
        pb.environment().put("MALLOCOPTIONS","multiheap");
        
        process = pb.start();
        StreamHandler stdout = new StreamHandler(process.getInputStream());
        StreamHandler stderr = new StreamHandler(process.getErrorStream());

        boolean finished = false;

        // Here we check the status and see if we are done or need to
        // terminate.
        while (!finished)
        {
          Thread.sleep(timeinc[timeindx]);

          // Update the time elapsed for tracking runtime status
          timeElapsed += timeinc[timeindx];

          // Check to see if we are done.
          try
          {
            // exitValue throws IllegalThreadStateException while the process is still running, so
            // it serves as a non-blocking check.
            int exitvalue = process.exitValue();

            rtnStatusCode = new ExportStatusCode(exitvalue);

            dumpTextExtractionMessages(stdout.text(), stderr.text());

            finished = true;

          } catch (IllegalThreadStateException itse)
          {
            // If time has expired, then clean up and return a
            // timed out status.
            if (timeElapsed > timeout)
            {
              if (restartOnTimeOut)
              {
                // The retry passes false, so there is at most one restart, and the total wait can
                // reach about twice the timeout. This process is killed, and waited for, before
                // the retry starts, so the two never write the same output file at once.
                process.destroyForcibly().waitFor();
                rtnStatusCode = convert(inputPath, outputPath, outputFormat, timeout, false);
                finished = true;

              } else
              {
                // export timed out
                rtnStatusCode = new ExportStatusCode(ExportStatusCode.SCCERR_JAVA_TIMEDOUT);
                finished = true;
              }
            }
            // The index stops at the last interval, so the final 1000 ms value is reused from then
            // on.
            if ((timeindx + 1) < timeinc.length)
            {
              timeindx++;
            }
          }
        }
     } 
     catch (IOException e)
      {
        logger.info("IOException Setting the statuscode to SCCERR_JAVA_IO_ERROR");

        e.printStackTrace();
        if (logger.isDetailTraceEnabled())
          logger.traceDetail(Exceptions.printStackTrace(e));

        // I/O error
        rtnStatusCode = new ExportStatusCode(ExportStatusCode.SCCERR_JAVA_IO_ERROR);
      } 
      catch (InterruptedException ie)
      {
        // interrupted
        rtnStatusCode = new ExportStatusCode(ExportStatusCode.SCCERR_JAVA_INTERRUPTED);
      } finally {
        // Clears this thread's interrupt status so the sleeps during cleanup are not cut short. An
        // interruption is then reported only through status 2048.
        Thread.interrupted();
        finished(process, false);
      }
    }

    return rtnStatusCode;
  }


  /*
   * This method will parse the current properties object and append any
   * additional command line arguments on to the execution paramters.
   */
  private void parseProperties()
  {
    // check properties
    if (properties == null)
    {
      // Allocate the number of args that the call will be given
      execParams = new String[4];
      return;
    } 
    else
    {
      // Look through the properties object and see how many properties
      // we will be sending to the commandline in addition to the 4 fixed
      // ones: executable name, input path, output path and output format.
      int argCount = 0;

      // Properties enumerate in no fixed order, so the order of the extra arguments is not stable.
      for (Enumeration e = properties.propertyNames(); e.hasMoreElements();)
      {
        String propname = (String) e.nextElement();
        String propvalue = properties.getProperty(propname);

        // This condition must match the one in the second loop exactly. Otherwise array slots stay
        // null or the index runs past the end of the array.
        if (!"default".equals(propvalue) && !"exepath".equals(propname))
          argCount++;

      }

      // Allocate the size for the commandline call to be executed
      execParams = new String[4 + argCount];

      // Loop back through and set the execution params based on the
      // properties supplied
      argCount = 4;

      for (Enumeration e = properties.propertyNames(); e.hasMoreElements();)
      {
        String propname = (String) e.nextElement();
        String propvalue = properties.getProperty(propname);

        if (!"default".equals(propvalue) && !"exepath".equals(propname))
        {
          if ("template".equals(propname))
          {
            // "template" and "tempdir" are renamed to their _u forms and their values are
            // base64-encoded. Every other property is passed as name=value unchanged.
            execParams[argCount] = EXPORT_PROPERTY_TEMPLATE_U + "=" + base64Encode(propvalue);
          } else if ("tempdir".equals(propname))
          {
            execParams[argCount] = EXPORT_PROPERTY_TEMPDIR_U + "=" + base64Encode(propvalue);
          } else
          {
            execParams[argCount] = propname + '=' + propvalue;
          }

          if (!unix)
            execParams[argCount] = '\"' + execParams[argCount] + '\"';

          argCount++;
        }
      }

    }
  }

  /*
   * This method encodes the supplied string using base64
   */
  public static String base64Encode(String src)
  {
    // Each UTF-16 char becomes two bytes, high byte first, and those bytes are then
    // base64-encoded. For example, "A" (0x0041) gives the bytes 00 41 and encodes to "AEE=". An
    // empty string gives "".
    char[] srcBuf = src.toCharArray();

    // Translate chars to short pairs
    short[] items = new short[srcBuf.length * 2];

    for (int i = 0, index = 0; i < srcBuf.length; i++)
    {
      // Both halves lie in 0..255, so the shifts below never sign-extend.
      items[index++] = (short) (srcBuf[i] >> 8);
      items[index++] = (short) (srcBuf[i] & 0xFF);
    }

    // Compute encoded buff size
    int newsize = items.length * 4 / 3;
    if (newsize % 4 != 0)
      newsize = (1 + (newsize / 4)) * 4;

    char[] destBuff = new char[newsize];

    // encode items to destBuff
    int srcIndex = 0;
    int destIndex = 0;

    for (; srcIndex + 2 < items.length; srcIndex += 3)
    {
      int val = items[srcIndex] << 16 | items[srcIndex + 1] << 8 |
          items[srcIndex + 2];

      encode(val, destBuff, destIndex);

      destIndex += 4;
    }

    // items.length is always even, but any remainder of 0, 1 or 2 is handled.
    switch (items.length % 3)
    {
    case 0:
      break; // Do nothing
    case 1:
      // encode writes four chars, and the last two are then overwritten with '='.
      encode(items[srcIndex] << 16, destBuff, destIndex);
      destIndex += 2;
      destBuff[destIndex++] = '=';
      destBuff[destIndex++] = '=';
      break;
    case 2:
      encode(items[srcIndex] << 16 | items[srcIndex + 1] << 8, destBuff,
            destIndex);
      destIndex += 3;
      destBuff[destIndex++] = '=';
      break;
    }

    return new String(destBuff);
  }

  private static void encode(int val, char[] dest, int index)
  {

    // Splits the 24-bit group into four 6-bit table indices, taken from the high bits to the low
    // bits.
    dest[index] = (char) BASE64_MAP[(val & 0xFC0000) >> 18];
    dest[index + 1] = (char) BASE64_MAP[(val & 0x3F000) >> 12];
    dest[index + 2] = (char) BASE64_MAP[(val & 0xFC0) >> 6];
    dest[index + 3] = (char) BASE64_MAP[(val & 0x3F)];

  }

  /**
   * Every caller in this file passes false for timeout, so verifyProcessTerminated uses the
   * shorter waits. The timeout flag only affects those wait lengths.
   */
  public static void finished(Process process, boolean timeout)
  {
    if (process != null)
    {
      try
      {
        InputStream is = process.getInputStream();

        if(is != null)
        {
          is.close();
        }

        OutputStream os = process.getOutputStream();

        if(os != null)
        {
          os.close();
        }

        InputStream es = process.getErrorStream();

        if(es != null)
        {
          es.close();
        }
      }
      catch(IOException ioe)
      {
        // A failed close is logged, and destroy is still attempted.
        logger.error(ioe);
      }

      try
      {
        process.destroy();
      }
      catch(Exception e)
      {
        logger.error(e);
      }
      
      verifyProcessTerminated(process, timeout);
    }
  }
  
  //dump Stellent text extraction messages
  public static void dumpTextExtractionMessages(Process process)
  {
    if(!enableStellentStreamRead)
    {
      return;
    }
    
    dumpTextExtractionMessages(showStream(process.getInputStream()), showStream(process.getErrorStream()));
  }

  /*
   * Logs the exporter output, as read from the process above or by the StreamHandlers.
   */
  static void dumpTextExtractionMessages(StringBuffer stdoutbuf, StringBuffer stderrbuf)
  {
    if(!enableStellentStreamRead)
    {
      return;
    }

    if(stdoutbuf != null)
    {
      if (logger.isModerateTraceEnabled())
        logger.traceModerate(stdoutbuf);
    }

    if(stderrbuf != null)
    {
      // stderr is logged at info whenever it has content; stdout is logged only when moderate
      // trace is on.
      logger.info("Text extraction stderr:" + stderrbuf);
    }
  }
  
  
  private static StringBuffer showStream(InputStream stream)
  {
    try
    {
      // Returns null when nothing is buffered. An IOException from available() is ignored and
      // reading goes ahead anyway.
      if(stream.available() < 1)
      {
        return null;
      }
    }
    catch(IOException ioe)
    {
      
    }
    StringBuffer res = null;

    // Read the stream line by line into the buffer
    InputStreamReader isr = new InputStreamReader(new BufferedInputStream(stream), Charsets.getUTF8Encoding());
    BufferedReader reader = new BufferedReader(isr);
    
    try
    {
      String line = null;
      // Reads to end of stream, ending each line with "\n". Returns null if no line was read. The
      // reader is not closed here; finished() closes the underlying process streams.
      while((line=reader.readLine())!=null)
      {
        if(res == null)
        {
          res = new StringBuffer();
        }
        res.append(line);
        res.append("\n");
      }
    } 
    catch (IOException e)
    {

    }
    catch (Throwable t) {
        logger.error("failed to read process output stream", t);
    }

    
    return res;
  }

  private static void verifyProcessTerminated(Process process, boolean timeout)
  {
    try
    {
      // The kill step is tried only when the process object's class has this exact name, because
      // the "pid" field read below belongs to that class.
      if ((process != null) && process.getClass().getName().equals("java.lang.UNIXProcess"))
      {
        // Waits at most 10 x 500 ms = 5 s when timeout is true, otherwise 4 x 200 ms = 800 ms, for
        // the process to exit by itself.
        int delay = 10, sleepTime = 500;
        if(!timeout){
          delay = 4;
          sleepTime = 200;
        }
        
        int i = 0;
        for (; i < delay; i++)
        {
          try
          {
            process.exitValue();
            return;
          }
          catch (IllegalThreadStateException ex)
          {
            try
            {
              Thread.sleep(sleepTime);
            }
            catch (InterruptedException iex)
            {
            }
          }
        }

        //  Kill the process via a kill -9
        Field f = process.getClass().getDeclaredField("pid");
        f.setAccessible(true);

        int pid = f.getInt(process);

        if (pid != 0)
        {
          
          if(timeout){
            logger.warn("Timeout occurred executing ibmfndcm (process id:" + pid + "), attempting to terminate ibmfndcm with kill -9");
          }
          else{
            logger.warn("CPE shutdown requested or batch error occurred, attempting to terminate ibmfndcm (process id:" + pid + ") with kill -9");
          }

          Process killprocess = Runtime.getRuntime().exec("kill -9 " + pid);

          // Give the kill command time to complete
          if(timeout)
          {
            // The wait for the kill command itself is at most 20 x 500 ms = 10 s, or 10 x 200 ms =
            // 2 s.
            delay = 20;
            sleepTime = 500;
          }
          else
          {
            delay = 10;
            sleepTime = 200;
          }
          
          i = 0;
          for (; i < delay; i++)
          {
            try
            {
              killprocess.exitValue();
              return;
            }
            catch (IllegalThreadStateException ex)
            {
              try
              {
                Thread.sleep(sleepTime);
              }
              catch (InterruptedException iex)
              {
              }
            }
          }
          // If the kill command is still running after the wait, it is destroyed and the failure
          // is only logged.
          killprocess.destroy();
          logger.warn("Failed to terminate ibmfndcm (process id:" + pid + ")");
        }
      }
    }
    catch (Exception e)
    {
      logger.error("Unexpected exception occurred while attempting to terminate the ibmfndcm application: " + e.getMessage());
    }
  }

  /**
   * Reads one output stream of the exporter to its end on a thread of its own, which the
   * constructor starts. A stream that the cleanup closes first ends the thread early.
   */
  static class StreamHandler extends Thread
  {
    private final InputStream stream;
    private StringBuffer text = null;

    StreamHandler(InputStream stream)
    {
      super("INSOConverter stream reader");
      this.stream = stream;
      setDaemon(true);
      start();
    }

    public void run()
    {
      BufferedInputStream in = new BufferedInputStream(stream);
      try
      {
        // Waits for the first byte, so that showStream, which reads a stream only when bytes are
        // available, reads this one to its end. A stream that ends empty leaves text null.
        in.mark(1);
        if (in.read() != -1)
        {
          in.reset();
          text = showStream(in);
        }
      }
      catch (IOException e)
      {
      }
    }

    /**
     * Waits for the end of the stream and returns its lines as showStream does.
     */
    StringBuffer text() throws InterruptedException
    {
      join();
      return text;
    }
  }
}
