package com.fentanix.engine.dbpersist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.ArrayList;

/**
 *  Output bindings represent an arbitrary list of columns read and returned 
 *  from a stored procedure.  This class holds information about that list of columns.
 */
class DBOutBindingList
{
  /**
   * Holds each binding's type as an Integer in add order; the position is the output column index.
   */
  private ArrayList outBinding;

  protected DBOutBindingList ( )
  {
    outBinding = new ArrayList();
  }

  /**
   *  Clear all binding information.
   */
  public void clear ( )
  {
    outBinding.clear();
  }
  
  /**
   *  Add another binding to the end of the current list.
   *  Data will be retrieved from the stored procedure in the specified JDBC type.
   */
  public void add(int dataType)
  {
    // Accepted types are 1 through 8, and 12
    if( (dataType < DBStatementBase.DATATYPE_MIN) || 
        ( (dataType > DBStatementBase.DATATYPE_MAX) && (dataType != DBStatementBase.DATATYPE_STREAM) ) )
      throw new EngineRuntimeException(ExceptionCode.DB_BAD_OUTPUT_BINDING_TYPE, null);
    
    // Rejected types throw before this line, so the list only holds 1 through 8 and 12.
    outBinding.add(Integer.valueOf(dataType));
  }
  
  /**
   *  Get the current number of bindings.
   *  @return the number of columns that data will be retrieved from
   */
  public int getSize ( )
  {
    return outBinding.size();
  }
  
  /**
   *  Get datatype for a particular column.
   *  @param iCol the column number to retrieve type information for
   */
  public int getDatatype ( int iCol )
  {
    // iCol is zero-based; an index outside 0 to getSize() - 1 makes ArrayList throw
    // IndexOutOfBoundsException.
    Integer dt = (Integer)outBinding.get(iCol);
    return dt.intValue();
  }
}
