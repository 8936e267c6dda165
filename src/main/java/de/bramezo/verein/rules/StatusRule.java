/*
 * Rule that passes when the member's status equals the configured Status. By Status.equals, that
 * means the same GUID, not merely the same name.
 */
package de.bramezo.verein.rules;

import de.bramezo.verein.Mitglied;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.objects.VStatus;

import java.util.List;
import java.util.Map;

public class StatusRule extends Rule
{
    private Status status;

    public StatusRule()
    {
    }

    public StatusRule(Status status)
    {
        this.status = status;
    }

    @Override
    public boolean evaluate(Object eval, Map<String, Object> params)
    {
        boolean ret = false;
        Mitglied m = (Mitglied)eval;
        VStatus vStatus = m.getStatus();
        // A member without a status fails.
        if (vStatus.isNotNull())
        {
            Status stat = vStatus.getValue();
            // If no status is configured, equals(null) returns false, so the rule fails.
            ret = stat.equals(this.status);
        }
        return ret;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        // Prints the configured status name, or null when none is set.
        return "Status='" + (status == null ? null : status.getName().getValue()) + "'";
    }

    @Override
    public void checkForCycle(List<Rule> candidates)
    {
    }
}
