/*
 * Defines a fixed set of database models, each registering itself by its int value when
 * constructed, so getInstanceFromInt can map a stored number back to the shared instance; toString
 * builds its text once and reuses it.
 */
package com.fentanix.engine.dbpersist;

import com.fentanix.apiimpl.constants.ToInstance;
import com.fentanix.apiimpl.constants.ToString;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the supported database types, with a lookup of the instance by its int value.
 */

public class DatabaseModel {

	/**
	 * Must stay declared above the constants: static initializers run in textual order, and each
	 * constructor puts into this map, which would otherwise still be null.
	 */
	private static Map instances = new HashMap();
	private int value;
	private String string;
	public int getValue(){
		return this.value;
	}
	
	public static DatabaseModel getInstanceFromInt(int value){
		return (DatabaseModel) ToInstance.toInstance(instances, value);
	}
	
	private DatabaseModel(int value){
		this.value = value;
		instances.put(Integer.valueOf(this.value), this);
	}
	
	@Override
	public String toString(){
	    String s;
	    if (this.string == null) {
	      this.string = (s = ToString.toString(this));
	    } else {
	      s = this.string;
	    }
	    return s;
	}
	
	public static final DatabaseModel MSSQL = new DatabaseModel(1);
	public static final DatabaseModel ORACLE = new DatabaseModel(2);
	public static final DatabaseModel DB2LUW = new DatabaseModel(3);
	public static final DatabaseModel DB2zOS = new DatabaseModel(30);
	
}
