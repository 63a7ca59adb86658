/*
 * Feeds one replica writer, either for a single connector or for the connector list of a remote
 * site, through a bounded BlockingPipe. The caller pushes blocks with send; the first send queues
 * its block and then starts the writer as a task. Status is an int state that moves from not
 * started to running and then to success, failure reported or hung thread. getStatus refreshes it
 * from the writer, while a failed pipe send or forceHungThread marks both this stream and the
 * writer as hung.
 */
package com.fentanix.engine.content.replication;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BlockingPipe;
import com.fentanix.apiimpl.util.BufferedBlock;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentSignatureInfo;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.util.List;
import java.util.concurrent.Semaphore;

public class UploadStream {

  private static final Logger logger = Logger.getLogger(UploadStream.class, SubSystem.ContentStorage);

  public static final int Status_Not_Started = 1;
  public static final int Status_Running = 2;
  public static final int Status_Success = 3;

  public static final int Status_Failure_Reported = 4;
  /**
   * Private, so callers only meet it as a value returned by getStatus after a failed send or
   * forceHungThread.
   */
  private static final int Status_Hung_Thread = 5;

  private Redirector redirector = null;
  private volatile BlockingPipe pipe = null;

  private ReplicaWriter writer = null;
  private int status = Status_Not_Started;
  private String cnm = null;
  private boolean verbose = false;
  /**
   * Counts bytes handed to the pipe by send; a block whose send throws is not added.
   */
  private long bytesWritten = 0;

  public UploadStream(Redirector redirector, ExtConnector connector, Id contentId, long hashSequence, Boolean asyncReplication, Long contentSize, Boolean validateContent,
      ContentSignatureInfo signatureInfo, Boolean validateSignature, Semaphore s, long readTimeoutMs, long writeTimeoutMs, int capacity) {
    super();

    // Prefix for every log message of this stream, naming the connector and content.
    this.cnm = "UploadStream." + connector.getConnectorId() + " ContentId=" + contentId + " ";
    this.pipe = new BlockingPipe(capacity, readTimeoutMs, writeTimeoutMs);
    this.writer = new ReplicaWriter(redirector, connector, pipe, contentId, hashSequence, asyncReplication, contentSize, validateContent, signatureInfo, validateSignature, s);
    this.verbose = ConnectivityTask.verboseTracingEnabled();
  }

  public UploadStream(Redirector redirector, Id siteId, List<ExtConnector> connectors, Id contentId, long hashSequence, Boolean asyncReplication, Long contentSize,
      Boolean validateContent, ContentSignatureInfo signatureInfo, Boolean validateSignature, Semaphore s, long readTimeoutMs, long writeTimeoutMs, int capacity) {
    super();

    this.cnm = "UploadStream.site." + siteId + " ContentId=" + contentId + " ";
    this.pipe = new BlockingPipe(capacity, readTimeoutMs, writeTimeoutMs);

    // the remote writer takes the connectors of this site on the remote server
    this.writer = new ReplicaWriterRemote(redirector, siteId, connectors, pipe, contentId, hashSequence, asyncReplication, contentSize, validateContent, signatureInfo,
        validateSignature, s);

    this.verbose = ConnectivityTask.verboseTracingEnabled();
  }

  public void send(BufferedBlock block) {
    if (this.verbose)
      logger.traceDetail(cnm + "send block (" + block.getSize() + ") bytes, last=" + block.lastBlock());

    // Once the writer has failed or been marked hung, later blocks are dropped instead of queued.
    // The error is logged only while the status is still Status_Running, so it appears once,
    // because the status then becomes Status_Failure_Reported.
    if (this.writer.writeFailed() || this.writer.hungThread()) {
      if (this.status == Status_Running)
        logger.error(cnm + "Replica has reported a write error");

      this.status = Status_Failure_Reported;
      return;
    }

    try {
      this.pipe.send(block);
      this.bytesWritten += (long) block.getSize();
    } catch (Throwable t) {
      logger.error(cnm + "Failed sending data to replica worker", t);

      // This is a serious error and cannot be recovered from, so set the status
      // to hung thread as that's the most apt status description of it.
      this.status = Status_Hung_Thread;

      // Mark the writer as hung.
      this.writer.setHungThread();
    }

    // The writer is started only after the first block is in the pipe. If that first send throws,
    // the status is already hung, so the writer is never started.
    if (this.status == Status_Not_Started) {
      // Now start the thread running to write the data.
      TaskManager.runTask(this.writer, null, null);

      this.status = Status_Running;

      if (logger.isDetailTraceEnabled())
        logger.traceDetail(cnm + "started worker thread: " + this.writer.toString());
    }

    return;
  }

  public int getNumSuceeded() {
    return this.writer.getNumSuceeded();
  }

  public List<UploadResultEntry> getResults() {
    return this.writer.getResults();
  }

  public List<UploadResultEntry> getSuccessfulResults() {
    return this.writer.getSuccessfulResults();
  }

  public long getBytesWritten() {
    return bytesWritten;
  }

  /**
   * writeComplete is checked first, so it wins over writeFailed; a hung status stays in place
   * until the writer reports one of the two.
   */
  public int getStatus() {
    // Refresh the status from the state the writer is in.
    if (this.writer.writeComplete())
      this.status = Status_Success;
    else if (this.writer.writeFailed())
      this.status = Status_Failure_Reported;

    return this.status;
  }

  /**
   * Blocks queued but not yet taken by the writer, as the pipe's size reports.
   */
  public int getRemainingBlocks() {
    return pipe.size();
  }

  /**
   * Returns false and changes nothing once the writer has completed or failed; otherwise it marks
   * this stream and the writer as hung and returns true.
   */
  public boolean forceHungThread() {
    if (this.writer.writeComplete() || this.writer.writeFailed())
      return false;

    this.status = Status_Hung_Thread;
    this.writer.setHungThread();

    return true;
  }

  /**
   * Copies the first size bytes so the caller can reuse its buffer; for example, size 4 copies
   * buffer[0..3] into a 4-byte block. A negative size returns FINAL_EMPTY_BLOCK and ignores last,
   * while size 0 gives a new empty block that keeps the given last flag.
   */
  static public BufferedBlock allocate(byte[] buffer, int size, boolean last) {
    BufferedBlock bb = BufferedBlock.FINAL_EMPTY_BLOCK;

    if (size >= 0) {
      byte[] data = new byte[size];
      System.arraycopy(buffer, 0, data, 0, size);
      bb = new BufferedBlock(data, size, last);
    }

    return bb;
  }
}
