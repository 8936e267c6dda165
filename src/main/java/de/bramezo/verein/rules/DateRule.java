/*
 * Base for rules that compare a date against a reference date, with optional upper and lower
 * bounds in months. The subclass supplies the date through getDate, and the reference comes from
 * params or is the current date.
 */
package de.bramezo.verein.rules;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public abstract class DateRule extends Rule
{
    public static final String REFERENCE_DATE_KEY = "refDate";

    //in month
    private int maxAge = -1;
    //In month
    private int minAge = -1;

    @Override
    public boolean evaluate(Object eval, Map<String, Object> params)
    {
        // For a null eval, ret starts false and every later step only ANDs onto it. A non-null
        // eval whose date is null passes, because no bound is checked.
        boolean ret = eval != null;
        Date date = getDate(eval);
        if (date != null)
        {
            Calendar geburtsDateRange = new GregorianCalendar();
            geburtsDateRange.setTime(date);
            Date refDate = (Date)params.get(REFERENCE_DATE_KEY);
            if (refDate == null)
            {
                refDate = new Date();
            }

            // Bounds of 0 or below, including the default of -1, are skipped.
            if (maxAge > 0)
            {
                geburtsDateRange.add(Calendar.MONTH, maxAge);
                // Example: with maxAge 216, the rule passes while the reference date is strictly
                // before date plus 216 months.
                ret = ret && refDate.before(geburtsDateRange.getTime());
            }
            if (minAge > 0)
            {
                // Resets the calendar to the original date, because the maxAge step may already
                // have moved it.
                geburtsDateRange.setTime(date);
                geburtsDateRange.add(Calendar.MONTH, minAge);
                ret = ret && refDate.after(geburtsDateRange.getTime());
            }
        }
        return ret;
    }

    protected abstract Date getDate(Object eval);

    public int getMaxAge()
    {
        return maxAge;
    }

    public void setMaxAge(int maxAge)
    {
        this.maxAge = maxAge;
    }

    public int getMinAge()
    {
        return minAge;
    }

    public void setMinAge(int minAge)
    {
        this.minAge = minAge;
    }
}
