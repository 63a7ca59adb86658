/*
 * Represents a date interval whose start and end are each optional and each marked inclusive or
 * exclusive. A null bound leaves that side open, so a range with both bounds null is full and is
 * never empty. The range can test itself for being empty and prints itself in bracket notation.
 */
package com.fentanix.engine.cbr;

import java.util.Date;

public class DateRange
{
    private Date startDate = null;
    private Date endDate = null;
    private boolean includeStartDate = false;
    private boolean includeEndDate = false;

    public Date getStartDate()
    {
        return startDate;
    }

    public void setStartDate(Date startDate, boolean include)
    {
        this.startDate = startDate;
        this.includeStartDate = include;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public void setEndDate(Date endDate, boolean include)
    {
        this.endDate = endDate;
        this.includeEndDate = include;
    }

    public boolean isIncludeStartDate()
    {
        return includeStartDate;
    }

    public void setIncludeStartDate(boolean includeStartDate)
    {
        this.includeStartDate = includeStartDate;
    }

    public boolean isIncludeEndDate()
    {
        return includeEndDate;
    }

    public void setIncludeEndDate(boolean includeEndDate)
    {
        this.includeEndDate = includeEndDate;
    }

    /**
     * An open side can't make the range empty, so any null bound gives false. Otherwise the range
     * is empty when the end is before the start, or when both are the same date and either side is
     * exclusive. For example, [d, d] is not empty, but [d, d) and (d, d] are.
     */
    public boolean isEmptyRange()
    {
        if (startDate == null || endDate == null)
            return false;
        else if (endDate.before(startDate))
            return true;
        else if (endDate.equals(startDate) && (!includeStartDate || !includeEndDate))
            return true;
        else
            return false;
    }
    
    @Override
    public String toString()
    {
        // A null bound is appended as "null", so an open side prints as, for example, "(null, d]".
        StringBuffer sb = new StringBuffer();
        if (includeStartDate)
            sb.append("[");
        else
            sb.append("(");
        sb.append(startDate);
        sb.append(", ");
        sb.append(endDate);
        if (includeEndDate)
            sb.append("]");
        else
            sb.append(")");
               
        if (isEmptyRange())
            sb.append(" empty range");

        return sb.toString();
    }

    public boolean isFullRange()
    {
        return startDate == null && endDate == null;
    }
}
