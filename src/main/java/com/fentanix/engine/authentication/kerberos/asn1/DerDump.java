/*
 * Renders a Der tree as indented text, with one line per element giving a tag label, the content
 * length and a value. dump(Der) builds all the text in one StringBuffer through the recursive
 * dumpOne, and the stream overloads write that text. dumpOne handles the label and calls
 * dumpString or dumpOctets for the value. Each value column is aligned by padding from the offset
 * where the label starts. Octet content that parses as a Der is shown as a nested tree, and other
 * octets are shown as hex.
 */
package com.fentanix.engine.authentication.kerberos.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

/**
 * Convert a Der into readable ASN.1 dump.
 */
public class DerDump implements DerConstants {

  /**
   * Names are indexed by universal tag number, 0 through 30. Tags from 31 up are labelled
   * "UNIVERSAL-n" instead.
   */
  private static final String[] UNIVERSALS = {"UNIVERSAL-0",
      "Boolean", "Integer", "Bit String", "Octet String", "Null", 
      "Object Identifier", "Object Descriptor", "External", "Real", 
      "Enumerated", "Embedded PDV", "UTF8 String", "Relative OID",
      "UNIVERSAL-14", "UNIVERSAL-15", "Sequence", "Set", "Numeric String",
      "Printable String", "T61 String", "Videotex String", "IA5 String",
      "UTC Time", "Generalized Time", "Graphic String", "Visible String",
      "General String", "Universal String", "Character String", "BMP String"};
  private static final String CRLF = "\r\n";
  /**
   * Holds 40 spaces; the helpers append just enough of them to widen a short label to 40
   * characters before "= ", so a label of 17 characters gets 23 spaces.
   */
  private static char PAD[] = new char[40];
  static {
    Arrays.fill(PAD, ' ');
  }
  
  public DerDump() {
  }
  
  public static String dump(Der der) {
    StringBuffer buf = new StringBuffer();
    dumpOne(der, buf, 0);
    buf.append(CRLF);
    return buf.toString();
  }
  
