package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

/***********************************************************
 * A utility class to hold information about a selected property
 ***********************************************************
 */
public class SelectedProperty
{
	/**
	 * used to set 'loadStatus' to specify that property has not yet been
	 * processed
	 */
	public static final int UNPROCESSED_PROPERTY = -1;

	/**
	 * used to set columnIndex/loadStatus to specify that property has been
	 * loaded
	 */
	public static final int PROCESSED_PROPERTY = -2;
	public static final int SKIPPED_PROPERTY = -3;

	/**
	 * the PropertyInfo that appears in the selection list of the API user.
	 */
	public PropertyInfo propertyInfo = null;

	/**
	 * the PropertyInfo that defines the db access it may be different than the
	 * selection list if there is any property virtualization
	 */
	public PropertyInfo actualProperty = null;

	/**
	 * the ClassInfo that defines the semantics of the query. ie any metadata
	 * that corrects things. this may be different than the actualClassId when
	 * it is just a subset, the PropertyInfo can be different if the persistency
	 * out in the database tables is changed. and the PropertyValues coming back
	 * from the API layer may need to be formatted in a different way.
	 */
	public ClassInfo requiredClass = null;

	/**
	 * the ClassInfo that defines mapping to db tables
	 */
	public ClassInfo actualClass = null;

	/**
	 * columnIndex is set to -1 if no column has been requested in the select
	 * list (eg. NOBJECT fields such as the Folder.FolderName prop)
	 */
	private int columnIndex = -1;

	/**
	 * the column load status : specifies the column has either not been sampled
	 * or the load has been completed, or the property will be load by another
	 * delegate
	 */
	private int columnStatus = UNPROCESSED_PROPERTY;

	/**
	 * the filter for this property
	 */
	public FilterElement filterElement = null;

	/**
	 * the selected value in the result object
	 */
	private Object theValue = null;

	/**
	 * settability as reported to the user
	 */
	protected byte settability = 0;

	/**
	 * flag identifying whether the property values are returned to the APILayer.
	 * Some of the values may have been retrieved to umbrella relations but were
	 * not explicitly selected by the client.
	 */
	public boolean returnToClient = true;

	/**
	 * For search queries, remember which table alias the property's value is
	 * selected from.
	 */
	public int tableNum = 0;

	/**
	 * For search queries, remember which class retriever to call to get the
	 * values.
	 */
	public RetrieverClassBase retriever = null;

	/**
	 * define the filtering results to return all the data ie non-filtered
	 */
	protected static final FilterElement defaultFilterElement = new FilterElement(null, null, null, (String) null, null);

	public DependentRetriever dependentRetriever = null;

	/***********************************************************
	 * Default constructor of empty value of theValue and columnIndex
	 ***********************************************************
	 */
	protected SelectedProperty()
	{
	}

	/**
	 * Required and actual class are the same, and so are the selected and actual property. The
	 * default filter returns all data, and settability starts from pi.
	 */
	public static SelectedProperty createForNonSearch(ClassInfo ci, PropertyInfo pi)
	{
		SelectedProperty sp = new SelectedProperty();
		sp.requiredClass = ci;
		sp.actualClass = ci;
		sp.propertyInfo = pi;
		sp.actualProperty = pi;
		sp.filterElement = SelectedProperty.defaultFilterElement;
		sp.resetSettability();
		return sp;
	}

	/**
	 * pi serves as both the selected and the actual property, with the default filter.
	 */
	public static SelectedProperty createForSearch(ClassInfo ci, PropertyInfo pi, int tblNum, IndependentClassRetriever icr)
	{
		return SearchSelectedProperty.create(ci, pi, pi, icr, SelectedProperty.defaultFilterElement, tblNum);
	}

	/***********************************************************
	 * Set the column index on this property
	 *
	 * @parameter val the column index value
	 ***********************************************************
	 */
	public void setColumnIndex(int val)
	{
		// No range check. -1 means no column was requested.
		columnIndex = val;
	}

	/**
	 * The index into a select list is referenced: SelectedProperty.columnIndex
	 * */
	public int getColumnIndex()
	{
		return columnIndex;
	}

	/***********************************************************
	 * Set load status on this property
	 *
	 * @parameter val the load status value, must be one of the constants
	 *            specified above
	 ***********************************************************
	 */
	public void setColumnStatus(int val)
	{
		columnStatus = val;
	}

	/**
	 * The column status uses the constants: SelectedProperty.columnStatus is
	 * set to UNPROCESSED_PROPERTY/PROCESSED_PROPERTY/SKIPPED_PROPERTY depending
	 * upon where the property is in the processing.
	 * */
	public int getColumnStatus()
	{
		return columnStatus;
	}

	public byte getSettability()
	{
		return settability;
	}

	public void setSettability(byte propertyAccess)
	{
		// Settability can only narrow, because it is combined with AND. For example, 7 & 1 = 1,
		// and a later 7 does not raise it again. Only resetSettability restores it.
		settability &= propertyAccess;
	}

	public void resetSettability()
	{
		// actualProperty wins when set. One of the two must be non-null.
		PropertyInfo pi = (actualProperty != null) ? actualProperty : propertyInfo;

		// Read-only, or settability 2, starts at 1. Everything else starts at 7.
		settability = (byte) ((pi.isReadOnly() || pi.getSettability() == 2) ? 1 : 7);

	}

	/***********************************************************
	 * Get the value
	 *
	 * @return the property value
	 ***********************************************************
	 */
	public Object getValue()
	{
		return this.theValue;
	}

	/***********************************************************
	 * Set the value of this property. This checks against the property info:
	 *
	 * @parameter val the value
	 ***********************************************************
	 */
	public void setValue(Object val)
	{
		// Null is always stored, with no type check.
		if ( val != null )
		{
			// The check runs only when the declared data type is not 7 and the cardinality is
			// SINGLE. Lists and other non-single values are stored unchecked.
			if ( propertyInfo.getDataType() != TypeID.OBJECT_AS_INT )
			{
				if ( propertyInfo.getCardinality() == Cardinality.SINGLE )
				{
					// The value's detected binding type must equal propertyInfo's declared data
					// type, not actualProperty's. On a mismatch, DB_BAD_DATATYPE reports the
					// detected type and nothing is stored.
					int dataType = DBStatementBase.checkBindingType(val);
					if ( propertyInfo.getDataType() != dataType )
					{
						throw new EngineRuntimeException(ExceptionCode.DB_BAD_DATATYPE, Integer.valueOf(dataType));
					}
				}
			}
		}
		this.theValue = val;
	}

	/***********************************************************
	 * Get the Symbolic Name of the requested property
	 *
	 * @return the symbolic property name for the requested property
	 ***********************************************************
	 */
	public String getPropName()
	{
		return propertyInfo.getSymbolicPropertyName();
	}

}
