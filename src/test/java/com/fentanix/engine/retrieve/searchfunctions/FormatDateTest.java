/*
 * Checks FormatDate's name, its argument validation, and its formatting of a date by the YEAR,
 * MONTH and DAY keywords (matched in any case), by a SimpleDateFormat pattern, and of a null date.
 */
package com.fentanix.engine.retrieve.searchfunctions;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import org.junit.jupiter.api.Test;

/**
 * The search function CmRpt::FormatDate turns a selected date into text.
 */
public class FormatDateTest {

    /**
     * clear() zeroes every field first, so only the given year, zero-based month and day are set,
     * at midnight in the default time zone.
     */
    private static Date date(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d);
        return c.getTime();
    }

    @Test
    public void selectedDateIsFormattedByKeywordOrPattern() {
        FormatDate f = new FormatDate();
        assertEquals("CmRpt::FormatDate", f.getFunctionName());
        // validate accepts exactly (Date, String) and answers with the result type, String.
        assertEquals(String.class, f.validate(null, new Class[] { Date.class, String.class }));
        Date d = date(2024, Calendar.MARCH, 7);
        assertEquals("2024", f.evaluate(null, new Object[] { d, "YEAR" }));
        // The month name depends on the default locale, so the expected text is formatted the same
        // way.
        assertEquals(new SimpleDateFormat("MMMM").format(d), f.evaluate(null, new Object[] { d, "month" }));
        // 'Day' works in mixed case, and the day is padded to two digits: 7 gives "07".
        assertEquals("07", f.evaluate(null, new Object[] { d, "Day" }));
        // Text that is not a keyword is used as a date pattern.
        assertEquals("2024-03-07", f.evaluate(null, new Object[] { d, "yyyy-MM-dd" }));
        assertNull(f.evaluate(null, new Object[] { null, "Year" }));
    }

    @Test
    public void argumentsOtherThanDateThenStringAreRefused() {
        FormatDate f = new FormatDate();
        // Refused: a null array, one argument, the two types reversed, two dates, and three
        // arguments.
        for (Class[] types : new Class[][] { null, { Date.class }, { String.class, Date.class }, { Date.class, Date.class },
                { Date.class, String.class, String.class } }) {
            EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> f.validate(null, types));
            assertEquals(ExceptionCode.E_CONSTRAINT_VIOLATED, e.getExceptionCode());
        }
    }
}
