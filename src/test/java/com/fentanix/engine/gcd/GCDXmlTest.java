/*
 * Builds domain trees in memory, writes each one through XMLOutput into a byte buffer, parses the
 * bytes back with a SAX parser driven by an XMLInput handler, and compares the resulting
 * GCDVersion field by field. The first test covers every typed value kind used here, XML escaping,
 * flags, and the child's link to its parent. The second covers the order of several values in one
 * attribute and the order and nesting of sibling objects. The write and read helpers share no
 * state, so each round trip starts from fresh buffers.
 */
package com.fentanix.engine.gcd;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

/**
 * A version of the domain (GCD) is written as XML, as it is stored in the database, and read
 * back into the same tree of objects, attributes and typed values.
 */
public class GCDXmlTest {

    static {
        // Set in a static initializer, so the properties are in place before any test method
        // touches an engine class.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /**
     * A fixed id, so the child object can be looked up by it after the round trip.
     */
    private static final Id OS_ID = new Id("{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}");

    /**
     * Serialises a whole version, epoch and tree, into memory; the bytes go straight to read or
     * are inspected as text.
     */
    private static byte[] write(GCDVersion v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLOutput.storeAsXML(v, out);
        return out.toByteArray();
    }

    /**
     * XMLInput acts as the SAX content handler and builds the version as events arrive;
     * getGCDVersion is called only after parse returns, once the whole document has been seen.
     */
    private static GCDVersion read(byte[] xml) throws Exception {
        XMLInput handler = new XMLInput();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml), handler);
        return handler.getGCDVersion();
    }

    @Test
    public void aDomainVersionIsStoredAsXmlAndReadBack() throws Exception {
        GCDObject domain = new GCDObject();
        domain.setObjectType(GCDObjectType.DOMAIN);
        // Angle brackets, an ampersand and double quotes must be escaped on write and restored on
        // read, or the document would not parse or the value would change.
        domain.putStringValue(GCDAttributeId.SYMBOLIC_NAME, "Main <domain> & \"co\"");
        // A negative integer and a long above the 32-bit range (2^40 = 1099511627776) check that
        // no value is narrowed or loses its sign.
        domain.putIntegerValue(GCDAttributeId.THREAD_COUNT, -7);
        domain.putLongValue(GCDAttributeId.OBJECT_EPOCH, 1L << 40);
        // every byte keeps two hex digits, whatever its sign
        domain.putBinaryValue(GCDAttributeId.PRIVATE_KEY, new byte[] { 0, 0x0A, (byte) 0xFF, (byte) 0x80, 0x7F });
        // a time just after midnight GMT, with milliseconds
        Date created = new Date(86_400_000L * 20000 + 30 * 60_000 + 123);
        // The date is compared to the exact millisecond, so day 20000 plus 1,800,123 ms must come
        // back unchanged.
        domain.putDateValue(GCDAttributeId.TIME_CREATED, created);
        GCDObject os = new GCDObject();
        os.setObjectType(GCDObjectType.OBJECT_STORE);
        os.putIdValue(GCDAttributeId.OBJECT_ID, OS_ID);
        // Flags go on both the attribute (3) and the object (1), so the round trip can tell the
        // two apart.
        os.getAttribute(GCDAttributeId.OBJECT_ID).setFlags(3);
        os.setFlags(1);
        domain.addObject(os);

        // Epoch 42 is carried by the version itself, apart from the tree.
        byte[] xml = write(new GCDVersion(42, domain));
        // The written text must carry an ObjectTypeName attribute; this is checked on the raw
        // bytes before they are parsed.
        assertTrue(new String(xml, StandardCharsets.UTF_8).contains("ObjectTypeName="));
        GCDVersion v = read(xml);

        assertEquals(42, v.getEpoch());
        GCDObject d = v.getTop();
        assertEquals(GCDObjectType.DOMAIN, d.getObjectType());
        assertEquals("Main <domain> & \"co\"", d.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0));
        assertEquals(-7, d.getIntegerValue(GCDAttributeId.THREAD_COUNT, 0, 0));
        assertEquals(1L << 40, d.getLongValue(GCDAttributeId.OBJECT_EPOCH, 0, 0));
        assertArrayEquals(new byte[] { 0, 0x0A, (byte) 0xFF, (byte) 0x80, 0x7F },
            d.getBinaryValue(GCDAttributeId.PRIVATE_KEY, 0));
        assertEquals(created, d.getDateValue(GCDAttributeId.TIME_CREATED, 0));

        assertEquals(1, d.getChildren().size());
        GCDObject o = (GCDObject) d.getChildren().get(0);
        // The child's parent must be the very object read as the top, not a copy of it.
        assertSame(d, o.getParent());
        assertEquals(1, o.getFlags());
        assertEquals(3, o.getAttribute(GCDAttributeId.OBJECT_ID).getFlags());
        assertEquals(GCDObjectType.OBJECT_STORE, o.getObjectType());
        // the version indexes its objects by id once read
        assertSame(o, v.findObject(OS_ID));
    }

    @Test
    public void multipleValuesAndSiblingsKeepTheirOrder() throws Exception {
        GCDObject top = new GCDObject();
        top.setObjectType(GCDObjectType.DOMAIN);
        // addAttribute returns the attribute, so several values can be appended to it; they must
        // come back in insertion order, which the check that index 1 is "second" confirms.
        GCDAttribute names = top.addAttribute(GCDAttributeId.DESCRIPTION);
        names.addValue("first");
        names.addValue("second");
        for (int i = 0; i < 3; i++) {
            GCDObject c = new GCDObject();
            c.setObjectType(GCDObjectType.OBJECT_STORE);
            c.putStringValue(GCDAttributeId.SYMBOLIC_NAME, "os" + i);
            // a grandchild, so reading climbs back to the right parent
            GCDObject g = new GCDObject();
            g.putIntegerValue(GCDAttributeId.THREAD_COUNT, i);
            c.addObject(g);
            top.addObject(c);
        }
        GCDObject t = read(write(new GCDVersion(1, top))).getTop();
        GCDAttribute a = t.getAttribute(GCDAttributeId.DESCRIPTION);
        assertEquals(2, a.getValuesCount());
        assertEquals("second", a.getStringValue(1));
        assertEquals(3, t.getChildren().size());
        // Children are compared by position, so any reordering of siblings during the read fails
        // on the "os" + i name.
        for (int i = 0; i < 3; i++) {
            GCDObject c = (GCDObject) t.getChildren().get(i);
            assertEquals("os" + i, c.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0));
            assertEquals(1, c.getChildren().size());
            assertEquals(i, ((GCDObject) c.getChildren().get(0)).getIntegerValue(GCDAttributeId.THREAD_COUNT, 0, -1));
        }
    }
}
