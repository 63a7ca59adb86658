package com.fentanix.apiimpl.property;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.collection.Paging;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.SubSetImpl;

import java.util.List;

/**
 * Paging of a set-valued property: the next page is fetched by asking the server for the
 * property of its parent again, from the continuation on.
 */
public class PropertySetPaging extends Paging {

    private static final long serialVersionUID = 1L;

    private UnevaluatedPropertyValue unevaluatedValue;
    private PropertyFilter propertyFilter;

    /** @param unevaluatedValue the parent and property the set is the value of */
    public void setUnevaluatedValue(UnevaluatedPropertyValue unevaluatedValue) {
        this.unevaluatedValue = unevaluatedValue;
    }

    /** @param propertyFilter the filter the items of the next pages are fetched with */
    public void setPropertyFilter(PropertyFilter propertyFilter) {
        this.propertyFilter = propertyFilter;
    }

    protected List fetchNextPage() {
        if (unevaluatedValue == null || getContinuation() == null)
            return null;
        Object page = IndependentObjectImpl.fetchPage(unevaluatedValue, propertyFilter, getConnection(),
            getContinuation(), getPageSize());
        if (!(page instanceof SubSetImpl)) {
            setContinuation(null);
            return null;
        }
        SubSetImpl set = (SubSetImpl) page;
        setContinuation(set.getPaging() == null ? null : set.getPaging().getContinuation());
        return set.getList();
    }
}
