/*
 * Rule that negates one wrapped rule, registers itself as that rule's parent and passes cycle
 * checks through to it.
 */
package de.bramezo.verein.rules;

import java.util.List;
import java.util.Map;

public class NotRule extends Rule
{
    private Rule rule;

    public NotRule()
    {
    }

    public NotRule(Rule rule)
    {
        this.rule = rule;
        rule.setParent(this);
    }

    @Override
    public boolean evaluate(Object eval, Map<String, Object> params)
    {
        return !this.rule.evaluate(eval, params);
    }

    public Rule getRule()
    {
        return rule;
    }

    public void setRule(Rule rule)
    {
        // Null is ignored, so the previously wrapped rule stays in place.
        if (rule != null)
        {
            this.rule = rule;
            rule.setParent(this);
        }
    }

    @Override
    public void checkForCycle(List<Rule> candidates)
    {
        this.rule.checkForCycle(candidates);
    }
}
