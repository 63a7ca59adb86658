/*
 * Publishes a DITA map by copying the request's input compound document into a fresh working
 * directory, running an Ant-based DITA toolkit as an external process, and saving the produced PDF
 * as the request's target document. execute wraps publishDITA with security and property checks
 * disabled, then deletes the queue row and commits. A failure rolls back only if publishDITA has
 * already begun the transaction, and it is rethrown as an EngineRuntimeException. publishDITA
 * reads the connection settings and the style-template options, then either renders and saves or,
 * in copy-only mode, just begins the transaction. The process command comes from
 * buildDITAInvokeCmd and its environment from a p8dita.env file or the DITA lib jars; two
 * StreamSink threads drain its output while the caller waits for it to exit.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.admin.DITARenditionEngineConnection;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.PublishRequestImpl;
import com.fentanix.apiimpl.core.PublishStyleTemplateImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 *  @exclude Do not use: For Internal Use Only
 *  
 *  Base class for one or more publishing handlers that invoke external
 *  components to perform the publishing work. This handles DITA publishing
 *  and its various invocations, which may result in different output formats.
 */
public abstract class PublishRequestDITAHandlerBase extends PublishRequestHandlerBase
{
    /**
     * Shared by all handler instances; Render and Total timings are keyed by the concrete subclass
     * name, so each subclass gets its own counters.
     */
    private static Perflog perfLogger = Perflog.Instance();

    /**
     * Options read from the style template; the defaults mean: render rather than only copy, use
     * transtype "pdf", and apply no ditaval filter.
     */
    private static class DITAOptions {
        boolean copyOnly = false;
        /**
         * Stays "pdf" unless the template has a trans-type element with nonempty text.
         */
        String transType = "pdf";
        /**
         * Version series of a ditaval filter file; while null, addAntArgsOpts adds no
         * -Ddita.input.valfile argument.
         */
        Id ditavalVersionSeriesId = null;
    }

    /**
     * Captures any output from the external DITA invocation
     */
    private class StreamSink extends Thread
    {
        /**
         * The process stream read line by line; type is the prefix put on each echoed line, e.g.
         * "DITA OT ERROR>" followed by the text.
         */
        InputStream is;
        String type;
        /**
         * Set by markDone on the publishing thread and read by the sink thread, hence the atomic
         * flag.
         */
        AtomicBoolean isDone = new AtomicBoolean(false);
        Process process = null;
        /**
         * Milliseconds from the handler, so the timeout counts from the start of the whole
         * publish, not from the start of the sink.
         */
        long publishStartTime = 0;
        int databaseTimeoutSec = 0;

        StreamSink(Process process, InputStream is, String type, long publishStartTime, int databaseTimeoutSec) {
            this.is = is;
            this.type = type;
            this.process = process;
            this.publishStartTime = publishStartTime;
            // A zero timeout becomes 600 seconds; any other value, including a negative one, is
            // kept as given.
            if ( databaseTimeoutSec == 0 ) {
                databaseTimeoutSec = 600;   // use default -- 10 minutes
            }
            this.databaseTimeoutSec = databaseTimeoutSec;
        }
        public void markDone() {
            isDone.set(true);
        }
        /**
         * Besides reporting markDone, also enforces the time limit and shutdown by destroying the
         * process. Example: a publish started 700 s ago with a limit of 600 gives diff 700 > 600,
         * so the process is destroyed and true is returned. Integer division means 600.9 s still
         * counts as 600 and does not trip the limit.
         */
        public boolean isDone() {
            boolean done = isDone.get();

            long currentTime = System.currentTimeMillis();
            long diff = (currentTime - publishStartTime)/1000;
            if ( diff > databaseTimeoutSec ) {
                logger.info("DITA publishing process terminated -- exceeded specified transaction time limit (seconds): "+Integer.toString(databaseTimeoutSec));
                process.destroy();
                done = true;
            }
            // executor belongs to the base handler; a shutdown request ends the process the same
            // way a timeout does.
            if ( executor.shouldStopPublishing() ) {
                logger.info("DITA publishing process terminated -- system shutting down");
                process.destroy();
                done = true;
            }
            return done;
        }
        @Override
        public void run()
        {
            try
            {
                InputStreamReader isr = new InputStreamReader(is, Charset.defaultCharset().name());
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                // isDone is checked before each read, so the timeout and shutdown checks run only
                // between lines, never while readLine is blocked.
                while (!isDone() && (line = br.readLine()) != null) {
                    // Every line goes to standard output; it goes to the log as well only when
                    // detail tracing is on.
                    System.out.println(type + ">" + line);
                    if (logger.isDetailTraceEnabled()) {
                        logger.info(type + ">" + line);
                    }
                }
            }catch (IOException ioe)
              {
                // The read error is logged and the thread ends; nothing reaches
                // renderDITADocument, which still waits for the process to exit.
                ioe.printStackTrace();
                logger.info(ioe.getLocalizedMessage());
            }
        }
    }

