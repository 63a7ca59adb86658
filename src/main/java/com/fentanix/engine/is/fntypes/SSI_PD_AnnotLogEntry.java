/*
 * Holds one annotation log record and turns it to and from a byte stream, and converts the
 * record's tagged binary annotation payload into an FnAnno/PropDesc XML string. deSerialize reads
 * the fixed fields, then the raw payload. Unless the page number is 0xFFFF, it calls
 * parse_anno_bytes, which walks the payload's tags and builds the XML into m_anno_xml_string.
 * getAnnoContent then serves that XML as UTF-8 bytes. The handle and doc id stored by deSerialize
 * are read later by parse_anno_bytes through computeSyntheticGUID, so they must be set before
 * parsing. serialize writes only the numeric header fields and the error tuple, with the two dates
 * added in bidi mode.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.ssi.SSI_Handle;
import com.fentanix.engine.is.ssi.util.FN_IS_Encoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SSI_PD_AnnotLogEntry implements FN_IS_Serializable
{
	private static final long serialVersionUID = 5284894728271048049L;

	//----    data members directly related to protocol showing up in the log record  ----
	private FN_IS_LongCardinal  m_SeqNumMs  = new FN_IS_LongCardinal();
	/**
	 * The two sequence numbers are the first two values on the wire in both serialize and
	 * deSerialize, most significant part first.
	 */
	private FN_IS_LongCardinal  m_SeqNumLs  = new FN_IS_LongCardinal();

	private FN_IS_LongCardinal   m_DocId       = new FN_IS_LongCardinal();
	/**
	 * Starts at 0 so that toString and serialize work on an entry that was never deserialized.
	 */
	private FN_IS_LongCardinal   m_SSN         = new FN_IS_LongCardinal(0L);
	private FN_IS_LongCardinal  m_annot_id    = new FN_IS_LongCardinal(0L);
	
	/**
	 * Read and written between the annotation id and the page number, so its position in the field
	 * order is fixed.
	 */
	private FN_IS_Cardinal m_ce_os_id = new FN_IS_Cardinal();

	/**
	 * deSerialize compares this value with 0xFFFF and skips payload parsing on a match, which
	 * leaves m_anno_xml_string unchanged.
	 */
	private FN_IS_Cardinal      m_page         = new FN_IS_Cardinal(0);
	private FN_IS_Cardinal      m_action       = new FN_IS_Cardinal();
	/**
	 * Raw tagged payload: records of a 1-byte tag, a 2-byte big-endian unsigned length, then the
	 * tag's data. It is filled by deSerialize and consumed only by parse_anno_bytes.
	 */
	private FN_IS_ByteArray     m_anno_bytes   = new FN_IS_ByteArray();

	/**
	 * Stays null until parse_anno_bytes finishes without error, and getAnnoContent returns null
	 * while it is null.
	 */
	private String m_anno_xml_string = null;
	
	/**
	 * The three security strings are always read as UTF-8, whatever charSetEncoding the caller
	 * passes, and serialize does not write them.
	 */
	private FN_IS_String        m_sec_read     = new FN_IS_String();
	private FN_IS_String        m_sec_write    = new FN_IS_String();
	private FN_IS_String        m_sec_ax       = new FN_IS_String();
	/**
	 * serialize writes this tuple, but deSerialize does not read one and replaces it with an empty
	 * tuple.
	 */
	private FN_IS_ErrorTuple    m_agent_err    = new FN_IS_ErrorTuple();
	
	/**
	 * Both dates hold seconds: parse_anno_bytes multiplies them by 1000 before formatting. They
	 * are on the wire only in bidi mode, and a non-bidi deSerialize resets them to 0.
	 */
	private FN_IS_LongCardinal  m_create_date  = new FN_IS_LongCardinal(0L);
	private FN_IS_LongCardinal  m_modify_date  = new FN_IS_LongCardinal(0L);
	
	/**
	 * Set only by the four-argument deSerialize. When it is null, parse_anno_bytes leaves out
	 * F_ANNOTATEDID.
	 */
	private SSI_Handle m_handle = null;
	
	//----    constants     ----
	public static final int ACTION_INSERT = 1;
	public static final int ACTION_EXPORT = 2;
	public static final int ACTION_DELETE = 3;
	public static final int ACTION_UPDATE = 4;
	
	public static final int MAX_CE_RETURN_RECORDS = 500;
	
	private final static String m_ClassName = "SSI_PD_AnnotLogEntry";
	
  //----    getter and setter operations        ----
  public FN_IS_LongCardinal getSeqNumMs() { return m_SeqNumMs; }
	/**
	 * Each setter wraps the primitive in a new holder, while each getter returns the held object
	 * itself. deSerialize fills the current holders in place, so a holder obtained earlier sees
	 * later reads unless a setter has replaced it.
	 */
	public void setSeqNumMs(long seqNumMs) { m_SeqNumMs = new FN_IS_LongCardinal(seqNumMs);}
  public FN_IS_LongCardinal getSeqNumLs() { return m_SeqNumLs; }
	public void setSeqNumLs(long seqNumLs) { m_SeqNumLs = new FN_IS_LongCardinal(seqNumLs);}
  public FN_IS_Cardinal    getAction(){return m_action;}
	public void setAction(int action){ m_action = new FN_IS_Cardinal(action);}
  public FN_IS_LongCardinal    getCreateDate(){return m_create_date;}
	public void setCreateDate(long createDate){ m_create_date = new FN_IS_LongCardinal(createDate);}
  public FN_IS_LongCardinal    getModifyDate(){return m_modify_date;}
	public void setModifyDate(long modifyDate){ m_modify_date = new FN_IS_LongCardinal(modifyDate);}
  public FN_IS_LongCardinal getDocId() { return m_DocId; }
	public void setDocId(long doc_id){ m_DocId = new FN_IS_LongCardinal(doc_id);}
  public FN_IS_Cardinal    getPage(){return m_page;}
	public void setPage(int page_num){ m_page = new FN_IS_Cardinal(page_num);}
  public FN_IS_LongCardinal getSSN() { return m_SSN; }
	public void setSSN(long ssn){ m_SSN = new FN_IS_LongCardinal(ssn);}
  public FN_IS_LongCardinal getAnnotId() { return m_annot_id; }
	public void setAnnotId(long annotId){ m_annot_id = new FN_IS_LongCardinal(annotId);}
  public FN_IS_String      getSecRead(){return m_sec_read;}
	public void setSecRead(FN_IS_String read_dn){ m_sec_read =read_dn;}
  public FN_IS_String      getSecWrite(){return m_sec_write;}
	public void setSecWrite(FN_IS_String write_dn){ m_sec_write =write_dn;}
  public FN_IS_String      getSecAx(){return m_sec_ax;}
	public void setSecAx(FN_IS_String ax_dn){ m_sec_ax =ax_dn;}
  public FN_IS_Cardinal   getCeOsId(){return m_ce_os_id;}
	public void setCeOsId(int os_id){ m_ce_os_id = new FN_IS_Cardinal(os_id);}
  public FN_IS_ErrorTuple  getErr(){return m_agent_err;}
	public void setErr(FN_IS_ErrorTuple err){ m_agent_err = err;}
	/**
	 * Returns null if no XML has been built, for example when the page was 0xFFFF or parsing
	 * failed. Otherwise it returns a fresh stream over the XML's UTF-8 bytes on every call.
	 */
	public InputStream getAnnoContent()
	{
		InputStream is = null;
		if (m_anno_xml_string != null)
		{
			try {
				byte [] b = m_anno_xml_string.getBytes("UTF-8");
				is = new ByteArrayInputStream(b);
			} catch (java.io.UnsupportedEncodingException uee) {
				// impossible, UTF-8 should have been supported
				System.out.println("getAnnoContent: impossible: UTF-8 not supported");
			}
		}
		return is;
	}
	    
  //----    Serializable Operations   ----
	
	@Override
	public void serialize(DataOutputStream dos, String charSetEncoding)
	throws FN_IS_RPCException { 
		// The interface form always uses non-bidi layout, so the two dates are not written.
		this.serialize(dos, false, charSetEncoding);
	}
	
	/**
	 * Writes the fields in the same order deSerialize reads its header, ending with the error
	 * tuple and, in bidi mode, the create and modify dates. Any write failure is logged under
	 * IS_SSI_5006 and rethrown as a new exception carrying the localized message.
	 */
	public void 
	serialize(DataOutputStream dos, boolean bidi, String charSetEncoding)
	throws FN_IS_RPCException
	{
		final String methodName = "serialize";
		try
		{
			m_SeqNumMs.serialize(dos, charSetEncoding);
			m_SeqNumLs.serialize(dos, charSetEncoding);
			m_DocId.serialize(dos, charSetEncoding);
			m_SSN.serialize(dos, charSetEncoding);
			m_annot_id.serialize(dos, charSetEncoding);
			m_ce_os_id.serialize(dos, charSetEncoding);
			m_page.serialize(dos, charSetEncoding);
			m_action.serialize(dos, charSetEncoding);
			m_agent_err.serialize(dos, charSetEncoding);
      // The dates come last, so a reader must know the bidi flag in advance to consume them.
      if (bidi) {
    	  m_create_date.serialize(dos, charSetEncoding);
			  m_modify_date.serialize(dos, charSetEncoding);
      }
		}
		catch( FN_IS_RPCException ioe ){
			// context logging
			FN_IS_RPC_Logging.writeLog("IS_SSI_5006", ioe, "SSI_PD_AnnotLogEntry: " + methodName + "()");
			// elementary logging of connection error
			FN_IS_RPCException rpce = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006", ioe));
			throw rpce;
		}
		return;
	}
				
	@Override
	public void
	deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
	{
		// Passes no handle and non-bidi mode, so the XML gets no F_ANNOTATEDID or date attributes,
		// and both dates are reset to 0.
		this.deSerialize(dis, null, false, charSetEncoding);
	}
	
	/**
	 * Reads the header fields, optional dates, the payload, then three security strings, in this
	 * fixed order. Any failure, including a parse error, is logged under IS_SSI_5007 and rethrown
	 * as a new exception, so fields read before the failure keep their new values.
	 */
	public void deSerialize(DataInputStream dis, SSI_Handle h, boolean bidi,
			String charSetEncoding) throws FN_IS_RPCException {
		final String methodName = "deSerialize";
		// Stored before any read because parse_anno_bytes, called mid-stream, needs the handle for
		// computeSyntheticGUID.
		m_handle = h;
		try
		{
			m_SeqNumMs.deSerialize(dis, charSetEncoding);
			m_SeqNumLs.deSerialize(dis, charSetEncoding);
			m_DocId.deSerialize(dis, charSetEncoding);
			m_SSN.deSerialize(dis, charSetEncoding);
			m_annot_id.deSerialize(dis, charSetEncoding);
			m_ce_os_id.deSerialize(dis, charSetEncoding);
			m_page.deSerialize(dis, charSetEncoding);
			m_action.deSerialize(dis, charSetEncoding);
      if (bidi) {
    	  m_create_date.deSerialize(dis, charSetEncoding);
			  m_modify_date.deSerialize(dis, charSetEncoding);
      }
      else {
          // Fresh zero holders replace any dates from a previous record, so the object can be
          // reused across reads.
          m_create_date = new FN_IS_LongCardinal(0L) ;
          m_modify_date = new FN_IS_LongCardinal(0L) ;
      }
			                                             
			// The payload must be read before the security strings because it sits between them on
			// the wire, even when parsing is then skipped.
			m_anno_bytes.deSerialize(dis, charSetEncoding);
			// Parsing happens before the security strings are read. A malformed payload therefore
			// aborts the whole record and leaves the rest of the stream unread.
			if (m_page.getCardinal() != 0xFFFF) {
			  parse_anno_bytes(bidi, charSetEncoding);
			}
			// Fixed UTF-8 here, unlike the payload text, which is decoded with charSetEncoding.
			m_sec_read.deSerialize(dis, "UTF-8");
			m_sec_write.deSerialize(dis, "UTF-8");
			m_sec_ax.deSerialize(dis, "UTF-8");
			
			// reset the agent error to a fresh tuple
			m_agent_err = new FN_IS_ErrorTuple(); 
		}
		catch( FN_IS_RPCException ioe ){
			// context logging
			FN_IS_RPC_Logging.writeLog("IS_SSI_5007", ioe, "SSI_PD_AnnotLogEntry: " + methodName + "()");
			// elementary logging of connection error
			FN_IS_RPCException rpce = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007", ioe));
			throw rpce;
		}
		
		return;
	}

	/**
	 * Walks the payload tag by tag, adding attributes to the PropDesc start tag as they appear.
	 * Attributes that may get class-dependent defaults (size, class name, font, line) are held in
	 * variables and added after the loop. When no recognized class id is found, the class is
	 * inferred from the tags seen, and if none applies the method throws. Only a complete run
	 * stores the result in m_anno_xml_string.
	 */
	void parse_anno_bytes(Boolean bidi, String charSetEncoding)
	throws FN_IS_RPCException
	{
		boolean propAnno = false;
		
		// Parses a private stream over the payload, so m_anno_bytes and the outer stream are left
		// untouched.
		ByteArrayInputStream bais = new ByteArrayInputStream(m_anno_bytes.getBytes());
		DataInputStream dis = new DataInputStream(bais);
		
		// The start tag is left open so that later code can keep adding attributes until the
		// closing ">" is written after the loop.
		StringBuffer sb = new StringBuffer("<FnAnno><PropDesc");
		
		String CLASSNAME = null;
		
		String width = null;
		String height = null;
		String classname = null;
		String font_size = null;
		String font_bold = null;
		String font_italic = null;
		String font_underline = null;
		String font_strikethrough = null;
		String line_style = null;
		String line_backmode = null;
		StringBuffer text = null;
		StringBuffer points = null;
		StringBuffer custom = null;
		
		boolean isText = false;
		boolean hasText = false;
		boolean isStickyNote = false;
		boolean isHighlight = false;
		boolean isArrow = false;
		boolean isStamp = false;
		boolean isPen = false;
		boolean hasClassId = false;
		
		try
		{
			// available() on a byte array stream is the exact number of unread bytes, so the loop
			// runs until the payload is used up.
			while (dis.available() > 0)
			{
				// DataInputStream reads big-endian, so the length bytes 0x00 0x06 give 6.
				int tag = dis.read();
				int tagLength = dis.readUnsignedShort();
				switch (tag)
				{
					case 0x01:
						// Positions are signed shorts in hundredths, for example 250 becomes
						// F_LEFT="2.5".
						double dleft = dis.readShort()/100.0;
						double dtop = dis.readShort()/100.0;
						
						sb.append(" F_LEFT=\"" + dleft + '\"');
						sb.append(" F_TOP=\"" + dtop + '\"');
						break;
					case 0x02:
						isStickyNote = true;
						// line foldable flag and spine width are skipped
						dis.readShort();
						dis.readShort();
						break;
					case 0x03:
						// The text tag reads exactly tagLength bytes, which then pass through the
						// zero-to-newline step, decoding and hex conversion below.
						byte textData[] = new byte[tagLength];
						boolean Workplace_format = true;
						hasText = true;
						dis.read(textData);
						if (Workplace_format)
						{
							// Each zero byte becomes 10 (line feed), so separated lines survive
							// decoding as newline characters.
							for (int i = 0; i < textData.length; i++)
							{
								if (textData[i] == 0)
									textData[i] = 10;
							}
							StringBuffer s1 = new StringBuffer();
							FN_IS_Encoder encoder = FN_IS_Encoder.getInstance();
							// Decoded with the caller's charSetEncoding, unlike the security
							// strings.
							String s2 = encoder.convertToString(charSetEncoding,textData,false);
							for (int i = 0, n = s2.length();i < n; i++)
							{
								// Each character is written as four uppercase hex digits, for
								// example "Hi" becomes "00480069", matching the Encoding="unicode"
								// marker.
								append4(s1, s2.charAt(i));
							}
							
							text = new StringBuffer();
							text.append("<F_TEXT Encoding=\"unicode\">" + new String(s1) + "</F_TEXT>");
						}
						else
						{
							for (int i = 0; i < textData.length; i++)
							{
								if (textData[i] == 0)
									textData[i] = 13;
							}
							StringBuffer s1 = new StringBuffer();
							FN_IS_Encoder encoder = FN_IS_Encoder.getInstance();
							String s2 = encoder.convertToString(charSetEncoding,textData,false);
							for (int i = 0, n = s2.length();i < n; i++)
							{
								if (s2.charAt(i) == '&')
									s1.append("&amp;");
								else if (s2.charAt(i) == '<')
									s1.append("&lt;");
								else if (s2.charAt(i) == '>')
									s1.append("&gt");
								else if (s2.charAt(i) == '"')
									s1.append("&quot;");
								else
									s1.append(s2.charAt(i));
							}
							
							text = new StringBuffer();
							text.append("<F_TEXT>" + new String(s1) + "</F_TEXT>");
						}
						break;
					case 0x04:
						// This tag's data is read as one short and not used.
						dis.readShort();
						break;
					case 0x0B:
						double dw = dis.readShort()/100.0;
						double dh = dis.readShort()/100.0;
						
						width = " F_WIDTH=\"" + dw + '\"';
						height = " F_HEIGHT=\"" + dh + '\"';
						break;
					case 0x0C:
						// icon number is skipped
						dis.read();
						break;
					case 0x0D:
						isText = true;
						// A tag length of 2 means a second byte follows, and both bytes are read
						// and discarded to stay aligned.
						dis.read();
						if (tagLength == 2)
						{
							dis.read();
						}
						break;
					case 0x10:
						// Colors are three bytes, low byte first. For example bytes 0x10 0x20 0x30
						// give 0x302010, written as F_FORECOLOR="3153936".
						int forecolor = dis.read() & 0xFF;
						forecolor |= (dis.read() << 8) & 0xFF00;
						forecolor |= (dis.read() << 16) & 0xFF0000;
						
						sb.append(" F_FORECOLOR=\"" + forecolor + '\"');
						// Only a 6-byte color tag carries a background color in its last three
						// bytes.
						if (tagLength == 6)
						{
							int backcolor = 0;
							backcolor = dis.read() & 0xFF;
							backcolor |= (dis.read() << 8) & 0xFF00;
							backcolor |= (dis.read() << 16) & 0xFF0000;
							
							sb.append(" F_BACKCOLOR=\"" + backcolor + '\"');
						}
						break;
					case 0x13:
						isHighlight = true;
						// brush style is skipped
						dis.read();
						// The three color bytes after the skipped style byte are assembled low
						// byte first, the same way as the foreground color.
						int colorData = 0;
						colorData = dis.read() & 0xFF;
						colorData |= (dis.read() << 8) & 0xFF00;
						colorData |= (dis.read() << 16) & 0xFF0000;
						
						sb.append(" F_BRUSHCOLOR=\"" + colorData + '\"');
						break;
					case 0x1E:
						// zoom and page orientation are skipped
						dis.readShort();
						break;
					case 0x1F:
						// Sixteen bytes are formatted as a braced hex id. The first group of 4
						// bytes and the next two groups of 2 are written in reverse byte order,
						// and the remaining 2 and 6 bytes in stream order, with append2 giving two
						// uppercase hex digits per byte.
						StringBuffer strBuff = new StringBuffer("{");
						byte [] b = new byte[4];
						int i;
						for (i = 0; i < 4; i++)
							b[i] = (byte)(dis.read() & 0xFF);
						append2(strBuff, b[3]);
						append2(strBuff, b[2]);
						append2(strBuff, b[1]);
						append2(strBuff, b[0]);
						strBuff.append("-");
						for (i = 0; i < 2; i++)
							b[i] = (byte)(dis.read() & 0xFF);
						append2(strBuff, b[1]);
						append2(strBuff, b[0]);
						strBuff.append("-");
						for (i = 0; i < 2; i++)
							b[i] = (byte)(dis.read() & 0xFF);
						append2(strBuff, b[1]);
						append2(strBuff, b[0]);
						strBuff.append("-");
						for (i = 0; i < 2; i++)
							b[i] = (byte)(dis.read() & 0xFF);
						append2(strBuff, b[0]);
						append2(strBuff, b[1]);
						strBuff.append("-");
						for (i = 0; i < 6; i++)
							append2(strBuff,dis.read());
						strBuff.append("}");
						String CLASSID = new String(strBuff);
						
						sb.append(" F_CLASSID=\"" + CLASSID + '\"');
						hasClassId = true;
						
						// The id is matched case-insensitively against fixed ids, each setting a
						// class name. An unmatched id still sets hasClassId, leaves CLASSNAME
						// null, and falls through to the inference after the loop.
						if (CLASSID.equalsIgnoreCase("{5CF11941-018F-11D0-A87A-00A0246922A5}"))
						{
							CLASSNAME = "Text";
							classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
							// Each default applies only if no font tag has been seen yet. A font
							// tag that comes later in the payload still overwrites the defaults
							// because it assigns the variables directly.
							if (font_size == null)
								font_size = " F_FONT_SIZE=\"10\"";
							if (font_bold == null)
								font_bold = " F_FONT_BOLD=\"false\"";
							if (font_italic == null)
								font_italic = " F_FONT_ITALIC=\"false\"";
							if (font_underline == null)
								font_underline = " F_FONT_UNDERLINE=\"false\"";
							if (font_strikethrough == null)
								font_strikethrough = " F_FONT_STRIKETHROUGH=\"false\"";
						}
						else if (CLASSID.equalsIgnoreCase("{5CF11942-018F-11D0-A87A-00A0246922A5}"))
						{
							CLASSNAME = "Highlight";
							classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
						}
						else if (CLASSID.equalsIgnoreCase("{5CF11945-018F-11D0-A87A-00A0246922A5}"))
						{
							CLASSNAME = "StickyNote";
							classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
						}
						else if (CLASSID.equalsIgnoreCase("{5CF11949-018F-11D0-A87A-00A0246922A5}"))
						{
							CLASSNAME = "Pen";
							classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
							// Line defaults use the same "only if not yet set" rule, and a later
							// 0x21 tag overwrites them.
							if (line_style == null)
								line_style = " F_LINE_STYLE=\"0\"";
							if (line_backmode == null)
								line_backmode = " F_LINE_BACKMODE=\"2\"";
						}
						else if (CLASSID.equalsIgnoreCase("{5CF1194C-018F-11D0-A87A-00A0246922A5}"))
						{
							CLASSNAME = "Stamp";
							classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
							if (font_size == null)
								font_size = " F_FONT_SIZE=\"10\"";
							if (font_bold == null)
								font_bold = " F_FONT_BOLD=\"false\"";
							if (font_italic == null)
								font_italic = " F_FONT_ITALIC=\"false\"";
							if (font_underline == null)
								font_underline = " F_FONT_UNDERLINE=\"false\"";
							if (font_strikethrough == null)
								font_strikethrough = " F_FONT_STRIKETHROUGH=\"false\"";
						}
						else if (CLASSID.equalsIgnoreCase("{5CF11946-018F-11D0-A87A-00A0246922A5}"))
						{
							CLASSNAME = "Arrow";
							classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
							if (line_style == null)
								line_style = " F_LINE_STYLE=\"0\"";
							if (line_backmode == null)
								line_backmode = " F_LINE_BACKMODE=\"2\"";
						}
						else if (CLASSID.equalsIgnoreCase("{A91E5DF1-6B7B-11d1-B6D7-00609705F027}"))
						{
							CLASSNAME = "Custom";
							classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
						}
						else if (CLASSID.equalsIgnoreCase("{A91E5DF2-6B7B-11D1-B6D7-00609705F027}"))
						{
							CLASSNAME = "Proprietary";
							classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
						}
						break;
					case 0x20:
						isArrow = true;
						// Start and end points are signed hundredths, like the position tag.
						Double dxs = new Double(dis.readShort()/100.0);
						Double dys = new Double(dis.readShort()/100.0);
						Double dxe = new Double(dis.readShort()/100.0);
						Double dye = new Double(dis.readShort()/100.0);
						
						sb.append(" F_LINE_START_X=\"" + dxs + '\"');
						sb.append(" F_LINE_START_Y=\"" + dys + '\"');
						sb.append(" F_LINE_END_X=\"" + dxe + '\"');
						sb.append(" F_LINE_END_Y=\"" + dye + '\"');
						break;
					case 0x21:
						// Width, style and backmode are single unsigned bytes. Only width goes
						// straight into the tag, while style and backmode replace any class
						// defaults.
						int wid = dis.read();
						int style = dis.read();
						int backmode = dis.read();
						
						sb.append(" F_LINE_WIDTH=\"" + wid + '\"');
						line_style = " F_LINE_STYLE=\"" + style + '\"';
						line_backmode = " F_LINE_BACKMODE=\"" + backmode + '\"';
						colorData = 0;
						colorData = dis.read() & 0xFF;
						colorData |= (dis.read() << 8) & 0xFF00;
						colorData |= (dis.read() << 16) & 0xFF0000;
						
						sb.append(" F_LINE_COLOR=\"" + colorData + '\"');
						break;
					case 0x22:
						isArrow = true;
						int arrowsize = dis.read();
						
						sb.append(" F_ARROWHEAD_SIZE=\"" + arrowsize + '\"');
						break;
					case 0x23:
						// Any non-zero first byte gives F_HASBORDER="true". The next three bytes
						// are written as plain numbers and the last three form a low-byte-first
						// color.
						sb.append(" F_HASBORDER=\"" + ((dis.read() != 0) ? "true" : "false") + '\"');
						sb.append(" F_BORDER_WIDTH=\"" + dis.read() + '\"');
						sb.append(" F_BORDER_STYLE=\"" + dis.read() + '\"');
						sb.append(" F_BORDER_BACKMODE=\"" + dis.read() + '\"');
						colorData = 0;
						colorData = dis.read() & 0xFF;
						colorData |= (dis.read() << 8) & 0xFF00;
						colorData |= (dis.read() << 16) & 0xFF0000;
						
						sb.append(" F_BORDER_COLOR=\"" + colorData + '\"');
						break;
					case 0x24:
						sb.append(" F_TEXT_BACKMODE=\"" + dis.read() + '\"');
						break;
					case 0x25:
						// The read may return fewer bytes than requested, which is only logged,
						// and the unfilled tail of the array stays zero.
						byte [] fontName = new byte[tagLength];
						int n = dis.read(fontName);
						String s;
						if (n != tagLength) {
							Log.debug("parse_anno_bytes FONTNAME tag: read " + n + " bytes, expect " + tagLength);
						}
						// A single trailing zero byte is dropped before decoding, so a terminated
						// and an unterminated name give the same string.
						if (tagLength > 0) {
							// trim off the trailing zero
							if (fontName[fontName.length-1] != 0) {
								// no trailing zero, process the entire array
								try {
								    s = new String(fontName, charSetEncoding);
								} catch (UnsupportedEncodingException ue) {
									Log.debug("parse_anno_bytes: charSetEncoding " + charSetEncoding + " is not supported.");
									throw new FN_IS_RPCException(ue);
								}
							} else {
								// drop the trailing zero
								try {
								    s = new String(fontName, 0, (fontName.length-1), charSetEncoding);
								} catch (UnsupportedEncodingException ue) {
									Log.debug("parse_anno_bytes: charSetEncoding " + charSetEncoding + " is not supported.");
									throw new FN_IS_RPCException(ue);
								}
							}
							
							sb.append(" F_FONT_NAME=\"" + escapeAttribute(s) + '\"');
						}
						break;
					case 0x26:
						// Five consecutive bytes: size as a number, then four flags where any
						// non-zero byte means "true".
						font_size = " F_FONT_SIZE=\"" + dis.read() + '\"';
						font_bold = " F_FONT_BOLD=\"" + ((dis.read() != 0) ? "true" : "false") + '\"';
						font_italic = " F_FONT_ITALIC=\"" + ((dis.read() != 0) ? "true" : "false") + '\"';
						font_underline = " F_FONT_UNDERLINE=\"" + ((dis.read() != 0) ? "true" : "false") + '\"';
						font_strikethrough = " F_FONT_STRIKETHROUGH=\"" + ((dis.read() != 0) ? "true" : "false") + '\"';
						break;
					case 0x29:
						strBuff = new StringBuffer();
						isPen = true;
						
						// Each byte is written as an unsigned number with single spaces between,
						// for example bytes 3 and 4 give "<F_POINTS>3 4</F_POINTS>".
						for (i = 0; i < tagLength; i++) {
							strBuff.append(dis.read());
							if (i < (tagLength - 1))
								strBuff.append(' ');
						}
						points = new StringBuffer();
						points.append("<F_POINTS>" + strBuff + "</F_POINTS>");
						break;
					case 0x2A:
						isStamp = true;
						// The rotation is a signed short written unscaled, unlike positions.
						int rotation = dis.readShort();
						
						sb.append(" F_ROTATION=\"" + rotation + '\"');
						break;
					case 0x2B:
						int pageno = dis.readShort();
						
						sb.append(" F_MULTIPAGETIFFPAGENUMBER=\"" + pageno + '\"');
						break;
					case 0x2C:
						byte [] subclassName = new byte [tagLength];
						n = dis.read(subclassName);
						if (n != tagLength) {
							Log.debug("parse_anno_bytes SUBCLASS tag: read " + n + " bytes, expect " + tagLength);
						}
						if (tagLength > 0) {
							// trim off the trailing zero
							if (subclassName[subclassName.length-1] != 0) {
								// no trailing zero, process the entire array
								try {
								    s = new String(subclassName, charSetEncoding);
								} catch (UnsupportedEncodingException ue) {
									Log.debug("parse_anno_bytes: charSetEncoding " + charSetEncoding + " is not supported.");
									throw new FN_IS_RPCException(ue);
								}
							} else {
								// drop the trailing zero
								try {
								    s = new String(subclassName, 0, (subclassName.length-1), charSetEncoding);
								} catch (UnsupportedEncodingException ue) {
									Log.debug("parse_anno_bytes: charSetEncoding " + charSetEncoding + " is not supported.");
									throw new FN_IS_RPCException(ue);
								}
							}
							
							sb.append(" F_SUBCLASS=\"" + escapeAttribute(s) + '\"');
						}
						break;
					case 0x2D:
						int fullView = dis.read();
						
						sb.append(" F_VIEWOPTION=\"" + fullView + '\"');
						
						break;
					case 0x2E:
						double d = dis.readShort()/100.0;
						
						sb.append(" F_SCALE=\"" + d + '\"');
						break;
					case 0xF0:
						// the first custom tag of a proprietary annotation is skipped
						if ("Proprietary".equalsIgnoreCase(CLASSNAME) && !propAnno)
						{
							// Skipping the first proprietary tag depends on the 0x1F class id tag
							// having come earlier in the payload, since CLASSNAME is only set
							// there.
							propAnno = true;
							dis.skipBytes(tagLength);
							break;
						}
						else
						{
							// Bytes are written as signed values, so 0xFF appears as -1. Each
							// later 0xF0 tag replaces the previous one, so only the last is
							// output.
							strBuff = new StringBuffer("<F_CUSTOM_BYTES>");
							for (i = 0; i < tagLength; i++)
							{
								byte byteInfo = dis.readByte();
								strBuff.append(byteInfo);
								if (i < (tagLength - 1))
									strBuff.append(' ');
							}
							strBuff.append("</F_CUSTOM_BYTES>");
							custom = strBuff;
							break;
						}
					default:
						// Unknown tags are skipped by their declared length, which keeps the walk
						// aligned.
						dis.skipBytes(tagLength);
						break;
					}
				}
			// Inference order matters: text wins over sticky note, highlight, arrow, stamp and
			// pen, in that order.
			if (CLASSNAME == null)
			{
				// Text data alone makes the entry a text annotation, unless a sticky note or
				// highlight tag was also seen.
				if ((hasText == true) && !isText && !isStickyNote && !isHighlight)
				{
					isText = true;
				}
				if (isText)
				{
					CLASSNAME = "Text";
					// The inferred class id is added only when no 0x1F tag supplied one. Otherwise
					// F_CLASSID would appear twice in the start tag.
					if (!hasClassId) sb.append(" F_CLASSID=\"{5CF11941-018F-11D0-A87A-00A0246922A5}\"");
					classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
					String s1 = "Arial";
					sb.append(" F_FONT_NAME=\"" + s1 + '\"');
					if (font_size == null)
						font_size = " F_FONT_SIZE=\"10\"";
					if (font_bold == null)
						font_bold = " F_FONT_BOLD=\"false\"";
					if (font_italic == null)
						font_italic = " F_FONT_ITALIC=\"false\"";
					if (font_underline == null)
						font_underline = " F_FONT_UNDERLINE=\"false\"";
					if (font_strikethrough == null)
						font_strikethrough = " F_FONT_STRIKETHROUGH=\"false\"";
				}
				else if (isStickyNote)
				{
					CLASSNAME = "StickyNote";
					if (!hasClassId) sb.append(" F_CLASSID=\"{5CF11945-018F-11D0-A87A-00A0246922A5}\"");
					classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
				}
				else if (isHighlight)
				{
					CLASSNAME = "Highlight";
					if (!hasClassId) sb.append(" F_CLASSID=\"{5CF11942-018F-11D0-A87A-00A0246922A5}\"");
					classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
				}
				else if (isArrow)
				{
					CLASSNAME = "Arrow";
					if (!hasClassId) sb.append(" F_CLASSID=\"{5CF11946-018F-11D0-A87A-00A0246922A5}\"");
					classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
				}
				else if (isStamp)
				{
					CLASSNAME = "Stamp";
					if (!hasClassId) sb.append(" F_CLASSID=\"{5CF1194C-018F-11D0-A87A-00A0246922A5}\"");
					classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
				}
				else if (isPen)
				{
					CLASSNAME = "Pen";
					if (!hasClassId) sb.append(" F_CLASSID=\"{5CF11949-018F-11D0-A87A-00A0246922A5}\"");
					classname = " F_CLASSNAME=\"" + CLASSNAME + '\"';
				}
				else
				{
					// With no recognized class id and no tag that implies a class, the payload
					// cannot be mapped, so the method logs IS_SSI_8311 and throws before any XML
					// is stored.
					FN_IS_RPCException rpce = new FN_IS_RPCException();
					Log.error("IS_SSI_8311", rpce);
					Log.debug("IS_SSI_8311", rpce);
					throw rpce;
				}
			}
			// sticky notes without dimensions get a default size
			if ((CLASSNAME.equalsIgnoreCase("StickyNote")) && ((width == null) || (height == null)))
			{
				width = " F_WIDTH=\"0.3\"";
				height = " F_HEIGHT=\"0.3\"";
			}
			// Buffered attributes are added after every other attribute seen during the loop, so
			// their position in the tag does not depend on tag order in the payload.
			if (width != null)
				sb.append(width);
			if (height != null)
				sb.append(height);
			if (classname != null)
				sb.append(classname);
			if (font_size != null)
				sb.append(font_size);
			if (font_bold != null)
				sb.append(font_bold);
			if (font_italic != null)
				sb.append(font_italic);
			if (font_underline != null)
				sb.append(font_underline);
			if (font_strikethrough != null)
				sb.append(font_strikethrough);
			if (line_style != null)
				sb.append(line_style);
			if (line_backmode != null)
				sb.append(line_backmode);
			
			// Only bidi mode has real dates, so entry and modify dates are emitted only then.
			if (bidi)
			{
				SimpleDateFormat df = new SimpleDateFormat
				 ("yyyy-MM-dd'T'HH:mm:ss'.0000000'Z");
				// SimpleDateFormat's Z gives an offset like "+0100", and the next line inserts a
				// colon before its last two characters to make "+01:00".
				String entry_date_str = df.format(new java.util.Date(m_create_date.getLongCardinal()*1000));
				int last = entry_date_str.length();
				sb.append(" F_ENTRYDATE=\"" + entry_date_str.substring(0, last-2) + ":" + 
						entry_date_str.substring(last-2, last) +'\"');
				
				String modify_date_str = df.format(new java.util.Date(m_modify_date.getLongCardinal()*1000));
				last = modify_date_str.length();
				sb.append(" F_MODIFYDATE=\"" + modify_date_str.substring(0, last-2) + ":" + 
						modify_date_str.substring(last-2, last) +'\"');
			}
			
			// Needs m_handle and m_DocId, both set by deSerialize before parsing. Without a handle
			// (the interface deSerialize) the attribute is left out.
			if (m_handle != null)
				sb.append(" F_ANNOTATEDID=\"" + computeSyntheticGUID() + '\"');
			// The page number is always the last attribute of the start tag.
			sb.append(" F_PAGENUMBER=\"" + m_page.toString() + '\"');
			sb.append(">");
			
			// Every parsed annotation ends up with a custom bytes element, empty if no 0xF0 tag
			// was kept.
			if (custom == null)
				custom = new StringBuffer("<F_CUSTOM_BYTES/>");
			// Text annotations always get a text element, empty if no text tag was present.
			if (CLASSNAME.equalsIgnoreCase("Text"))
			{
				if (text == null)
					text = new StringBuffer("<F_TEXT/>");
			}
			if (text != null)
				sb.append(text);
			if (custom != null)
				sb.append(custom);
			if (points != null)
				sb.append(points);
			sb.append("</PropDesc></FnAnno>");
			// Stored only here, at the end of a successful parse, so a failure keeps the previous
			// XML or null.
			m_anno_xml_string = new String(sb);
			
		} catch (IOException ioe) {
			// A truncated payload, e.g. readShort at end of data, lands here. The XML is then not
			// replaced and the error is passed on to the caller.
			ioe.printStackTrace();
			throw new FN_IS_RPCException(ioe);
		}
		
	}
	
	// replaces hex digits 1..8 of the FCD GUID with the doc id and sets the version digit
	private String computeSyntheticGUID() 
{
  // Fills characters 1 to 8 of the FCD GUID string with the doc id as uppercase hex and sets
  // character 15 to '5'. It needs m_handle to be non-null.
  long docid = m_DocId.getLongCardinal();
  FN_IS_GUID FCD_GUID = m_handle.FCD_GUID;  
  String fcd_guid = FCD_GUID.getString();
  StringBuffer s = new StringBuffer(fcd_guid);
  // Writes the lowest nibble first from position 8 leftwards. For example doc id 26 (0x1A) gives
  // "0000001A" in positions 1 to 8, and higher bits beyond 32 are ignored.
  for (int j = 8; j > 0; j--)
  {
    int t = (int)(docid & 0xF);
    docid >>= 4;
    if (t >= 0 && t <= 9)
      s.setCharAt(j, (char)(t + 48));
    else
      s.setCharAt(j, (char)(t + 55));
  }
  s.setCharAt(15, '5');
  return new String(s);
}

	/**
	 * Writes the low 16 bits of c as four uppercase hex digits, most significant first, for
	 * example 0xE9 gives "00E9".
	 */
	void append4(StringBuffer sb, int c)
	{
		append1(sb, c >> 12);
		append1(sb, c >> 8);
		append1(sb, c >> 4);
		append1(sb, c);
	}
	
	/**
	 * Writes the low 8 bits of c as two hex digits, so a negative byte such as -1 still gives
	 * "FF".
	 */
	void append2(StringBuffer sb, int c)
	{
		append1(sb, c >> 4);
		append1(sb, c);
		return;
	}
	
	void append1(StringBuffer sb, int c)
	{
		// Masking to 4 bits lets callers pass shifted values without clearing the higher bits
		// themselves.
		c &= 0xF;
		
		if (c <= 9)
		{
			c += 48;
			sb.append((char)c);
		}
		else
		{
			// Nibbles 10 to 15 map to 'A' to 'F', so the hex output is uppercase.
			c += 65 - 10;
			sb.append((char)c);
		}
	}
	/**
	 * Escapes the five XML special characters for use inside a double-quoted attribute, for
	 * example a&"b becomes a&amp;&quot;b.
	 */
	private static String escapeAttribute(String s)
	{
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0, n = s.length(); i < n; i++)
		{
			char c = s.charAt(i);
			if (c == '&')
				out.append("&amp;");
			else if (c == '<')
				out.append("&lt;");
			else if (c == '>')
				out.append("&gt;");
			else if (c == '"')
				out.append("&quot;");
			else if (c == '\'')
				out.append("&apos;");
			else
				out.append(c);
		}
		return out.toString();
	}

	/**
	 * Produces a CRLF-separated dump of every field, including the raw payload and the XML, which
	 * shows "null" if nothing was parsed.
	 */
	@Override
	public String toString()
	{
		String s  =	
		"    m_seqNumMs = " + m_SeqNumMs.toString() + "\r\n"
	+ 	"    m_seqNumls = " + m_SeqNumLs.toString() + "\r\n"
	+ 	"    m_DocId = " + m_DocId.toString() + "\r\n"
	+ 	"    m_SSN = " + m_SSN.toString() + "\r\n"
	+ 	"    m_annot_id = " + m_annot_id.toString() + "\r\n"
	+ 	"    m_ce_os_id = " + m_ce_os_id.toString() + "\r\n"
	+ 	"    m_page = " + m_page.toString() + "\r\n"
	+ 	"    m_action = " + m_action.toString() + "\r\n"
	+ 	"    m_anno_bytes = " + m_anno_bytes.toString() + "\r\n"
	+ 	"    m_anno_xml_string = " + m_anno_xml_string + "\r\n"
	+ 	"    m_sec_read = " + m_sec_read.toString() + "\r\n"
	+ 	"    m_sec_write = " + m_sec_write.toString() + "\r\n"
	+ 	"    m_sec_ax = " + m_sec_ax.toString()+ "\r\n"
	+ 	"    m_err = " + m_agent_err.getString()+ "\r\n";
		return s;
	}
	
}
