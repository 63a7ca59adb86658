package com.fentanix.apiimpl.collection;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.SubListImpl;

import java.util.ArrayList;

/**
 * Builds the list value of a list-valued property from its loaded items.
 */
public final class Lists {

    private Lists() {
    }

    /**
     * @param dataType the property's datatype: 1 binary, 2 boolean, 3 date and time, 4 float,
     *            5 id, 6 integer, 7 object (dependent objects), 8 string
     * @param values the items, in order
     * @return the list of the datatype's list class, holding the items as loaded
     */
    public static ListImpl createPropertyList(int dataType, ArrayList values) {
        switch (dataType) {
            case 1:
                return new BinaryListImpl(values);
            case 2:
                return new BooleanListImpl(values);
            case 3:
                return new DateTimeListImpl(values);
            case 4:
                return new Float64ListImpl(values);
            case 5:
                return new IdListImpl(values);
            case 6:
                return new Integer32ListImpl(values);
            case 7: {
                SubListImpl list = new SubListImpl(EngineObjectImpl.class);
                for (int i = 0; i < values.size(); i++)
                    list.loadElement(values.get(i));
                return list;
            }
            case 8:
                return new StringListImpl(values);
            default:
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { Integer.valueOf(dataType) });
        }
    }
}
