/*
 * Loads the static metadata from the classpath resource res/SMD.xml once, when the class is
 * initialised, and keeps the parsed MetadataRoot in one static field that every instance returns.
 * processDefaultValue turns the default-value strings from that metadata into typed values by
 * datatype code. main is a command-line report: it walks the loaded classes, properties, tables,
 * columns and indexes, and prints their sorted names, optionally only those whose inRevision
 * equals a given value.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.DocClassificationStatus;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.IndexDefinition;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.MetadataRoot;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class StaticMetadataLoader
{
    private static final Logger logger = Logger.getLogger(StaticMetadataLoader.class, SubSystem.Database);
    public static final String FN_REPOSITORY_TYPE_DB = "FNDB";
    public static final String FN_REPOSITORY_TYPE_FS = "FNFS";

    /**
     * Shared by every instance and written only by the static initializer, so all instances see
     * the same root.
     */
    private static MetadataRoot m_rootSMD = null;

    /**
     * Runs once per class load and before any method of the class, main included. A parse failure
     * here therefore surfaces as a class initialisation failure.
     */
    static
    {
        // this does a resource load, as opposed to a file load...
        InputStream is = StaticMetadataLoader.class.getClassLoader().getResourceAsStream("res/SMD.xml");
        SmdReader sr = new SmdReader();
        m_rootSMD = sr.parse(is);
		
		// LOG STUFFS
		//- log basic info about the load of the SMD
		logger.info(sr.getLogStats());
		//- log additional info about the spread/weight of the hashtables/buckets		
		String[] bucketStats = SmdProxyBucket.getLogStats();
		// The bucket statistics may be absent, in which case only the reader's summary line is
		// logged.
		if(bucketStats != null)
		{
			for (int ii=0; ii < bucketStats.length; ii++)
			{
				String statLine = bucketStats[ii];
				logger.info(statLine);
			}
		}
    }

    /**
     * Returns the shared root itself, not a copy.
     */
    public MetadataRoot getMetadataRoot()
    {
        return m_rootSMD;
    }

    /**
     * Process Default value by wrapping the string to respective
     * datatypes wherever applicable (Double for ex)
     * 
     * @param datatype the SMD datatype code of the property
     * @param defaultValue the default value as written in the SMD
     * @return the converted default value, or null if there is none
     */
    public static Object processDefaultValue(int datatype, String defaultValue)
    {
        // A missing default is not an error for any datatype; the switch is never reached.
        if ( defaultValue == null)
            return null;
        
        switch (datatype)
        {
            // Boolean
            case 2 :
                // Only the exact strings "DMA_TRUE" and "DMA_FALSE" are accepted; any other text,
                // in any letter case, throws.
                if ( "DMA_TRUE".equals(defaultValue))
                    return Boolean.TRUE;
                else if ( "DMA_FALSE".equals(defaultValue))
                    return Boolean.FALSE;
                else
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND
                                                                       , null
                                                                       , ExceptionContext.METADATA_DEFAULT_BOOLEAN_NOT_FOUND
                                                                       , new Object[]{defaultValue});
            // Double
            case 4 : {
                // The constant is converted as an int and then widened, so a default that converts
                // to 3 comes back as Double 3.0.
                int dblvalue = PropConstraintsConsts.convertConstant(defaultValue);
                return new Double(dblvalue);
            }
            // ID or OBJECT
            case 5 :
            case 7 : {
                // check if there is an OMA prefix to the string
                if ( '&' == defaultValue.charAt(0) )
                {
                    // these two entries have no named Id, so no default is returned for them
                    if ( defaultValue.substring(1).equals("dmaClass_QueryOperatorDescription") ||
                         defaultValue.substring(1).equals("dmaClass_QueryOperandDescription"))
                        return null;
                    
                    // Try to obtain an ID from the constants
                    Id id = GUIDConstants.getNamedId(defaultValue.substring(1));
                    // If no named Id exists for a '&' value, control drops to the same exception
                    // as for an unprefixed value.
                    if ( id != null )
                        return id;
                }
                
                // Could not obtain an Id for the value, should be an error
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND
                                                                       , null
                                                                       , ExceptionContext.METADATA_DEFAULT_OBJECT_NOT_FOUND
                                                                       , new Object[]{defaultValue});                
            }
           // LONG
            case 6:
            {
                // -1 is only an initial value; every branch below either assigns it or returns
                // directly.
                int value = -1;
                if ( "idmPropertyReadWrite".equals(defaultValue) )
                    value = PropertySettability.READ_WRITE.getValue();
                else if ( "idmDocNotClassified".equals(defaultValue) )
                    value = DocClassificationStatus.NOT_CLASSIFIED.getValue();
                else if ( "idmDeletionActionNone".equals(defaultValue) )
                    value = 0;
                else if ( "idmStandard".equals(defaultValue) )
                    value = 0;
                else if ( "idmPermissionSourceDirect".equals(defaultValue) )
                    value = 0;
                else if ( "idmAccessAllow".equals(defaultValue) )
                    value = 1;
                else if ( "idmStandardDocument".equals(defaultValue) )
                    value = 0;
                else if ( "idmNoCascadeDelete".equals(defaultValue) )
                    value = 0;
                else if ( "idmAllowBothDelete".equals(defaultValue) )
                    value = 0;
                else if ( "idmStaticCR".equals(defaultValue) )
                    value = 0;
                else if ( "idmLatestMajorVersion".equals(defaultValue) )
                    value = 1;
                else if ( "idmOwnColumn".equals(defaultValue) )
                    value = 1;
                else if ( "idmStandalone".equals(defaultValue) )
                    value = 0;
                else if( "4294967295".equals(defaultValue) )
                    return -1;
                else
                {
                    // Any name not matched above is handed to convertConstant, so its result, or
                    // its failure, decides the value.
                    value = PropConstraintsConsts.convertConstant(defaultValue);
                }
                
                // The int is autoboxed, so LONG defaults come back as Integer and not Long.
                return value;
                
            }            
            // STRING            
            case 8 : {
                // this is a special value defined in the SMD
                if ( "\"#CREATOR-OWNER\"".equals(defaultValue))
                    return "#CREATOR-OWNER";
                
                String val = null;
                // Other string defaults must be names known to StringDefaultValueConstants; an
                // unknown name throws instead of being passed through as a literal.
                val = StringDefaultValueConstants.getValueByName(defaultValue);
                if ( val == null )
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND
                                                     , null
                                                     , ExceptionContext.METADATA_DEFAULT_STRING_NOT_FOUND
                                                     , new Object[]{defaultValue});
                else
                    return val;
            }
            
            default :
                // Any datatype code outside the cases above throws, even when a default value is
                // present.
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND
                                                                       , null
                                                                       , ExceptionContext.E_BAD_DATA_TYPE
                                                                       , new Object[]{defaultValue});            
        }

    }
    
    /**
     * The main function can be used to print out lists of schema objects found in the SMD.
     * There are options to only print object names that were introduced by a particular schema update.
     * @param args command line options
     */
    public static void main(String[] args) 
    {
    	// An empty prefix means no filter; it is also what the report headers print when -new is
    	// not given.
    	String schemaPrefix = "";
        boolean includeAll = true;
        boolean includeClassName = false;
    	boolean badInput = false;
    	// The loop stops at the first bad input. Arguments that are neither -new nor -includeClass
    	// are ignored.
    	for (int i=0; i<args.length && !badInput; i++)
    	{
    		if (args[i].equals("-new"))
    		{
    			// -new takes the next argument as its value. "-new 14.1" sets the filter, while
    			// "-new" at the end, or followed by another option, is rejected.
    			i++;
    			if (i >= args.length || args[i].startsWith("-"))
    			{
    				System.out.println("-new expects schema prefix argument (e.g., -new 14.1)");
    				badInput = true;
    			}
    			else
    			{
	    			includeAll = false;
	    			schemaPrefix = args[i];
    			}
    		}
            else if (args[i].equals("-includeClass"))
            {
                includeClassName = true;
            }
    	}
    	
        // Instantiate static metadata.
    	if (!badInput)
    	{
    	    // The static initializer has already loaded the metadata by the time main runs, so
    	    // this constructor only gives access to the shared root.
    	    StaticMetadataLoader smdl = new StaticMetadataLoader();
    		System.out.println("Static metadata has been loaded.");
			printSMDObjectNames(smdl, schemaPrefix, includeAll, includeClassName);
    	}
    	else
    	{
    		usage();
    	}
    }

    private static void usage()
    {
    	System.out.println("\nusage:");
    	System.out.println("StaticMetadataLoader {-new <schemaPrefix>} {-includeClass}");
    	System.out.println("\nwhere:");
    	System.out.println("-new <schemaPrefix> specifies that new objects be printed for a given schema revision. ");
    	System.out.println("           If absent, all objects are printed.  Currently, only prefixes 14.1 and 15.1");
    	System.out.println("           are applicable.");
        System.out.println("-includeClass specifies to prepend class names to the property output.  If specified, ");
        System.out.println("           the number of new properties will appear increased since the class name ");
        System.out.println("           differentiates each property.");
    }

    private static void printSMDObjectNames(StaticMetadataLoader smdl, String schemaPrefix, boolean includeAll, boolean includeClassName)
    {
    	// Classes, tables, columns and indexes are kept in lists, but properties go into a set, so
    	// a property that several classes share is counted once unless class names are prepended.
    	ArrayList classes = new ArrayList();
        ArrayList tables = new ArrayList();
    	ArrayList columns = new ArrayList();
    	ArrayList indexes = new ArrayList();
        HashSet propSet = new HashSet();
        HashMap propIdToName = new HashMap();
        HashMap tableIdToName = new HashMap();
        
        // Create a map table for property templates so we can get the symbolic
        // name from the property template id.
        List propTemps = smdl.getMetadataRoot().getPropertyTemplates().getPropertyTemplate();
        // The map from template id to symbolic name must be filled before properties are gathered.
        // A property whose template is missing is recorded as null, or as "Class.null" when class
        // names are included.
        for (int i=0; i<propTemps.size(); i++)
        {
            MetaPropertyTemplate mpt = (MetaPropertyTemplate)propTemps.get(i);
            propIdToName.put(mpt.getId(), mpt.getSymbolicName());
        }
        
        // Gather class definitions.
        List classDefs = smdl.getMetadataRoot().getClasses().getClassDef();
        for (int i=0; i<classDefs.size(); i++)
        {
            MetaClass mc = (MetaClass)classDefs.get(i);
            // The filter is an exact match on inRevision, not a prefix test: "14.1" selects only
            // items whose revision is exactly "14.1".
            if (includeAll || schemaPrefix.equals(mc.getInRevision()))
            {
                classes.add(mc.getSymbolicName());
            }
            
            // Gather property definitions.
            List propDefs = mc.getProperties().getProperty();
            for (int j=0; j<propDefs.size(); j++)
            {
                MetaProperty mp = (MetaProperty)propDefs.get(j);
                // Properties are filtered by their own inRevision, independent of whether their
                // class passed the filter, so a new property on an old class is still listed.
                if (includeAll || schemaPrefix.equals(mp.getInRevision()))
                {
                	if (includeClassName)
                	{
                    	propSet.add(mc.getSymbolicName() + "." + propIdToName.get(mp.getPropertyTemplateId()));
                	}
                	else
                	{
                		propSet.add(propIdToName.get(mp.getPropertyTemplateId()));
                	}
                }
            }
        }
        
        // Gather table definitions.
        List tabDefs = smdl.getMetadataRoot().getTableDefs().getTableDef();
        for (int i=0; i<tabDefs.size(); i++)
        {
            TableDef td = (TableDef)tabDefs.get(i);
            if (includeAll || schemaPrefix.equals(td.getInRevision()))
            {
                tables.add(td.getName());
            }
            // Every table's name is recorded, filtered or not, because columns and indexes of
            // older tables may still be new. This loop must run before the column and index loops.
            tableIdToName.put(td.getId(), td.getName());
        }
        
        // Gather column definitions.
        List colDefs = smdl.getMetadataRoot().getColumnDefs().getColumnDef();
        for (int i=0; i<colDefs.size(); i++)
        {
            ColumnDef cd = (ColumnDef)colDefs.get(i);
            if (includeAll || schemaPrefix.equals(cd.getInRevision()))
            {
            	// Columns are listed as table.column. A tableId with no known table gives the
            	// prefix "null".
            	columns.add(tableIdToName.get(cd.getTableId()) + "." + cd.getName());
            }
        }
        
        // Gather index definitions.
        List inxDefs = smdl.getMetadataRoot().getIndexDefinitions().getDefinitions();
        for (int i=0; i<inxDefs.size(); i++)
        {
            IndexDefinition id = (IndexDefinition)inxDefs.get(i);
            if (includeAll || schemaPrefix.equals(id.getInRevision()))
            {
            	// Index names are built as "I_" followed by the table name and the index id with
            	// no separator; table T with index id 7 gives "I_T7".
            	indexes.add("I_" + tableIdToName.get(id.getTableId()) + id.getId());
            }
        }        
        ArrayList properties = new ArrayList(propSet);
        
        printNames("classes", classes, schemaPrefix, includeAll, includeClassName);
        printNames("properties", properties, schemaPrefix, includeAll, includeClassName);
        printNames("tables", tables, schemaPrefix, includeAll, includeClassName);
        printNames("columns", columns, schemaPrefix, includeAll, includeClassName);
        printNames("indexes", indexes, schemaPrefix, includeAll, includeClassName);
    }
    
    private static void printNames(String objectType, List list, String schemaPrefix,
                                   boolean includeAll, boolean includeClassName)
    {
        // Sorts the caller's list in place, so its elements must be mutually comparable.
        Collections.sort(list);
        if (objectType.equals("properties") && includeClassName)
        {
        	// Inside this branch includeClassName is always true, so the header always reads
        	// "(class)". For example, 4 new class-qualified properties for prefix 15.1 gives "4
        	// new (class) properties in schema 15.1:".
        	System.out.println("\n" + list.size() + (!includeAll ? " new" : "") +
        			(includeClassName ? " (class) " : " ") +
        			"properties in schema " + schemaPrefix + ":");
        }
        else
        {
        	// For example, 3 new classes with prefix 14.1 prints "3 new classes in schema 14.1:".
        	// Without a filter the header ends in "in schema :" because the prefix is empty.
        	System.out.println("\n" + list.size() + (!includeAll ? " new " : " ") + objectType + " in schema " + schemaPrefix + ":");
        }
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            System.out.println(iter.next());
        }
    }

}
