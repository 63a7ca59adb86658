/*
 * Contract for types that write themselves to a DataOutputStream and read themselves back from a
 * DataInputStream, using the given character set.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

public abstract interface FN_IS_Serializable extends Serializable
{
  public abstract void serialize(DataOutputStream dos, String charSetEncoding)
    throws FN_IS_RPCException;

  public abstract void deSerialize(DataInputStream dis, String charSetEncoding)
    throws FN_IS_RPCException;
}
