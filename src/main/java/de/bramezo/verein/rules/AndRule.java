/*
 * Composite rule that is true only when it holds at least one child and every child evaluates
 * true. Children are kept in insertion order and get this rule as parent on add, and evaluate,
 * toString and checkForCycle walk them in that order.
 */
package de.bramezo.verein.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AndRule extends Rule
{
    private List<Rule> rules = new ArrayList<>();

    @Override
    public boolean evaluate(Object eval, Map<String, Object> params)
    {
        boolean ret = false;
        // An empty AND evaluates to false, not true.
        if (this.rules.size() > 0)
        {
            ret = true;
        }
        for (int i = 0; i < this.rules.size(); i++)
        {
            Rule rule = this.rules.get(i);
            ret = ret && rule.evaluate(eval, params);
            // Stops at the first false child, so later children are not evaluated.
            if (!ret)
            {
                break;
            }
        }
        return ret;
    }

    public void add(Rule rule)
    {
        if (rule != null)
        {
            this.rules.add(rule);
            // Links the child back to this rule; remove clears that link again.
            rule.setParent(this);
        }
    }

    public List<Rule> getRules()
    {
        // Returns a copy, so changing the returned list does not alter this rule's children.
        return new ArrayList<>(rules);
    }

    public void remove(Rule rule)
    {
        if (rule != null)
        {
            this.rules.remove(rule);
            rule.setParent(null);
        }
    }

    @Override
    public String toString()
    {
        String ret = "AND\r\n(\r\n";
        for (int i = 0; i < this.rules.size(); i++)
        {
            Rule rule = this.rules.get(i);
            if (i > 0)
            {
                ret += ",";
            }
            ret += rule.toString();
        }
        ret += "\r\n)";
        return ret;
    }

    @Override
    public void checkForCycle(List<Rule> candidates)
    {
        for (int i = 0; i < this.rules.size(); i++)
        {
            this.rules.get(i).checkForCycle(candidates);
        }
    }
}
