/*
 * Composite rule that is true when any child evaluates true. It checks children in insertion order
 * and stops at the first success, so an empty OR is false.
 */
package de.bramezo.verein.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrRule extends Rule
{
    private List<Rule> rules = new ArrayList<>();

    @Override
    public boolean evaluate(Object eval, Map<String, Object> params)
    {
        boolean ret = false;
        for (int i = 0; i < this.rules.size(); i++)
        {
            Rule rule = this.rules.get(i);
            ret = ret || rule.evaluate(eval, params);
            // Short-circuits on the first true child, so later children are not evaluated.
            if (ret)
            {
                break;
            }
        }
        return ret;
    }

    public void add(Rule rule)
    {
        this.rules.add(rule);
        rule.setParent(this);
    }

    public List<Rule> getRules()
    {
        // Returns a copy of the children, so editing it leaves this rule unchanged.
        return new ArrayList<>(this.rules);
    }

    public void remove(Rule rule)
    {
        if (rule != null)
        {
            this.rules.remove(rule);
            // Clears the parent link even when the rule was not among the children.
            rule.setParent(null);
        }
    }

    @Override
    public String toString()
    {
        String ret = "OR\r\n(\r\n";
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