  public static void dump(Der der, OutputStream out) {
    String s = dump(der);
    try {
      // An IOException is printed, not thrown, so the caller gets no sign that the write failed.
      out.write(s.getBytes("UTF-8"));
      out.flush();
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public static void dump(Der der, OutputStreamWriter out) {
    String s = dump(der);
    try {
      out.write(s, 0, s.length());
      out.flush();
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  private static void dumpOne(Der der, StringBuffer buf, int level) {
    for (int i = 0; i < level; ++i) {
      buf.append(".  ");
    }

    // Recorded after the ".  " indent, so the padding to 40 counts only the label and not the
    // nesting depth.
    int start = buf.length();
    String className = null;
    String uniName = null;
    int tagNum = -1;
    boolean isUniversal = true;
    // A nonzero class marks a tagged element, and its class is matched on the top two bits of the
    // int; a context-specific tag gets an empty class name and prints as "[3] ".
    if (der.getClassNum() != 0) {
      isUniversal = false;
      switch (der.getClassNum()) {
      case 0xC0000000: // private
        className = "PRIVATE ";
        break;
      case 0x40000000: // application
        className = "APPLICATION ";
        break;
      case 0x80000000: // context-specific
        className = "";
        break;
      default:
        break;
      }
      
      tagNum = der.getTagNum();
      if (der.isConstructed()) {
        Der ders[] = der.getRawConstructedContent();
        // A constructed tag that wraps exactly one universal element is shown as an explicit tag;
        // der switches to that inner element, so the size, type name and value below come from it.
        // Any other constructed tag is labelled IMPLICIT SEQUENCE.
        if (ders != null  &&  ders.length == 1  &&
            ders[0].getClassNum() == 0) {
          isUniversal = true;
          der = ders[0];
        }
        else {
          uniName = "IMPLICIT SEQUENCE";
        }
      }
      else {
        uniName = "IMPLICIT";
      }
    }
    
    if (className != null) {
      buf.append('[');
      buf.append(className);
      buf.append((new Integer(tagNum)).toString());
      buf.append("] ");
    }
    
    // Read after any switch to the inner element, so it is the inner element's length.
    int size = der.getContentLength();
    int uniNum = der.getTagNum();
    if (isUniversal) {
      // Tags 31 and above fall past the table and get a generic name.
      if (uniNum >= UNIVERSALS.length) {
        uniName = "UNIVERSAL-" + uniNum;
      }
      else if (uniNum < 10  &&  size == 0) {
        // This is a classic KerberosToken data thing
        uniName = "TOK-ID-" + uniNum;
        // Clearing the flag sends the element to dumpOctets instead of the type switch below.
        isUniversal = false;
      }
      else {
        uniName = UNIVERSALS[uniNum];
      }
    }
    if (uniName != null  &&  uniName.length() > 0) {
      buf.append(uniName);
      buf.append(' ');
    }
    
    buf.append('(');
    buf.append(size);
    buf.append((size == 1 ? " byte" : " bytes"));
    buf.append(") ");

    // Constructed elements print no value; each child is dumped one level deeper on its own lines.
    if (der.isConstructed()) {
      buf.append("-->");
      buf.append(CRLF);
      Der ders[] = der.getRawConstructedContent();
      for (int i = 0; i < ders.length; ++i) {
        dumpOne(ders[i], buf, level + 1);
      }
    }
    else  if (! isUniversal) {
      dumpOctets(buf, start, level, der.getRawContent());
    }
    else {
      // Universal types with no case, such as Null, Bit String or Octet String, reach the default
      // and print as octets.
      switch (uniNum) {
      case 1: // Boolean
        dumpString(buf, start, Boolean.toString(der.getBooleanContent()));
        break;
      default:
        dumpOctets(buf, start, level, der.getRawContent());
        break;
      case 2: // Integer
        dumpString(buf, start, der.getBigIntegerContent().toString());
        break;
      case 6: // Object Identifier
      case 13: // Relative OID
        dumpString(buf, start, "{" + der.getStringContent() + '}');
        break;
      case 12: // UTF8 String
      case 19: // Printable String
      case 20: // T61 String
      case 22: // IA5 String
      case 26: // Visible String
      case 27: // General String
      case 28: // Universal String
        dumpString(buf, start, "\"" + der.getStringContent() + '"');
        break;
      case 23: // UTC Time
      case 24: // Generalized Time
        dumpString(buf, start, der.getDateContent().toString());
        break;
      }
    }
  }

  private static void dumpOctets(StringBuffer buf, int start, int level,
      byte[] bytes)
  {
    buf.append(PAD, 0, Math.max(0, PAD.length - (buf.length() - start)));
    buf.append("= ");
    if (bytes != null  &&  bytes.length > 0) {
      Der inner = null;
      // Try to check to see if this is an embedded DER structure.
      try {
        // Any exception from parsing is ignored, so content that is not a valid Der falls through
        // to the hex output.
        inner = new Der(bytes);
      }
      catch (Exception dex) {
      }
      if (inner != null) {
        buf.append(">>>");
        buf.append(CRLF);
        // The opening and closing markers carry one "===" per level, so a nested dump can be
        // matched to its depth.
        for (int i = 0; i < level; ++i) {
          buf.append("===");
        }
        buf.append("=>>");
        buf.append(CRLF);
        dumpOne(inner, buf, level + 1);
        buf.append("<<=");
        for (int i = 0; i < level; ++i) {
          buf.append("===");
        }
        buf.append(CRLF);
      }
      else {
        // Under 32 bytes, n starts at -1, so the first byte gets n=0 and all bytes share the "= "
        // line. With 32 or more, n starts at the length, so the first byte forces a line break
        // after ">>>>" and each hex line then holds 32 bytes.
        int n = bytes.length;
        if (n < 32) {
          n = -1;
        }
        else {
          buf.append(">>>>");
        }
        for (int i = 0; i < bytes.length; ++i) {
          if (++n >= 32) {
            buf.append(CRLF);
            n = 0;
          }
          if (n > 0) {
            // Bytes are single-spaced, with two extra spaces before every fourth byte: "AA BB CC
            // DD   EE".
            if ((n & 0x03) == 0) {
              buf.append("  ");
            }
            buf.append(' ');
          }
          // The shift sign-extends negative bytes, and the 0x0F mask drops those bits; 0xA3 gives
          // b1=10, which prints 'A', and b2=3, which prints '3'.
          final int b1 = (bytes[i] >> 4) & 0x0F;
          final int b2 = (bytes[i] & 0x0F);
          buf.append((char) ((b1 < 10) ? (b1 + '0') : (b1 + 'A' - 10)));
          buf.append((char) ((b2 < 10) ? (b2 + '0') : (b2 + 'A' - 10)));
        }
      }
    }
    buf.append(CRLF);
  }

  private static void dumpString(StringBuffer buf, int start, String content) {
    buf.append(PAD, 0, Math.max(0, PAD.length - (buf.length() - start)));
    buf.append("= ");
    // Null or empty content leaves the value blank after "= ".
    if (content != null  &&  content.length() > 0) {
      buf.append(content);
    }
    buf.append(CRLF);
  }
  
}
