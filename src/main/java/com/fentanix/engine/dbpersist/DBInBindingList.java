package com.fentanix.engine.dbpersist;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to facilitate DB In-bindings to pass long binding lists.
 *
 */
public class DBInBindingList {

    private ArrayList values = new ArrayList(10);
    
    /**
     * Add all binding elements of an instance of DBInBindingList
     * @param bl the list whose binding elements are added
     */
    public void addAll(DBInBindingList bl) {
        // The values are appended unchanged, without DBStatement.checkBindingType.
        values.addAll(bl.values);
    }
    
    /**
     * Add all binding elements of a List<? extends Object> 
     * @param bindingValues to be bound in order of addition
     */
    public void addAll(List<? extends Object> bindingValues) {
        // Unlike add, no binding type check is made on these values.
        values.addAll(bindingValues);
    }
    
    /**
     * Add a single binding element
     * @param val value whose type is checked by DBStatement.checkBindingType
     */
    public void add(Object val) {
        DBStatement.checkBindingType(val);
        values.add(val);
    }
    
    /**
     * Replaces an existing value without a type check; index must be below size().
     */
    public void change(int index, Object val) {
        values.set(index, val);
    }

    /**
     * Clear all binding elements
     */
    public void clear() {
        values.clear();
    }
    
    public int size() {
        return values.size();
    }
    
    public Object get(int i) {
        return values.get(i);
    }
    
    /**
     * Values are joined with ", ", e.g. 1 and "a" give "1, a".
     */
    public String toCSVString() {
        StringBuffer retVal = new StringBuffer(128);
        for (int lp=0; lp < values.size(); lp++) {
            if (lp > 0)
                retVal.append(", ");
            retVal.append(values.get(lp).toString());
        }
        return retVal.toString();
    }

    /**
     * Removes values from the end until at most size remain, e.g. 5 values with size 3 drop
     * indexes 4 and 3. A size at or above the current count changes nothing.
     */
    public void truncateToSize(int size) {
        while (values.size() > size)
            values.remove(values.size()-1);
    }
}
