package com.fentanix.engine.content.cfs_import_agent;

import java.util.ArrayList;

/**
 * CFSPropertySpecifier encapsulates the property name and its value(s).
 * Non-zero number of values for the property are allowed.
 *
 */
public class CFSPropertySpecifier extends XmlGenerator {
  // instance variables
  private String propertyName = null;
  private ArrayList valueList = new ArrayList();
  /**
   * When true, this overrides any added values. getValues returns an empty array, getCount returns
   * 0 and getValue returns null. valueList still keeps the values.
   */
  private boolean propIsExplicitlyNull = false;

  private String propertyFormat = null;
  private boolean urlEncoding = false;

  /**
   * getName gets the name for the property specifier
   *
   * @return the name of the property specifier
   */
  public String getName() {
    return this.propertyName;
  }

  /**
   * setName sets the property name for the specifier
   *
   * @param propName the property name
   */
  public void setName(String propName) {
    propertyName = propName;
  }

  /**
   * getValues returns the property values
   *
   * @return property specifier values
   */
  public Object[] getValues() {
    // An empty array also results when no values were added. Use isExplicitlyNull to tell the two
    // cases apart.
    if (true == propIsExplicitlyNull) {
      // If the property specifier is explicitly set to null,
      // return a 0-length array; to indicate the property is set to
      // null explicitly
      return new Object[0];
    }
    return valueList.toArray();
  }

  /**
   * addValue adds the value to the specifier
   *
   * @param val the value to add to the specifier
   */
  public void addValue(Object val) {
    valueList.add(val);
  }

  /**
   * getCount returns the number of values in this property
   * specifier
   *
   * @return the count of the specifier values
   */
  public int getCount() {
    if (true == propIsExplicitlyNull) {
      // If the property specifier is explicitly set to null,
      // return 0; to indicate the property is set to
      // null explicitly
      return 0;
    }
    return valueList.size();
  }

  /**
   * getValue returns the value of the property specifier
   *
   * @param index the value index identifying which of the possibly multiple-values to be returned.
   *
   * @return the value for the specified index
   */
  public String getValue(int index) {
    // If the property is set to null, return 'null' "as-is",
    if ((true == propIsExplicitlyNull) || ((valueList != null) && (valueList.isEmpty()))) {
      // With an empty list, any index returns null rather than throwing.
      return null;
    }

    // An index past the end throws IndexOutOfBoundsException, and a non-String value throws
    // ClassCastException.
    return (String) valueList.get(index);
  }

  /**
   * isExplicityNull checks if the property specifier is explicitly null
   *
   * @return true if the specifier is null
   */
  public boolean isExplicitlyNull() {
    return propIsExplicitlyNull;
  }

  /**
   * setExplicitlyNull sets the specifier propIsExplicityNull an explicitly null value.
   */
  public void set_ExplicitlyNull(boolean isNull) {
    // Clearing the flag makes previously added values visible again.
    propIsExplicitlyNull = isNull;
  }

  /**
   *
   * @return String format
   */
  public String getFormat() {
    return propertyFormat;
  }

  /**
   *
   * @param format
   *          The type to store
   */
  public void setFormat(String format) {
    propertyFormat = format;
  }

  /**
   *
   * @return urlencoding status.
   */
  public boolean getUrlEncoding() {
    return urlEncoding;
  }

  /**
   * Turns on URL encoding for this property specifier.
   */
  public void setUrlEncoding() {
    // There is no way to turn URL encoding back off once set.
    urlEncoding = true;
  }

}
