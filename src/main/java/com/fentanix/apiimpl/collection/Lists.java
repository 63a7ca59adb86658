package com.fentanix.apiimpl.collection;

import com.fentanix.api.constants.TypeID;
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
            case TypeID.BINARY_AS_INT:
                return new BinaryListImpl(values);
            case TypeID.BOOLEAN_AS_INT:
                return new BooleanListImpl(values);
            case TypeID.DATE_AS_INT:
                return new DateTimeListImpl(values);
            case TypeID.DOUBLE_AS_INT:
                return new Float64ListImpl(values);
            case TypeID.GUID_AS_INT:
                return new IdListImpl(values);
            case TypeID.LONG_AS_INT:
                return new Integer32ListImpl(values);
            case TypeID.OBJECT_AS_INT: {
                SubListImpl list = new SubListImpl(EngineObjectImpl.class);
                for (int i = 0; i < values.size(); i++)
                    list.loadElement(values.get(i));
                return list;
            }
            case TypeID.STRING_AS_INT:
                return new StringListImpl(values);
            default:
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, new Object[] { Integer.valueOf(dataType) });
        }
    }
}
