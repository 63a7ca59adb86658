/*
 * Holds one typed value whose kind is picked by a numeric type code, and moves it over a data
 * stream as that code followed by the value. Every method branches on m_valueType and works on the
 * wrapper field that code selects. Codes 66 and 68 share m_int, codes 52, 67 and 69 share
 * m_cardinal, and codes 55, 56 and 57 share m_date. A second serialize and deSerialize pair,
 * taking an extra length argument, carries an access-restrictions value instead, and the
 * isSECAccess flag set by that deSerialize makes getValue and toString report m_accessRights for
 * code 50. setValueType must be called before setValue, because setValue casts by the current
 * code.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

public class FN_IS_INX_IndexChoice
  implements FN_IS_Serializable
{
  /**
   * Only the field named by m_valueType is meaningful at a time; the other wrapper fields keep
   * whatever earlier calls left in them and are neither cleared nor written.
   */
  private FN_IS_Boolean m_boolean = null;

  private FN_IS_Cardinal m_cardinal = null;

  private FN_IS_LongCardinal m_long = null;

  private FN_IS_String m_string = null;

  private FN_IS_FPNumber m_fpNum = null;

  private FN_IS_Time m_time = null;

  private FN_IS_Date m_date = null;

  private FN_IS_Integer m_int = null;

  private FN_IS_LongInteger m_longInt = null;

  /**
   * Filled from the stream by the three-argument deSerialize and written by the three-argument
   * serialize; setValue never assigns it.
   */
  private FN_IS_SEC_AccessRestrictions m_accessRights = null;

  /**
   * Set true only after the three-argument deSerialize reads m_accessRights, and set false at the
   * start of each serialize method. While true, getValue and toString use m_accessRights instead
   * of m_string for code 50. The two-argument deSerialize leaves it unchanged.
   */
  private boolean isSECAccess = false;

  /**
   * Type code that picks the active field. When null, the two-argument serialize throws, getValue
   * returns a plain Object, getLength returns 0, toString returns a single space and setValue does
   * nothing.
   */
  private FN_IS_Cardinal m_valueType = null;

  /**
   * Writes the type code, then the selected wrapper. A field that is still null is first replaced
   * by a default-constructed wrapper, so an unset value goes out as that wrapper's default instead
   * of failing. Code 48 and any code not listed write the type code alone.
   */
  public void serialize(DataOutputStream dos, String charSetEncoding)
    throws FN_IS_RPCException
  {
    // Clearing the flag here means getValue and toString go back to m_string for code 50 after any
    // serialize, even if the three-argument deSerialize filled m_accessRights earlier.
    this.isSECAccess = false;

    if (this.m_valueType != null) {
      this.m_valueType.serialize(dos, charSetEncoding);

      if (this.m_valueType.getCardinal() == 65)
      {
        if (this.m_boolean == null) {
          this.m_boolean = new FN_IS_Boolean();
        }
        this.m_boolean.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 66)
      {
        // Code 68 writes through the same m_int object as code 66, so a value stored under one
        // code is sent unchanged under the other; only the preceding type code differs.
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        this.m_int.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 67)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        this.m_cardinal.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 68)
      {
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        this.m_int.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 69)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        this.m_cardinal.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 70)
      {
        if (this.m_longInt == null) {
          this.m_longInt = new FN_IS_LongInteger();
        }
        this.m_longInt.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 71)
      {
        if (this.m_long == null) {
          this.m_long = new FN_IS_LongCardinal();
        }
        this.m_long.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 49)
      {
        if (this.m_fpNum == null) {
          this.m_fpNum = new FN_IS_FPNumber();
        }
        this.m_fpNum.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 50)
      {
        // Code 50 always writes m_string here, never m_accessRights; the access restrictions go
        // out only through the three-argument serialize.
        if (this.m_string == null) {
          this.m_string = new FN_IS_String();
        }
        this.m_string.serialize(dos, charSetEncoding);
      }
      else if ((this.m_valueType.getCardinal() == 56) || (this.m_valueType.getCardinal() == 55) || (this.m_valueType.getCardinal() == 57))
      {
        // Codes 55, 56 and 57 all go through the one m_date object, so only the type code written
        // before it tells them apart.
        if (this.m_date == null) {
          this.m_date = new FN_IS_Date();
        }
        this.m_date.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 51)
      {
        if (this.m_time == null) {
          this.m_time = new FN_IS_Time();
        }
        this.m_time.serialize(dos, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 52)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        this.m_cardinal.serialize(dos, charSetEncoding);
      } else if (this.m_valueType.getCardinal() == 48);
    } else {
      // Without a type code nothing is written; the localized message for IS_SSI_5121 is logged
      // and thrown as an FN_IS_RPCException.
      String exceptionMsg = FN_IS_RPC_LocaleException.findMessage("IS_SSI_5121", null, "serialize()");
      FN_IS_RPCException rpcEx = new FN_IS_RPCException(exceptionMsg, "IS_SSI_5121");
      FN_IS_RPC_Logging.writeLog("", rpcEx);
      throw rpcEx;
    }
  }

  /**
   * Reads the type code, then only the value for that code, into the matching field; the stream
   * must hold the code followed by the value, as the two-argument serialize writes them. Fields
   * for other codes keep their earlier contents. isSECAccess is not touched, so an instance reused
   * after the three-argument deSerialize still reports m_accessRights for code 50.
   */
  public void deSerialize(DataInputStream dis, String charSetEncoding)
    throws FN_IS_RPCException
  {
    this.m_valueType = new FN_IS_Cardinal(FN_IS_RPC_Util.readCardinal(dis));

    // Always true, since m_valueType was just assigned a new object. A code of 48 or any unlisted
    // code consumes nothing beyond the type code.
    if (this.m_valueType != null) {
      if (this.m_valueType.getCardinal() == 65)
      {
        if (this.m_boolean == null) {
          this.m_boolean = new FN_IS_Boolean();
        }
        this.m_boolean.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 66)
      {
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        this.m_int.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 67)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        this.m_cardinal.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 68)
      {
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        this.m_int.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 69)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        this.m_cardinal.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 70)
      {
        if (this.m_longInt == null) {
          this.m_longInt = new FN_IS_LongInteger();
        }
        this.m_longInt.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 71)
      {
        if (this.m_long == null) {
          this.m_long = new FN_IS_LongCardinal();
        }
        this.m_long.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 49)
      {
        if (this.m_fpNum == null) {
          this.m_fpNum = new FN_IS_FPNumber();
        }
        this.m_fpNum.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 50)
      {
        if (this.m_string == null) {
          this.m_string = new FN_IS_String();
        }
        this.m_string.deSerialize(dis, charSetEncoding);
      }
      else if ((this.m_valueType.getCardinal() == 56) || (this.m_valueType.getCardinal() == 55) || (this.m_valueType.getCardinal() == 57))
      {
        if (this.m_date == null) {
          this.m_date = new FN_IS_Date();
        }
        this.m_date.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 51)
      {
        if (this.m_time == null) {
          this.m_time = new FN_IS_Time();
        }
        this.m_time.deSerialize(dis, charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 52)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        this.m_cardinal.deSerialize(dis, charSetEncoding);
      } else if (this.m_valueType.getCardinal() == 48);
    }
  }

  /**
   * Returns the wrapper for the current code, creating a default one if the field is null. The
   * caller receives the stored object itself, so changes made to it show up in later serialize
   * calls. When m_valueType is null, or the code is 48 or unlisted, the result is a fresh plain
   * Object, not null.
   */
  public Object getValue()
  {
    Object value = new Object();
    if (this.m_valueType != null) {
      if (this.m_valueType.getCardinal() == 65)
      {
        if (this.m_boolean == null) {
          this.m_boolean = new FN_IS_Boolean();
        }
        value = this.m_boolean;
      }
      else if (this.m_valueType.getCardinal() == 66)
      {
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        value = this.m_int;
      }
      else if (this.m_valueType.getCardinal() == 67)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        value = this.m_cardinal;
      }
      else if (this.m_valueType.getCardinal() == 68)
      {
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        value = this.m_int;
      }
      else if (this.m_valueType.getCardinal() == 69)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        value = this.m_cardinal;
      }
      else if (this.m_valueType.getCardinal() == 70)
      {
        if (this.m_longInt == null) {
          this.m_longInt = new FN_IS_LongInteger();
        }
        value = this.m_longInt;
      }
      else if (this.m_valueType.getCardinal() == 71)
      {
        if (this.m_long == null) {
          this.m_long = new FN_IS_LongCardinal();
        }
        value = this.m_long;
      }
      else if (this.m_valueType.getCardinal() == 49)
      {
        if (this.m_fpNum == null) {
          this.m_fpNum = new FN_IS_FPNumber();
        }
        value = this.m_fpNum;
      }
      else if (this.m_valueType.getCardinal() == 50)
      {
        // For code 50 the flag decides the result type: after the three-argument deSerialize this
        // returns an FN_IS_SEC_AccessRestrictions, otherwise an FN_IS_String, so callers must
        // check the runtime type before casting.
        if (!this.isSECAccess)
        {
          if (this.m_string == null) {
            this.m_string = new FN_IS_String();
          }
          value = this.m_string;
        } else {
          if (this.m_accessRights == null) {
            this.m_accessRights = new FN_IS_SEC_AccessRestrictions();
          }
          value = this.m_accessRights;
        }
      }
      else if ((this.m_valueType.getCardinal() == 56) || (this.m_valueType.getCardinal() == 55) || (this.m_valueType.getCardinal() == 57))
      {
        if (this.m_date == null) {
          this.m_date = new FN_IS_Date();
        }
        value = this.m_date;
      }
      else if (this.m_valueType.getCardinal() == 51)
      {
        if (this.m_time == null) {
          this.m_time = new FN_IS_Time();
        }
        value = this.m_time;
      }
      else if (this.m_valueType.getCardinal() == 52)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        value = this.m_cardinal;
      } else if (this.m_valueType.getCardinal() == 48);
    }

    return value;
  }

  /**
   * Stores the argument in the field the current code selects, so set the code first. A value of
   * the wrong wrapper type throws ClassCastException. A null is stored and later replaced by a
   * default in serialize. With no code or an unlisted one the value is dropped.
   */
  public void setValue(Object value)
  {
    if (this.m_valueType != null)
      if (this.m_valueType.getCardinal() == 65)
      {
        this.m_boolean = ((FN_IS_Boolean)value);
      }
      else if (this.m_valueType.getCardinal() == 66)
      {
        this.m_int = ((FN_IS_Integer)value);
      }
      else if (this.m_valueType.getCardinal() == 67)
      {
        this.m_cardinal = ((FN_IS_Cardinal)value);
      }
      else if (this.m_valueType.getCardinal() == 68)
      {
        this.m_int = ((FN_IS_Integer)value);
      }
      else if (this.m_valueType.getCardinal() == 69)
      {
        this.m_cardinal = ((FN_IS_Cardinal)value);
      }
      else if (this.m_valueType.getCardinal() == 70)
      {
        this.m_longInt = ((FN_IS_LongInteger)value);
      }
      else if (this.m_valueType.getCardinal() == 71)
      {
        this.m_long = ((FN_IS_LongCardinal)value);
      }
      else if (this.m_valueType.getCardinal() == 49)
      {
        this.m_fpNum = ((FN_IS_FPNumber)value);
      }
      else if (this.m_valueType.getCardinal() == 50)
      {
        // Code 50 always sets m_string, even while isSECAccess is true; this method never changes
        // m_accessRights.
        this.m_string = ((FN_IS_String)value);
      }
      else if ((this.m_valueType.getCardinal() == 56) || (this.m_valueType.getCardinal() == 55) || (this.m_valueType.getCardinal() == 57))
      {
        this.m_date = ((FN_IS_Date)value);
      }
      else if (this.m_valueType.getCardinal() == 51)
      {
        this.m_time = ((FN_IS_Time)value);
      }
      else if (this.m_valueType.getCardinal() == 52)
      {
        this.m_cardinal = ((FN_IS_Cardinal)value);
      }
  }

  public FN_IS_Cardinal getValueType()
  {
    return this.m_valueType;
  }

  /**
   * The object is kept by reference, so changing its number afterwards changes which branch every
   * method takes.
   */
  public void setValueType(FN_IS_Cardinal valueTyp)
  {
    this.m_valueType = valueTyp;
  }

  /**
   * Returns the byte size of what the two-argument serialize writes: the selected wrapper's length
   * plus the type code's own length. Like getValue, it creates default wrappers for null fields.
   * Code 48, unlisted codes and a null type give 0.
   */
  public int getLength(String charSetEncoding)
  {
    int length = 0;
    if (this.m_valueType != null) {
      if (this.m_valueType.getCardinal() == 65)
      {
        if (this.m_boolean == null) {
          this.m_boolean = new FN_IS_Boolean();
        }
        length = length + this.m_boolean.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 66)
      {
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        length = length + this.m_int.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 67)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        length = length + this.m_cardinal.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 68)
      {
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        length = length + this.m_int.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 69)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        length = length + this.m_cardinal.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 70)
      {
        if (this.m_longInt == null) {
          this.m_longInt = new FN_IS_LongInteger();
        }
        length = length + this.m_longInt.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 71)
      {
        if (this.m_long == null) {
          this.m_long = new FN_IS_LongCardinal();
        }
        length = length + this.m_long.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 49)
      {
        if (this.m_fpNum == null) {
          this.m_fpNum = new FN_IS_FPNumber();
        }
        length = length + this.m_fpNum.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 50)
      {
        if (this.m_string == null) {
          this.m_string = new FN_IS_String();
        }
        // Bytes are counted after encoding with charSetEncoding. If m_valueType.getLength returns
        // 2, a 3-byte string gives 3 + 2 + 2 = 7, which the check below rounds up to 8, while a
        // 4-byte string gives 8 unchanged. An unsupported encoding name throws before the sum is
        // stored, so the result stays 0.
        try {
          // string bytes plus type and a 2-byte length, padded to an even size
          length += this.m_string.getString().getBytes(charSetEncoding).length + this.m_valueType.getLength(charSetEncoding) + 2;
          // The parity test is on the whole total, type code included, because length was 0 before
          // this branch.
          if (length % 2 != 0)
            length++;
        }
        catch (UnsupportedEncodingException ex) {
        }
      } else if ((this.m_valueType.getCardinal() == 56) || (this.m_valueType.getCardinal() == 55) || (this.m_valueType.getCardinal() == 57))
      {
        if (this.m_date == null) {
          this.m_date = new FN_IS_Date();
        }
        length = length + this.m_date.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 51)
      {
        if (this.m_time == null) {
          this.m_time = new FN_IS_Time();
        }
        length = length + this.m_time.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      }
      else if (this.m_valueType.getCardinal() == 52)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        length = length + this.m_cardinal.getLength(charSetEncoding) + this.m_valueType.getLength(charSetEncoding);
      } else if (this.m_valueType.getCardinal() == 48);
    }

    return length;
  }

  /**
   * Reads the type code, then an access-restrictions value whatever that code is; the length
   * argument is not used. The code read here is stored, so later branching in other methods still
   * depends on it.
   */
  public void deSerialize(DataInputStream dis, int length, String charSetEncoding)
    throws FN_IS_RPCException
  {
    this.m_valueType = new FN_IS_Cardinal(FN_IS_RPC_Util.readCardinal(dis));
    // An existing m_accessRights object is reused and read into rather than replaced.
    if (this.m_accessRights == null) {
      this.m_accessRights = new FN_IS_SEC_AccessRestrictions();
    }
    this.m_accessRights.deSerialize(dis, charSetEncoding);

    // the string only holds zero bytes; the actual value is kept in m_accessRights
    byte[] sec_length = new byte[12];
    try
    {
      // If building the string fails, the exception is ignored and m_string keeps its previous
      // value.
      this.m_string = new FN_IS_String(new String(sec_length, "UTF-8"));
    } catch (Exception exception) {
    }
    // Set last, after the value has been read, so if reading m_accessRights throws, the flag keeps
    // its earlier value.
    this.isSECAccess = true;
  }

  /**
   * Counterpart of the three-argument deSerialize: writes the type code and then m_accessRights,
   * never m_string. It writes nothing and raises no error when m_valueType, m_string or
   * m_accessRights is null.
   * The length argument is not used.
   */
  public void serialize(DataOutputStream dos, int length, String charSetEncoding)
    throws FN_IS_RPCException
  {
    // Clearing the flag first means that after this call getValue and toString report m_string for
    // code 50 until the next three-argument deSerialize.
    this.isSECAccess = false;

    if ((this.m_valueType != null) && (this.m_string != null) && (this.m_accessRights != null)) {
      this.m_valueType.serialize(dos, charSetEncoding);
      this.m_accessRights.serialize(dos, charSetEncoding);
    }
  }

  /**
   * Builds a multi-line dump of the type code and the active value, creating default wrappers as
   * getValue does; with no type code it returns a single space. For code 50 the flag chooses
   * between the string text and m_accessRights.toString().
   */
  public String toString()
  {
    String message = " ";

    if (this.m_valueType != null) {
      message = "\n      FN_IS_INX_IndexChoice     ";
      message = message + "\n      m_valueType             " + this.m_valueType.getCardinal() + "\n";

      if (this.m_valueType.getCardinal() == 65)
      {
        if (this.m_boolean == null) {
          this.m_boolean = new FN_IS_Boolean();
        }
        message = message + "      m_boolean            " + this.m_boolean.getBoolean() + "\n";
      } else if (this.m_valueType.getCardinal() == 66)
      {
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        message = message + "      m_int                 " + this.m_int.getInteger() + "\n";
      } else if (this.m_valueType.getCardinal() == 67)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        message = message + "      m_cardinal            " + this.m_cardinal.getCardinal() + "\n";
      } else if (this.m_valueType.getCardinal() == 68)
      {
        if (this.m_int == null) {
          this.m_int = new FN_IS_Integer();
        }
        message = message + "      m_int            " + this.m_int.getInteger() + "\n";
      } else if (this.m_valueType.getCardinal() == 69)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        message = message + "      m_cardinal            " + this.m_cardinal.getCardinal() + "\n";
      } else if (this.m_valueType.getCardinal() == 70)
      {
        if (this.m_longInt == null) {
          this.m_longInt = new FN_IS_LongInteger();
        }
        message = message + "      m_longInt            " + this.m_longInt.getLongInteger() + "\n";
      } else if (this.m_valueType.getCardinal() == 71)
      {
        if (this.m_long == null) {
          this.m_long = new FN_IS_LongCardinal();
        }
        message = message + "      m_long            " + this.m_long.getLongCardinal() + "\n";
      } else if (this.m_valueType.getCardinal() == 49)
      {
        if (this.m_fpNum == null) {
          this.m_fpNum = new FN_IS_FPNumber();
        }
        message = message + "      m_fpNum            " + this.m_fpNum.getBigDecimal() + "\n";
      } else if (this.m_valueType.getCardinal() == 50)
      {
        if (!this.isSECAccess)
        {
          if (this.m_string == null) {
            this.m_string = new FN_IS_String();
          }
          message = message + "      m_string            " + this.m_string.getString() + "\n";
        } else {
          if (this.m_accessRights == null) {
            this.m_accessRights = new FN_IS_SEC_AccessRestrictions();
          }
          message = message + "      m_accessRights            " + this.m_accessRights.toString() + "\n";
        }
      }
      else if ((this.m_valueType.getCardinal() == 56) || (this.m_valueType.getCardinal() == 55) || (this.m_valueType.getCardinal() == 57))
      {
        if (this.m_date == null) {
          this.m_date = new FN_IS_Date();
        }
        message = message + "      m_date            " + this.m_date.getDate() + "\n";
      } else if (this.m_valueType.getCardinal() == 51)
      {
        if (this.m_time == null) {
          this.m_time = new FN_IS_Time();
        }
        message = message + "      m_time            " + this.m_time.getTime() + "\n";
      } else if (this.m_valueType.getCardinal() == 52)
      {
        if (this.m_cardinal == null) {
          this.m_cardinal = new FN_IS_Cardinal();
        }
        message = message + "      m_cardinal            " + this.m_cardinal.getCardinal() + "\n";
      }
      message = message + "      FN_IS_INX_IndexChoice     ";
    }

    return message;
  }
}
