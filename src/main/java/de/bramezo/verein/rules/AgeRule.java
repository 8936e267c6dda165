/*
 * Rule that is true when a member's birth date lies more than minage years before a reference
 * date. The reference is taken from params under DateRule.REFERENCE_DATE_KEY, or else it is the
 * current time.
 */
package de.bramezo.verein.rules;

import de.bramezo.validation.objects.VDate;
import de.bramezo.verein.Mitglied;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class AgeRule extends Rule
{
    public AgeRule()
    {
    }

    public AgeRule(int minage)
    {
        this.minage = minage;
    }

    private int minage;

    @Override
    public boolean evaluate(Object eval, Map<String, Object> params)
    {
        boolean ret = false;
        Mitglied m = (Mitglied)eval;
        VDate vDate = m.getGeburtsdatum();
        // A member without a birth date fails the rule.
        if (vDate.isNotNull())
        {
            Date geburtsDatum = vDate.getValue();
            Calendar cal = new GregorianCalendar();
            Date refDate = (Date)params.get(DateRule.REFERENCE_DATE_KEY);
            if (refDate != null)
            {
                cal.setTime(refDate);
            }
            // Example: minage 18 moves the reference back 18 years. A member born one day before
            // that point passes, but one born at that exact instant does not, because after is
            // strict.
            cal.add(Calendar.YEAR, minage * -1);
            ret = cal.getTime().after(geburtsDatum);
        }
        return ret;
    }

    public int getMinAge()
    {
        return minage;
    }

    public void setMinAge(int minage)
    {
        this.minage = minage;
    }

    @Override
    public String toString()
    {
        return "Age>=" + this.minage;
    }

    @Override
    public void checkForCycle(List<Rule> candidates)
    {
    }
}
