/*
 * Records how writing one replica to one connector turned out: a status, the connector, and either
 * an external identity on success or an exception on failure. The identity and exception setters
 * and the matching constructors also move the status, to SUCCESS and to FAILED respectively, while
 * the plain constructors start at STARTING.
 */
package com.fentanix.engine.content.replication;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.engine.content.ExtConnector;

public class UploadResultEntry {
  public enum Status {
    STARTING, SUCCESS, FAILED
  }

  private Status _status = Status.STARTING;

  private ExtConnector _connector = null;
  private String _externalIdentity = null;
  private EngineRuntimeException _ert = null;

  public UploadResultEntry() {
    super();
    _status = Status.STARTING;
  }

  public UploadResultEntry(ExtConnector conn) {
    _status = Status.STARTING;
    _connector = conn;
  }

  public UploadResultEntry(ExtConnector conn, String identity) {
    _status = Status.SUCCESS;
    _connector = conn;
    _externalIdentity = identity;
  }

  public UploadResultEntry(ExtConnector conn, EngineRuntimeException ert) {
    _status = Status.FAILED;
    _connector = conn;
    _ert = ert;
  }

  /**
   * Protected so that classes in this package can read it; UploadResult.addResults files only
   * SUCCESS entries as succeeded, so an entry still at STARTING is counted as failed there.
   */
  protected Status getStatus() {
    return _status;
  }

  protected void setStatus(Status status) {
    this._status = status;
  }

  public ExtConnector getConnector() {
    return _connector;
  }

  public void setConnector(ExtConnector connector) {
    this._connector = connector;
  }

  public String getExternalIdentity() {
    return _externalIdentity;
  }

  public void setExternalIdentity(String identity) {
    _status = Status.SUCCESS;
    _externalIdentity = identity;
  }

  public EngineRuntimeException getEx() {
    return _ert;
  }

  public void setEx(EngineRuntimeException ert) {
    _status = Status.FAILED;
    this._ert = ert;
  }

  /**
   * Each part appears only when it is non-null, so an entry without an exception ends in a
   * trailing comma and space.
   */
  public String toString() {
    return ((_status != null) ? "status=" + _status + ", " : "") + ((_connector != null) ? "connector=" + _connector.getConnectorId() + ", " : "")
        + ((_externalIdentity != null) ? "externalIdentity=" + _externalIdentity + ", " : "") + ((_ert != null) ? "Exceptiont=" + _ert.getLocalizedMessage() : "");
  }

}
