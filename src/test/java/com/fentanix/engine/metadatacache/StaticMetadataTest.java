/*
 * Loads the static object store cache and checks the Document class against its superclass and its
 * table and column names. It then checks that each DocVersion column named by a property appears
 * in the column list of TableMetadata. A second test feeds a small document with prefixed elements
 * to SmdReader and reads the classes and constraints from the resulting MetadataRoot.
 */
package com.fentanix.engine.metadatacache;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.Constraint;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetadataRoot;
import com.fentanix.engine.schema.TableDef;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The shipped static metadata (res/SMD.xml) builds the static class cache, and the reader reads
 * what SmdWriter writes.
 */
public class StaticMetadataTest {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    @Test
    public void shippedMetadataGivesDocumentItsInheritedPropertiesTableAndColumns() {
        ObjectStoreCache osc = ObjectStoreCache.getStaticObjectStoreCache();
        ClassInfo document = osc.getClassInfo(Constants.Class_Document);
        // The superclass is looked up by the id that Document holds, so the chain is followed
        // through the cache rather than by name.
        ClassInfo versionable = osc.getClassInfo(document.getSuperClassId());
        assertEquals("Versionable", versionable.getSymbolicClassName());
        // isKindOf is checked against Containable, an ancestor other than the direct superclass
        // Versionable.
        assertTrue(osc.isKindOf(document, Constants.Class_Containable));

        // the superclass's properties come first, in the same order
        for (int i = 0; i < versionable.getNumProperties(); i++)
            assertEquals(versionable.getPropertyInfo(i).getPrimaryId(), document.getPropertyInfo(i).getPrimaryId());
        assertEquals("DocVersion", document.getTableName());
        assertEquals("object_id", document.getPropertyInfo(Constants.Prop_Id).getColumnName());
        assertEquals("version_series_id", document.getPropertyInfo(Constants.Prop_VersionSeries).getColumnName());
        // getRequiredClass names VersionSeries as the class the version series property refers to.
        assertEquals("VersionSeries", document.getPropertyInfo(Constants.Prop_VersionSeries).getRequiredClass());

        // the columns the properties name are the table's columns
        TableMetadata tm = new TableMetadata();
        TableDef docVersion = null;
        // If no table is named DocVersion, docVersion stays null and the lookup below throws
        // NullPointerException, which fails the test.
        for (Object o : tm.getTableDefs())
            if ("DocVersion".equals(((TableDef) o).getName()))
                docVersion = (TableDef) o;
        List<String> columns = new ArrayList<String>();
        // Column lists are indexed by table id minus one, so table ids start at 1 here.
        for (Object o : tm.getColumnDefs()[docVersion.getId() - 1])
            columns.add(((ColumnDef) o).getName());
        for (int i = 0; i < document.getNumProperties(); i++)
        {
            PropertyInfo pi = document.getPropertyInfo(i);
            // Only properties that have a column and whose table is DocVersion are checked; all
            // others are skipped.
            if (pi.getColumnName() != null && "DocVersion".equals(pi.getTableName()))
                assertTrue(columns.contains(pi.getColumnName()), pi.getSymbolicPropertyName());
        }
        // These columns are checked directly, apart from the property loop above.
        assertTrue(columns.containsAll(List.of("object_class_id", "security_id", "major_version_number", "content_referral_blob")));
    }

    @Test
    public void readerReadsPrefixedElementsConstraintsAndPaddedText() {
        // Elements carry the smd prefix, and the Id text has spaces around it; the reader must
        // accept both and read 7.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<smd:MetadataRoot xmlns:smd=\"http://fentanix.com/engine/schema/\">\n"
                + " <smd:classes><smd:classDef>\n"
                + "  <smd:Id> 7 </smd:Id>\n"
                + "  <smd:symbolicName>Report</smd:symbolicName>\n"
                + " </smd:classDef></smd:classes>\n"
                + " <smd:constraints><smd:Constraint><smd:name>icPriority</smd:name><smd:id>3</smd:id></smd:Constraint></smd:constraints>\n"
                + "</smd:MetadataRoot>\n";
        MetadataRoot root = new SmdReader().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        MetaClass mc = (MetaClass) root.getClasses().getClassDef().get(0);
        assertEquals(7, mc.getId());
        assertEquals("Report", mc.getSymbolicName());
        // The constraint's name and id come from child elements, giving one Constraint named
        // icPriority with id 3.
        List constraints = root.getConstraints().getConstraints();
        assertEquals(1, constraints.size());
        assertEquals("icPriority", ((Constraint) constraints.get(0)).getName());
        assertEquals(3, ((Constraint) constraints.get(0)).getId());
    }
}