    protected static final Logger logger = Logger.getLogger(PublishRequestDITAHandlerBase.class, SubSystem.Publish);
    /**
     * Static counter shared by all instances and used to build directory names; -1 means it has
     * not been seeded yet.
     */
    private static int uniqueDirId = -1;
    /**
     * Set by publishDITA right after it begins the transaction, and read in execute's catch block
     * to decide whether a rollback is needed.
     */
    private boolean transactionStarted = false;


    /**
     * Method to get the transformation output transtype option.
     * This varies based on implementation of the DITA Rendition Handler.
     */
    protected abstract String getOutputTranstypeOption();

    /**
     * Publishing, queue-row deletion and commit run in this order within the one transaction begun
     * inside publishDITA, so the queue row is removed only together with the saved result.
     */
    @Override
    protected void execute(PublishRequest pubReq)
    {
        if(logger.isDetailTraceEnabled())
            logger.traceDetail("DITA Rendition Engine Publishing handler called");

        logger.traceEnter();

		try
		{
			// For our engine internal processing here, user permissions will not be checked for any property accesses.
			CallState.getCallContext().setSecurityCheckingDisabled(true);
			// Property access checks are disabled along with security checks for the whole handler
			// call.
			CallState.getCallContext().setPropertyAccessCheckDisabled(true);

			publishDITA(pubReq);

			// Deleting before the commit makes the removal of the queue row part of the same
			// transaction as the saved document.
			deleteQueueRow();

			commitTransaction();
		}
		catch (Throwable t)
		{
            // Failures before beginTransaction, such as bad configuration or a nonzero render exit
            // code, have no transaction to roll back.
            if ( transactionStarted ) {
                try
                {
                    rollbackTransaction();
                }
                catch (Throwable tt)
                {
                    // If the rollback throws, log it but do not throw
                    // so that the original exception is not hidden.
                    logger.error("Rollback transaction failed while in catch block, do not throw so as to not hid original exception.",tt);
                }
            }
            // Engine exceptions keep their own code; any other throwable is wrapped with
            // E_UNEXPECTED_EXCEPTION.
            if (t instanceof EngineRuntimeException)
            {
                throw (EngineRuntimeException) t;
            }
            else
            {
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
		}
		
    	// Reached only on success; the failure path exits by throwing.
    	logger.traceExit();      
    }

    /**
     * Performs the actual work. Executes Publication with a specific rendition engine
     */
    private void publishDITA(PublishRequest request)
    {
        long durStart=0, durStartRender=0;
        Duration pchDur=null, pchDurRender=null;

        // Reset for each request because the field lives on the handler instance and may still
        // hold the previous request's value.
        transactionStarted = false;

        try {
            durStart = System.currentTimeMillis();
            // The duration is started only when PCH is running and the lookup found one; the
            // finally block stops it under the same guard.
            if (PCH.isRunning) {
                pchDur = PCH.lookupDurationByServer("Publish Request Processing", "DITA Handler", "Duration");
                if (pchDur != null)
                    pchDur.start();
            }

            // The input ditamap document also supplies the object store, from which the domain and
            // the connection settings are read.
            Document P8ditamap = (Document)request.getProperties().getObjectValue("InputDocument");

            ObjectStore objStore = P8ditamap.getObjectStore();
            // The Domain property is refreshed first so that get_Domain returns a fetched value.
            objStore.refresh(new String[]{ "Domain" });

            Domain domain = objStore.get_Domain();

            DITARenditionEngineConnection drec = PublishRequestHandlerUtil.readDITARenditionEngineConnection(domain);
            // Only these three connection properties are fetched; all three are used below.
            drec.refresh(new String[] {
                    "DITAWorkingDirectory",
                    "DITAHome",
                    "DITAJVMArguments"});

            String workingDirectory = drec.get_DITAWorkingDirectory();
            // A null or empty working directory fails with E_INVALID_ARGUMENT naming the property.
            if ( (workingDirectory==null) || (workingDirectory.length()==0) ) {
                throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "DITAWorkingDirectory");
            }

            // A new subdirectory for each request, so concurrent publishes do not write into the
            // same files.
            String ourWorkingDir = getUniqueDirectory(workingDirectory);
            if ( logger.isDetailTraceEnabled() ) {
                logger.traceDetail(" *** PublishRequestDITAHandler, DITA working directory = " + ourWorkingDir);
            }

            // The returned file is the ditamap on disk; it feeds -Dargs.input and supplies the
            // name of the PDF looked for later.
            File fsDitamap = PublishUtil.copyCompoundDocumentToFilesystem(P8ditamap, ourWorkingDir);
            if ( logger.isDetailTraceEnabled() ) {
                logger.traceDetail(" *** PublishRequestDITAHandler, Filesystem ditamap = "+fsDitamap.getAbsolutePath());
            }

            Object objPST = request.getProperties().getObjectValue("PublishStyleTemplate");
            PublishStyleTemplateImpl pst = (PublishStyleTemplateImpl)objPST;

            // A request without a style template fails with E_UNEXPECTED before any rendering is
            // attempted.
            if ( pst == null ) {
                logger.error("ERROR: Publish Request does not have a Publish Style Template.");
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, null);
            }

            // Null or empty option bytes give the defaults from DITAOptions.
            byte[] optionsXML = pst.get_TransformationOptions();
            DITAOptions options = parseDITAOptions(optionsXML);

            if ( !options.copyOnly ) {
                // only execute DITA OT render step when copy-only mode is disabled

                String DITAHome = drec.get_DITAHome();

                // DITAHome is checked only on the render path, so copy-only requests do not need
                // it.
                if ( (DITAHome==null) || (DITAHome.length()==0) ) {
                    throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "DITAHome");
                }

                if ( logger.isDetailTraceEnabled() ) {
                    logger.traceDetail(" *** PublishRequestDITAHandler, DITA home directory = " + DITAHome);
                }

                // May be null, in which case no ANT_OPTS entry is added to the environment.
                String DITAJVMArguments = drec.get_DITAJVMArguments();

                if ( (options.transType == null) || (options.transType.length() == 0) ) {
                    // no transformation type has been specified, so use subclass default
                    options.transType = getOutputTranstypeOption();
                }

                durStartRender = System.currentTimeMillis();
                if (PCH.isRunning) {
                    pchDurRender = PCH.lookupDurationByServerCategoryWithGroupEvent(
                            "Publish Request Processing", "DITA Handler", "Render", "Duration");
                    if (pchDurRender != null)
                        pchDurRender.start();
                }
                // Returns the exit code of the external process; environment building, including
                // the ditaval copy, happens inside this call.
                int result = renderDITADocument(objStore, fsDitamap, DITAHome, ourWorkingDir, options, DITAJVMArguments);
                // The Render timing is recorded only when renderDITADocument returns normally.
                perfLogger.countIn(this.getClass().getName()+": Render",
                        System.currentTimeMillis()-durStartRender, true);
                if (PCH.isRunning && pchDurRender != null)
                    pchDurRender.stop(true);

                // A nonzero exit code fails the request with the code attached; no transaction
                // exists yet, so execute skips the rollback.
                if(result != 0)
                {
                    throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_RENDER_FAILED, new Object[]{Integer.valueOf(result)});
                }

