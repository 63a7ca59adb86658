package com.fentanix.engine.content.replication;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.engine.content.ExtConnector;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Every recorded entry goes into allResults and into exactly one of the succeeded or failed lists.
 * The counts and the toString output rely on this.
 */
public class UploadResult {
  private List<UploadResultEntry> allResults = new LinkedList<UploadResultEntry>();
  private List<UploadResultEntry> uploadsSucceeded = new LinkedList<UploadResultEntry>();
  private List<UploadResultEntry> uploadsFailed = new LinkedList<UploadResultEntry>();

  private long bytesWritten = 0;

  public UploadResult() {
    super();
  }

  /**
   * Track that this connector was written successfully for this uploadContentId stream, without an external identity.
   * 
   * @param conn
   *          an instance of {@link ExtConnector} representing the storage device that returned success
   */
  public void addSuccess(ExtConnector conn) {
    // This constructor leaves the entry at STARTING, so SUCCESS must be set explicitly.
    UploadResultEntry entry = new UploadResultEntry(conn);
    entry.setStatus(UploadResultEntry.Status.SUCCESS);
    uploadsSucceeded.add(entry);
    allResults.add(entry);
  }

  /**
   * Track that this connector was written successfully for this uploadContentId stream, recording the external
   * identity when one is known.
   * 
   * @param conn
   *          an instance of {@link ExtConnector} representing the storage device that returned success
   * @param externalIdentity
   *          the external identity of the stored content, or null if unknown
   */
  public void addSuccess(ExtConnector conn, String externalIdentity) {
    UploadResultEntry entry = null;
    // The identity constructor already sets SUCCESS. The setStatus call below matters only for the
    // null-identity case.
    if (externalIdentity != null) {
      entry = new UploadResultEntry(conn, externalIdentity);
    } else {
      entry = new UploadResultEntry(conn);
    }
    entry.setStatus(UploadResultEntry.Status.SUCCESS);
    uploadsSucceeded.add(entry);
    allResults.add(entry);
  }

  /**
   * Track that this connector failed to store for this uploadContentId stream.
   * 
   * @param conn
   *          an instance of {@link ExtConnector} representing the storage device that failed
   * @param ert
   *          an exception to signal that the storage device for this instances of {@link ExtConnector} has failed
   */
  public void addFailure(ExtConnector conn, EngineRuntimeException ert) {
    UploadResultEntry entry = new UploadResultEntry(conn, ert);
    uploadsFailed.add(entry);
    allResults.add(entry);
  }

  /**
   * Utility method used to transfer results from the writer to the writeResult.
   * 
   * @param results
   */
  public void addResults(List<UploadResultEntry> results) {
    // Any status other than SUCCESS, including STARTING, is counted as a failure.
    this.allResults.addAll(results);
    for (UploadResultEntry result : results) {
      if (result.getStatus() == UploadResultEntry.Status.SUCCESS) {
        uploadsSucceeded.add(result);
      } else {
        uploadsFailed.add(result);
      }
    }
  }

  /**
   * Access to the complete list of {@link UploadResultEntry}
   * 
   * @return
   */
  public List<UploadResultEntry> getAllResults() {
    return this.allResults;
  }

  /**
   * Set the total number of bytes written.
   * 
   * @param bytes
   */
  public void setBytesWritten(long bytes) {
    // Replaces the previous total rather than adding to it.
    this.bytesWritten = bytes;
  }

  /**
   * The total number of bytes written
   * 
   * @return
   */
  public long getBytesWritten() {
    return this.bytesWritten;
  }

  /**
   * Access the total number of written objects.
   * 
   * @return
   */
  public int getNumSucceeded() {
    return uploadsSucceeded.size();
  }

  /**
   * Access to the total number of failed write operations
   * 
   * @return
   */
  public int getNumFailed() {
    return uploadsFailed.size();
  }

  /**
   * Access to the replicas successfully written.
   * 
   * @return
   */
  public List<ExtConnector> getSucessfulReplicas() {
    // Builds a new list on each call, in the order the successes were recorded. A connector
    // recorded twice appears twice.
    ArrayList<ExtConnector> successfulReplicas = new ArrayList<ExtConnector>(uploadsSucceeded.size());
    for (UploadResultEntry entry : uploadsSucceeded) {
      successfulReplicas.add(entry.getConnector());
    }
    return successfulReplicas;
  }

  /**
   * Access to the replicas whose write failed.
   * 
   * @return
   */
  public List<UploadResultEntry> getFailedReplicas() {
    // Returns the internal list, not a copy.
    return uploadsFailed;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("bytesWritten=");
    buf.append(bytesWritten);

    // The index counts all entries in the order they were recorded, successes and failures mixed.
    int i = 0;
    for (UploadResultEntry result : allResults) {
      buf.append("; ");
      buf.append("Result[");
      buf.append(i++);
      buf.append("]=");
      buf.append(result.toString());
    }

    return buf.toString();
  }
}
