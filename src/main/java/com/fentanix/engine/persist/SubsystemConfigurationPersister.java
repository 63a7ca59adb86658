/*
 * Persists subsystem configuration objects as dependents of a parent GCD object, taking the
 * property map, collection type and object-type lookup from SubsystemConfigurationRetriever.
 * updateProperty turns three object-valued properties into Id attributes, hands timeslot lists to
 * a nested TimeslotPersister and sends the rest to the base class. validatePropertyValue runs
 * extra checks on appender names, output location, text-filter batch size and temp directory, then
 * runs the base validation. Insert and update confirmation share one pass that pairs each engine
 * object in the collection with its GCD child by Id.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.admin.CmContentConversionConfiguration;
import com.fentanix.api.admin.CmTextSearchConfiguration;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.SubsystemConfigurationRetriever;
import com.fentanix.engine.retrieve.TimeslotRetriever;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;

public class SubsystemConfigurationPersister extends DependentGCDPersister
{
    //--------------------------------------------------------------------------
    // Instance methods
    //--------------------------------------------------------------------------

    SubsystemConfigurationPersister( BaseGCDPersister parentPersister,
            GCDObject parentGcdObj,
            EngineCollection eoc )
    {
        // The collection passed here is the one iterated later in confirmInsertUpdate, so it must
        // hold the objects being inserted or updated.
        super( parentPersister, parentGcdObj, eoc );
    }


    public void reset()
    {
        super.reset();
    }


    protected Map getGCDPropertyMap()
    {
        return SubsystemConfigurationRetriever.GCDProperties;
    }


    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.SUBSYSTEM_CONFIGURATIONS;
    }

    protected long getObjectFlags()
    {
        return 34L;
    }

    protected GCDObjectType getObjectType( String className )
    {
        return SubsystemConfigurationRetriever.getObjectType( className );
    }


    protected void updateProperty( GCDObject gcdObj, PropertyImpl prop )
    {
        String propName = prop.getPropertyName();
        // Properties are matched by symbolic name; each of the three reference branches writes the
        // referenced object's Id, or null when the reference is absent, so clearing the property
        // (for example setting ContentCacheArea to null) stores a null Id and removes the link.
        if( "ContentCacheArea".equals( propName ) )
        {
            //determine if this is an update or delete
            GlobalIdentity cacheArea = (GlobalIdentity)prop.getObjectReference();
            Id caId = null;
            if ( cacheArea != null   )  {
                caId = cacheArea.getObjectId();
            }
            gcdObj.putIdValue( GCDAttributeId.CONTENT_CACHE_AREA, caId );
        }
        else if( "RenditionEngineConnection".equals( propName ) )
        {
            //determine if this is an update or delete
            GlobalIdentity globId = (GlobalIdentity)prop.getObjectReference();
            Id recId = null;
            if ( globId != null   )  {
                recId = globId.getObjectId();
            }
            gcdObj.putIdValue( GCDAttributeId.RENDITION_ENGINE_CONNECTION, recId );
        }
        else if( "DITARenditionEngineConnection".equals( propName ) )
        {
            //determine if this is an update or delete
            GlobalIdentity globId = (GlobalIdentity)prop.getObjectReference();
            Id recId = null;
            if ( globId != null   )  {
                recId = globId.getObjectId();
            }
            gcdObj.putIdValue( GCDAttributeId.DITA_RENDITION_ENGINE_CONNECTION, recId );
        }
        else if ( TimeslotRetriever.isTimeslotsProperty( propName ) )
        {
            // The timeslot list is written under the current gcdObj, with this persister as
            // parent, so the slots belong to this configuration's GCD entry.
            TimeslotPersister tp = new TimeslotPersister( this, 
                gcdObj,
                prop.getDependentObjectListValue() );
            tp.updateDependents();
        }
        else
        {
            // Any property without special handling falls through to the generic GCD property
            // mapping.
            super.updateProperty( gcdObj, prop );
        }
    }

    protected void validatePropertyValue( PropertyInfo propInfo, Object propVal )
    {
        if( propInfo.getPrimaryId().equals( Constants.Prop_AppenderNames ) )
        {
            // The value is a comma-separated list; every name must pass
            // Logger.validateTraceAppender, and at most one may resolve to a FileAppender, so
            // "a,b" where both are file appenders fails on b.
            String appenderNameList = (String)propVal;

            // A null list means the property is being cleared, so there is nothing to check.
            if( appenderNameList != null )
            {
                boolean hasFileAppender = false;
                String[] appenderNames = appenderNameList.split(",");

                for( int i = 0; i < appenderNames.length; i++ )
                {
                    Appender appender = Logger.validateTraceAppender( appenderNames[i] );

                    if( appender instanceof FileAppender )
                    {
                        if( hasFileAppender )
                        {
                            throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                                    ExceptionContext.PERSIST_MULTIPLE_FILE_APPENDERS_NOT_ALLOWED, null );
                        }
                        else
                        {
                            hasFileAppender = true;
                        }
                    }
                }
            }
        }
        else if ( propInfo.getPrimaryId().equals(Constants.Prop_OutputLocation ) ) 
        {
            String outputLocation = (String)propVal;
            // Null or empty locations skip the check; any other value must name an existing
            // directory as seen by this server process.
            if ( outputLocation != null && outputLocation.length() > 0 )
            {
                validateOutputLocation( outputLocation );
            }
        }else if( propInfo.getPrimaryId().equals( Constants.Prop_MaxTextFiltersPerBatch ) ) {
            // The batch size is capped by TotalTextFiltersAllowed: the loop finds that property's
            // info, starts from the class default and replaces it with the object's own value when
            // the object carries the property.
            Integer maxFiltersPerBatch = (Integer)propVal;

            if(null != maxFiltersPerBatch){
                int numProps = classInfo.getNumProperties();
                Integer totalFiltersAllowed = null;
                for( int i = 0; i < numProps; i++ )
                {
                    PropertyInfo tempPropInfo = classInfo.getPropertyInfo( i );
                    if( tempPropInfo.getPrimaryId().equals( Constants.Prop_TotalTextFiltersAllowed ) ){
                        totalFiltersAllowed = (Integer)tempPropInfo.getDefaultValue();
                        // The object may not have the property loaded, in which case the class
                        // default found above remains the limit.
                        Property prop = obj.getProperty( tempPropInfo.getSymbolicPropertyName());
                        if( prop != null )
                        {
                            totalFiltersAllowed = (Integer)((PropertyImpl)prop).getInstanceValue();
                        }
                        break;
                    }
                }
                // Equal values are allowed; for example a total of 4 with a batch of 5 is
                // rejected, while a batch of 4 passes. If the class has no TotalTextFiltersAllowed
                // property, the limit stays null and any batch size is accepted.
                if(totalFiltersAllowed != null && maxFiltersPerBatch.intValue() > totalFiltersAllowed.intValue()){
                    throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                            ExceptionContext.PERSIST_VALUE_GREATER_THAN_TOTAL_FILTERS_ALLOWED, null);
                }

            }
        }else if( propInfo.getPrimaryId().equals( Constants.Prop_TempDirectoryPath ) &&
                ( (obj instanceof CmContentConversionConfiguration) || (obj instanceof CmTextSearchConfiguration) ) ){            
            // The temp directory is checked only on content conversion and text search
            // configurations; other classes with this property get base validation alone.
            String tempDirPath = (String)propVal;
            if ( tempDirPath != null && tempDirPath.length() > 0 )
            {
                validateTempDirPath ( tempDirPath );                
            }
            
        }

        // Base validation runs after the special case, so each property gets both the
        // class-specific check and the generic one.
        super.validatePropertyValue( propInfo, propVal );
    }

    
    protected void confirmInsert()
    {
        confirmInsertUpdate();
    }
    
    protected void confirmUpdate()
    {
        confirmInsertUpdate();
    }

    /**
     * For each object in the collection this reloads obj and classInfo and sets gcdObj to the GCD
     * child whose Id equals the object's Id property; an object without an Id, or with no matching
     * child, leaves gcdObj null.
     */
    private void confirmInsertUpdate() 
    {
        // Get the subsystem configuration list -- children of the basis GCD
        // object.
        GCDObject configs = getCollection( gcdParent, getContainingCollectionType() );

        // Loop thru the subsystem configurations looking for the one added.
        List children = configs.getChildren();
        Iterator iter = eoc.iterator();

        while ( iter.hasNext() ) { 
            // Clearing gcdObj first keeps a match from the previous object from carrying over to
            // the current one.
            gcdObj = null;
            obj = (EngineObjectImpl)iter.next(); 
            classInfo = getOSCache().getClassInfo( obj.getClassName() );

            if ( obj.getProperties().isPropertyPresent("Id") )
            {
                Iterator iterChild = children.iterator();

                while ( iterChild.hasNext() )
                {
                    GCDObject child = (GCDObject)iterChild.next();

                    if ( obj.getProperties().getIdValue("Id").equals(child.getId()))
                    {
                        gcdObj = child;
                        break;
                    }
                }
            }            
        }
    }
    
    private void validateOutputLocation(String outputLocation)
    {
        String testLoc = outputLocation;
        boolean isValid = false;
        // The path is used exactly as given, so a relative path resolves against the process
        // working directory.
        File fOutLoc = new File(testLoc);
        if ( fOutLoc.exists() && fOutLoc.isDirectory() )
        {
            isValid = true;
        }
            
        if ( ! isValid )
        {
            throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_INVALID_OUTPUT_LOCATION,  new Object[] { outputLocation });
        }
    }
    
    private void validateTempDirPath(String tempDirPath)
    {        
        boolean isValid = false;        
        // Unlike the output location, the path is resolved through the domain's temporary files
        // directory before the existence and directory checks.
        File fOutLoc = DomainContext.getCurrent().getTemporaryFilesDirectoryFile(tempDirPath, null);
        if ( fOutLoc.exists() && fOutLoc.isDirectory() )
        {
            isValid = true;
        }
            
        if ( ! isValid )
        {
            // The same error context as the output location is reused, with the temp path as its
            // argument.
            throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                    ExceptionContext.PERSIST_INVALID_OUTPUT_LOCATION,  new Object[] { tempDirPath });
        }
    }
}
