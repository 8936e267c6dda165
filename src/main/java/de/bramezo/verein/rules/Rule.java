/*
 * Abstract base of serializable membership rules. Each rule gets its own GUID and may have a
 * parent set by composite rules, and subclasses implement evaluate on an object with a parameter
 * map, plus checkForCycle.
 */
package de.bramezo.verein.rules;

import de.bramezo.util.GUID;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class Rule implements Serializable
{
    private GUID id = new GUID();
    /**
     * Set by AndRule, OrRule and NotRule when this rule becomes their child.
     */
    private Rule parent;

    public abstract boolean evaluate(Object eval, Map<String, Object> params);

    public Rule getParent()
    {
        return parent;
    }

    public void setParent(Rule parent)
    {
        this.parent = parent;
    }

    public abstract void checkForCycle(List<Rule> candidates);
}