                // The transaction begins only after the external process has succeeded, so it
                // never stays open during rendering.
                this.beginTransaction();
                transactionStarted = true;

                // Make sure security checking is disabled here.
                CallState.getCallContext().setSecurityCheckingDisabled(true);

                // Creates and saves the target document inside the transaction that execute later
                // commits.
                saveDITADocument(request, fsDitamap, ourWorkingDir);

                // Cleanup failures are logged, not thrown, so a successfully saved document is
                // still committed.
                File tempDir = new File(ourWorkingDir);
                try {
                    deleteTempFolder(tempDir);
                } catch (EngineRuntimeException e) {
                    logger.error("Failed deleting temp DITA workspace: "+ourWorkingDir+", Cause: "+e.getLocalizedMessage());
                }

            } else {
                // copy-only mode
                this.beginTransaction();
                // In copy-only mode the transaction exists only so that execute can delete the
                // queue row and commit; no target document is created.
                transactionStarted = true;
            }
        } finally {
            // The Total timing and the publish time are logged on every exit from publishDITA,
            // successful or not.
            perfLogger.countIn(this.getClass().getName()+": Total",
                    System.currentTimeMillis()-durStart, true);
            if (PCH.isRunning && pchDur != null)
                pchDur.stop(true);
            logPublishTime();
        }
    }

    /**
     * The value is in seconds; StreamSink turns 0 into 600.
     */
    protected int getDatabaseTimeoutDITA () {
        verifyExecutor();
        return executor.getDatabaseTimeoutSecondsDITA();
    }

    /**
     * Depth-first delete: files and subfolders first, then the folder itself. The first entry that
     * cannot be deleted throws and stops the walk, leaving the remaining entries in place.
     */
    protected void deleteTempFolder(File tempDir) {
        if ( !tempDir.isDirectory() ) {
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_INVALID_WORKSPACE_FOLDER,
                    new Object[]{tempDir.getPath()});
        }

        File[] files = tempDir.listFiles();
        int len = files.length;
        for ( int ix=0; ix<len; ix++ ) {
            File f = files[ix];
            // Anything that is not a regular file goes to the recursive call, which throws
            // PUBLISH_DITA_INVALID_WORKSPACE_FOLDER if it is not a directory either.
            if ( f.isFile() ) {
                if ( !f.delete() ) {
                    throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_UNABLE_TO_DELETE,
                            new Object[]{f.getPath()});
                }
            } else {
                // recursive delete of subdirectories
                deleteTempFolder(f);
            }
        }

        if ( !tempDir.delete() ) {
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_UNABLE_TO_DELETE,
                    new Object[]{tempDir.getPath()});
        }
    }

    /**
     * The first call seeds the counter with a random value from 0 to 65535; every call then
     * increments it and appends the calling thread's id. Example: seed 4000 on thread 17 gives
     * "ditapr-4001-17" on the first call.
     */
    protected synchronized String getUniqueDirName(String prefix) {
        // A new Random is made on every call, but its value is used only when the counter is still
        // unseeded.
        Random r = new Random(System.nanoTime());
        if ( uniqueDirId == -1 ) {
            uniqueDirId = (r.nextInt() & 0xFFFF);
        }

        long id = Thread.currentThread().getId();
        uniqueDirId++;
        return prefix+Integer.toString(uniqueDirId)+"-"+Long.toString(id);
    }

    protected String getUniqueDirectory(String workingDirectory) {
        String path = null;

        // Each retry draws a new name, so the loop ends once a name that does not exist yet comes
        // up.
        String dirname = getUniqueDirName("ditapr-");
        File newDir = new File(workingDirectory, dirname);

        // first try to avoid creating a duplicate name
        while ( newDir.exists() ) {
            newDir = new File(workingDirectory, getUniqueDirName("ditapr-"));
        }

        // mkdir also fails if the parent directory is missing or the name was taken after the
        // exists check; either case throws PUBLISH_DITA_UNABLE_TO_CREATE.
        if ( !newDir.mkdir() ) {
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_UNABLE_TO_CREATE,
                    new Object[]{newDir.getPath()});
        }

        try {
            // The canonical form is returned, so later path prefix checks against this directory
            // compare like with like.
            path = newDir.getCanonicalPath();
        } catch (Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        return path;
    }

    /**
     * Removes at most one trailing separator: "/opt/dita/" becomes "/opt/dita" and "/" becomes the
     * empty string; null and empty input are returned unchanged.
     */
    protected String normalizePath(String path) {
        if ( (path!=null) && (path.length()>0) ) {
            int len = path.length();
            char c = path.charAt(len-1);
            if ( c == File.separatorChar ) {
                path = path.substring(0, len-1);
            }
        }
        return path;
    }

    /**
     * Method to build the invocation command to run DITA processor
     * For underlying OS Windows, need to prefix with "cmd.exe /C"
     */
    protected String[] buildDITAInvokeCmd(String DITAHome) {
        // A nonempty windir environment variable is taken to mean Windows, where the batch script
        // has to run through cmd.exe.
        ArrayList list = new ArrayList();
        String windir = System.getenv("windir");
        String antCmd = "ant";
        if ( (windir != null) && (windir.length() > 0) ) {
            list.add("cmd.exe");
            list.add("/C");
            antCmd = "ant.bat";
        }
        // Example: DITAHome "/opt/dita" on Linux gives ["/opt/dita/tools/ant/bin/ant"]; on Windows
        // the array is ["cmd.exe", "/C", "...\tools\ant\bin\ant.bat"].
        list.add(DITAHome+File.separator+"tools"+File.separator+"ant"+File.separator+"bin"+File.separator+antCmd);
        return (String[])list.toArray(new String[0]);
    }

    /**
     * Method to copy dita val file to FS.
     */
    protected File copyDITAValToFileSystem(ObjectStore objStore, Id ditavalVersionSeriesId, String DITAWorkingDir) {
        File ditaval = null;

        // The ditaval used is always the current version of the configured series.
        VersionSeries vs = Factory.VersionSeries.getInstance(objStore, ditavalVersionSeriesId);
        vs.refresh(new String [] {"CurrentVersion"});

        Document p8Ditaval = (Document)vs.get_CurrentVersion();
        // PublishUtil picks the property used as the document name; its symbolic name is refreshed
        // below and its value becomes the file name.
        Property prop = PublishUtil.getNameProperty((DocumentImpl)p8Ditaval);
        String nameProp = null;
        if ( prop != null ) {
            nameProp = prop.getPropertyName();
        }
        if ( (nameProp == null) || (nameProp.length() == 0) ) {
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_INVALID_DITAVAL, null);
        }

        p8Ditaval.refresh(new String[] {nameProp, "ContentSize", "ContentElements"});
        // All three properties must be present after the refresh, otherwise the ditaval is
        // rejected as invalid.
        if ( !p8Ditaval.getProperties().isPropertyPresent(nameProp) ||
             !p8Ditaval.getProperties().isPropertyPresent("ContentSize") ||
             !p8Ditaval.getProperties().isPropertyPresent("ContentElements")) {
             throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_INVALID_DITAVAL, null);
        }

        String docTitle = p8Ditaval.getProperties().getStringValue(nameProp);
        // The canonical check keeps the file inside the working directory. Example: with base
        // "/w/ditapr-1-5" and title "../x.ditaval", the target "/w/x.ditaval" lacks the prefix
        // "/w/ditapr-1-5/" and is rejected. The appended separator also stops a sibling such as
        // "/w/ditapr-1-50" from matching.
        ditaval = new File(DITAWorkingDir + File.separator + docTitle);
        try {
            String basePath = new File(DITAWorkingDir).getCanonicalPath();
            if ( !basePath.endsWith(File.separator) ) {
                basePath = basePath + File.separator;
            }
            String targetPath = ditaval.getCanonicalPath();
            if ( !targetPath.startsWith(basePath) ) {
                throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_INVALID_DITAVAL, null);
            }
        } catch (IOException ioe) {
            throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        // The content is written only after the path check has passed.
        PublishUtil.writeToFileSystem(p8Ditaval, ditaval);
        return ditaval;
    }

    /**
     * Method to build the environment when a user provided p8dita.env file is discovered.
     */
    protected String[] buildDITAEnvFromUserFile(File p8DITAenv, String DITAHome,
                String DITAWorkingDir, File ditamap, DITAOptions options, ObjectStore objStore, String DITAJVMArguments)
    {
        // Each nonblank line, trimmed, becomes one NAME=value entry, followed by ANT_ARGS and
        // ANT_OPTS. Since Runtime.exec is given this array, the child process sees only these
        // variables.
        String[] env = null;
        BufferedReader reader = null;

        try {
            ArrayList list = new ArrayList();

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(p8DITAenv), Charset.defaultCharset().name()));
            String data = null;
            String s = null;

            do {
                data = reader.readLine();
                if ( data != null ) {
                    s = data.trim();
                    if ( s.length() > 0 ) {
                        list.add(s);
                    }
                }
            } while ( data != null );
            addAntArgsOpts(list, DITAHome, DITAWorkingDir, ditamap, options, objStore, DITAJVMArguments);
            env = (String[])list.toArray(new String[0]);
        } catch (Throwable t) {
            // Engine exceptions from addAntArgsOpts, such as an invalid ditaval, are wrapped here
            // too and surface as E_UNEXPECTED_EXCEPTION.
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        } finally {
            // The reader is closed on every path; a failure to close only logs a warning.
            if (reader != null ) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    logger.warn("Error closing file: "+p8DITAenv.getPath()+" "+ioe.getLocalizedMessage());
                }
            }
        }
        return env;
    }

    /**
     * Add in ant args and opts parameters
     */
    protected void addAntArgsOpts(ArrayList env, String DITAHome, String DITAWorkingDir, File ditamap,
            DITAOptions options, ObjectStore objStore, String DITAJVMArguments)
    {
        // All Ant arguments go into one ANT_ARGS value. Example: map /w/d/book.ditamap, home
        // /opt/dita, work dir /w/d and pdf give "ANT_ARGS=-Dargs.input=/w/d/book.ditamap
        // -Ddita.dir=/opt/dita -Ddita.temp.dir=/w/d/dita_ot_temp -Dtranstype=pdf -Doutput.dir=/w/d
        // -Dbasedir=/opt/dita", then the logger and "-f /opt/dita/conductor.xml".
        StringBuffer buf = new StringBuffer();

        buf.append("ANT_ARGS=");
        buf.append("-Dargs.input=" + ditamap.getAbsolutePath());
        buf.append(" -Ddita.dir=" + DITAHome);
        buf.append(" -Ddita.temp.dir=" + DITAWorkingDir + File.separator + "dita_ot_temp");
        buf.append(" -Dtranstype=" + options.transType);
        // Output goes straight into the working directory, which is where saveDITADocument looks
        // for the PDF.
        buf.append(" -Doutput.dir=" + DITAWorkingDir);
        buf.append(" -Dbasedir=" + DITAHome);

        if ( options.ditavalVersionSeriesId != null ) {
            // Building the environment therefore also writes the ditaval file into the working
            // directory, and can throw if it is invalid.
            File ditaval = copyDITAValToFileSystem(objStore, options.ditavalVersionSeriesId, DITAWorkingDir);
            buf.append(" -Ddita.input.valfile=" + ditaval.getAbsoluteFile());
        }

        buf.append(" -logger org.dita.dost.log.DITAOTBuildLogger");
        buf.append(" -f " + DITAHome + File.separator + "conductor.xml");
        env.add(buf.toString());

        // A non-null but empty value still adds an "ANT_OPTS=" entry.
        if ( DITAJVMArguments != null ) {
            buf = new StringBuffer();
            buf.append("ANT_OPTS=");
            buf.append(DITAJVMArguments);
            env.add(buf.toString());
        }
    }

    /**
     * Method to build the environment when a user provided p8dita.env file is NOT discovered.
     */
    protected String[] buildDITAEnvFromDITALib(String DITAHome, String DITAWorkingDir,
                File ditamap, DITAOptions options, ObjectStore objStore, String DITAJVMArguments)
    {
        String[] env = null;

        boolean win = false;
        String windir = System.getenv("windir");
        if ( (windir != null) && (windir.length() > 0) ) {
            win = true;
            // Normalized so that appending "/system32" below does not produce a doubled separator.
            windir = normalizePath(windir);
        }

        String javaHome = System.getenv("JAVA_HOME");
        // JAVA_HOME must be set in the server's environment, because it is copied into the child's
        // environment and PATH.
        if ( (javaHome == null) || (javaHome.length() == 0) ) {
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_JAVA_HOME_UNDEFINED, null);
        }
        javaHome = normalizePath(javaHome);

        // Check DITA-OT install and find jar files in it
        String path = DITAHome+File.separator+"lib";
        File ditaLib = new File(path);
        // The lib folder must exist, be a directory and hold at least one .jar file; each failure
        // gives PUBLISH_DITA_INVALID_DITAOT_LIB.
        if ( !ditaLib.exists() ) {
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_INVALID_DITAOT_LIB, null);
        }
        if ( !ditaLib.isDirectory() ) {
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_INVALID_DITAOT_LIB, null);
        }
        // File.list returns names in no guaranteed order, so the classpath order follows whatever
        // order it gives.
        String[] files = ditaLib.list();
        int num = files.length;
        int count = 0;
        ArrayList sa = new ArrayList();
        for ( int ix=0; ix<num; ix++ ) {
            String filename = files[ix];
            if ( filename.endsWith(".jar") ) {
                count++;
                sa.add(filename);
            }
        }
        if ( count == 0 ) {
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_INVALID_DITAOT_LIB, null);
        }

        ArrayList envList = new ArrayList();
        StringBuffer sb = new StringBuffer();

        String ditalibPrefix = DITAHome+File.separator+"lib"+File.separator;

        // Every entry, the last one included, is followed by a path separator; e.g.
        // "CLASSPATH=/opt/dita/lib/a.jar:/opt/dita/lib/b.jar:".
        sb.append("CLASSPATH="+ditalibPrefix+sa.get(0)+File.pathSeparator); // first one has no lead path separator
        for ( int ix=1; ix<count; ix++ ) {
            sb.append(ditalibPrefix+sa.get(ix)+File.pathSeparator);
        }

        // on Windows, also add the system32 folder to the CLASSPATH
        if ( win && (windir != null) && (windir.length() > 0) ) {
            // Example: windir "C:\Windows\" after normalizing gives "C:\Windows/system32;".
            sb.append(windir+"/system32"+File.pathSeparator);
        }

        envList.add(sb.toString());
        // ANT_HOME must match the ant script chosen by buildDITAInvokeCmd.
        envList.add("ANT_HOME="+DITAHome+"/tools/ant");
        envList.add("JAVA_HOME="+javaHome);

        String envPath = System.getenv("PATH");
        // The toolkit's ant bin and the JDK bin come ahead of the inherited PATH, so they are
        // found first.
        envList.add("PATH="+DITAHome+"/tools/ant/bin"+File.pathSeparator+javaHome+"/bin"+File.pathSeparator+envPath);

        addAntArgsOpts(envList, DITAHome, DITAWorkingDir, ditamap, options, objStore, DITAJVMArguments);
        env = (String[])envList.toArray(new String[0]);
        return env;
    }

    /**
     * Method to build environment to pass to DITA processor.
     */
    protected String[] buildDITAInvokeEnv(String DITAHome, String DITAWorkingDir,
            File ditamap, DITAOptions options, ObjectStore objStore, String DITAJVMArguments) {
        // The presence of p8dita.env in the DITA home decides which of the two environment
        // builders is used.
        String path = DITAHome+File.separator+"p8dita.env";
        File p8DITAEnv = new File(path);
        String[] env = null;

        if ( p8DITAEnv.exists() ) {
            env = buildDITAEnvFromUserFile(p8DITAEnv, DITAHome, DITAWorkingDir, ditamap, options, objStore, DITAJVMArguments);
        } else {
            env = buildDITAEnvFromDITALib(DITAHome, DITAWorkingDir, ditamap, options, objStore, DITAJVMArguments);
        }
        return env;
    }

    /**
     * Render DITA document
     */
    protected int renderDITADocument(ObjectStore objStore, File ditamap,
                String DITAHome, String DITAWorkingDir, DITAOptions options, String DITAJVMArguments)
    {
        // Normalizing removes a trailing separator so that the composed paths do not contain
        // doubled separators.
        DITAHome = normalizePath(DITAHome);
        DITAWorkingDir = normalizePath(DITAWorkingDir);

        // The DITA home must exist because it becomes the child process's working directory.
        File basedir = new File(DITAHome);
        if ( !basedir.exists() ) {
            String dir = basedir.getPath();
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_INVALID_DITAOT, new Object[]{dir});
        }

        String[] cmds = buildDITAInvokeCmd(DITAHome);
        String[] env = buildDITAInvokeEnv(DITAHome, DITAWorkingDir, ditamap, options, objStore, DITAJVMArguments);

        // The logged environment includes the full ANT_ARGS line, which helps in reproducing a run
        // by hand.
        if ( logger.isDetailTraceEnabled() ) {
            for ( int ix=0; ix<cmds.length; ix++ ) {
                logger.info("Invoke DITA-OT cmds:"+cmds[ix]);
            }
            for ( int ix=0; ix<env.length; ix++ ) {
                logger.info("Invoke DITA-OT env:"+env[ix]);
            }
        }

        int exitVal = -1;

        Process proc = null;

        try
        {
            Runtime rt = Runtime.getRuntime();

            // The env array replaces the inherited environment entirely, and basedir sets the
            // working directory.
            proc = rt.exec(cmds, env, basedir);

            // Both streams are drained at the same time so the child cannot stall on a full pipe;
            // each sink enforces the same time limit measured from the publish start.
            StreamSink errorSink = new StreamSink(proc, proc.getErrorStream(), "DITA OT ERROR",
                    this.publishStartTime, this.getDatabaseTimeoutDITA());
            StreamSink outputSink = new StreamSink(proc, proc.getInputStream(), "DITA OT OUTPUT",
                    this.publishStartTime, this.getDatabaseTimeoutDITA());

            errorSink.start();
            outputSink.start();

            // When a sink destroys the process on timeout or shutdown, this wait ends and the
            // resulting exit value is returned.
            exitVal  = proc.waitFor();

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Exit value from DITA OT process: "+exitVal);

            // After the exit, the sink loops stop at their next check; the sink threads are not
            // joined.
            errorSink.markDone();
            outputSink.markDone();
        }
        catch(Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            // Called on success too, so no child process outlives this method.
            if(proc != null) {
                proc.destroy();
            }
        }

        return exitVal;
    }

    /**
     * Method to create ContentTransfer object from File object.
     */
    public static ContentTransfer createContentTransfer(File filesysDoc, String name, String type)
    {
        // The file stream is handed to the content transfer as its capture source and is not
        // closed in this method.
        ContentTransfer ctNew = null;
        FileInputStream is = null;
        
        try {
            ctNew = Factory.ContentTransfer.createInstance();
            is = new FileInputStream(filesysDoc);
            ctNew.setCaptureSource(is);
            ctNew.set_RetrievalName(name);
            ctNew.set_ContentType(type);
        } catch (Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        return ctNew;
    }
    
    /**
     * This will create the new document object for the PDF file
     */
    private void saveDITADocument(PublishRequest request, File ditamap, String DITAWorkingDir) {
        // The PDF name is the ditamap name with its last extension replaced, e.g. "book.ditamap"
        // gives "book.pdf".
        String pdfName = ditamap.getName();

        // Look for a pdf file named after the ditamap
        pdfName = pdfName.substring(0, pdfName.lastIndexOf("."));
        pdfName = pdfName + ".pdf";
        File pdf = new File(normalizePath(DITAWorkingDir)+File.separator+pdfName);

        // A missing PDF throws PUBLICATION_NOT_FOUND, and execute then rolls back the transaction.
        if ( pdf.exists() ) {
            DocumentImpl destDoc = null;
            Exception excep = null;
            
            // Errors while creating or saving the document are caught and passed to complete
            // instead of being thrown, so execute still commits.
            try {
                destDoc = createTargetDocument((PublishRequestImpl)request);

                ContentTransfer ct = createContentTransfer(pdf, pdfName, "application/pdf");
                ContentElementList cel = Factory.ContentElement.createList();
                cel.add(ct);
                destDoc.set_ContentElements(cel);
                destDoc.save(RefreshMode.REFRESH);
            }
            catch(Exception ex)
            {
                String msg = ex.getMessage();
                logger.error("ERROR: Handler threw: " + msg);
                excep = ex;
            }
            
            // complete is called both on success, with a null exception, and on failure, where
            // destDoc may be null.
            complete((PublishRequestImpl)request, destDoc, excep);
        } else {
            String name = pdf.getAbsolutePath();
            logger.error("ERROR - DIDN'T FIND FILE " + name);
            throw new EngineRuntimeException(ExceptionCode.PUBLISH_DITA_PUBLICATION_NOT_FOUND, new Object[]{name});
        }
    }

    /**
     * Parse DITA options from Publish Style Template
     */
    protected DITAOptions parseDITAOptions(byte[] optionsXML) {
        // The defaults are returned when the byte array is null or empty.
        DITAOptions options = new DITAOptions();

        if ( (optionsXML!=null) && (optionsXML.length>0) ) {
            StringReader sr = null;
            org.w3c.dom.Document domDoc = null;

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setValidating(false);
                // reject DTDs so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setExpandEntityReferences(false);

                // The transformation options data is UTF-16LE encoded
                String transOpt = new String(optionsXML, "UTF-16LE");
                if ( logger.isDetailTraceEnabled() ) {
                    logger.traceDetail("  PST transformation options="+transOpt);
                }

                // The already decoded string is parsed through a reader, so the parser does not
                // try to detect the byte encoding itself.
                sr = new StringReader(transOpt);
                InputSource inputXML =  new InputSource(sr);

                DocumentBuilder builder = factory.newDocumentBuilder();
                domDoc = builder.parse(inputXML);
            } catch (Throwable t) {
                t.printStackTrace();
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            Node root = domDoc.getDocumentElement();
            // Only a root named dita-options, in any letter case, is read; any other root leaves
            // all defaults.
            if ( (root != null) && root.getNodeName().equalsIgnoreCase("dita-options") ) {
                // Only direct children are examined, and unknown ones are ignored; a repeated
                // element overwrites the earlier one. Example: trans-type "html5" plus copy-only
                // "TRUE" gives transType html5 with copyOnly true.
                for ( Node n=root.getFirstChild(); n != null; n=n.getNextSibling() ) {
                    if ( n.getNodeName().equalsIgnoreCase("ditaval-version-series-id") ) {
                        String vsId = n.getTextContent();
                        if ( (vsId != null) && (vsId.length() > 0) ) {
                            options.ditavalVersionSeriesId = new Id(vsId);
                            if ( logger.isDetailTraceEnabled() ) {
                                logger.traceDetail(" *** DITA Style Template option "+"ditaval-version-series-id" + " = "+vsId);
                            }
                        }
                    }
                    if ( n.getNodeName().equalsIgnoreCase("copy-only") ) {
                        String copyOnly = n.getTextContent();
                        if ( (copyOnly != null) && (copyOnly.length() > 0) ) {
                            // Any nonempty value other than "true", ignoring case, such as "yes",
                            // sets copy-only to false.
                            options.copyOnly = copyOnly.equalsIgnoreCase("true");
                            if ( logger.isDetailTraceEnabled() ) {
                                logger.traceDetail(" *** DITA Style Template option "+"copy-only" + " = "+Boolean.toString(options.copyOnly));
                            }
                        }
                    }
                    if ( n.getNodeName().equalsIgnoreCase("trans-type") ) {
                        String transType = n.getTextContent();
                        if ( (transType != null) && (transType.length() > 0) ) {
                            options.transType = transType;
                            if ( logger.isDetailTraceEnabled() ) {
                                logger.traceDetail(" *** DITA Style Template option "+"trans-type" + " = "+transType);
                            }
                        }
                    }
                }
            }
        }
        return options;
    }
}
