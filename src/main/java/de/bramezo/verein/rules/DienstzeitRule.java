/*
 * Service-time rule counting from the member's Eintrittsdatum only. It moves the start back by any
 * positive anrechenbare months and passes when the reference date is strictly after start plus
 * aktiveJahre years.
 */
package de.bramezo.verein.rules;

import de.bramezo.verein.Mitglied;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class DienstzeitRule extends Rule
{
    private int aktiveJahre;

    @Override
    public boolean evaluate(Object eval, Map<String, Object> params)
    {
        boolean ret = true;
        Calendar einsatzDienstTag = new GregorianCalendar();
        Mitglied m = (Mitglied)eval;
        Date day = m.getEintrittsdatum().getValue();
        // A member without an Eintrittsdatum fails.
        if (day != null)
        {
            einsatzDienstTag.setTime(day);
            if (m.getAnrechenbareMonate().isNotNull() && (int)m.getAnrechenbareMonate()
                    .getValue() > 0)
            {
                // Example: 12 credited months with aktiveJahre 25 put the threshold 24 years after
                // entry.
                einsatzDienstTag.add(Calendar.MONTH,
                        -1 * (int)m.getAnrechenbareMonate().getValue());
            }

            // The reference date comes from params under DateRule.REFERENCE_DATE_KEY, or else it
            // is now.
            Date date = (Date)params.get(DateRule.REFERENCE_DATE_KEY);
            if (date == null)
            {
                date = new Date();
            }

            // With aktiveJahre 0 or below, any member with an entry date passes.
            if (aktiveJahre > 0)
            {
                einsatzDienstTag.add(Calendar.YEAR, aktiveJahre);
                ret = ret && date.after(einsatzDienstTag.getTime());
            }
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    public int getAktiveJahre()
    {
        return aktiveJahre;
    }

    public void setAktiveJahre(int aktiveJahre)
    {
        this.aktiveJahre = aktiveJahre;
    }

    @Override
    public void checkForCycle(List<Rule> candidates)
    {
    }
}
