/*
 * Settings panel for a course-group rule, with a text field for the group and a three-column
 * whole-number field for the minimum count. setRule copies the rule's values into the fields, and
 * accept writes them back into the rule held by the base class. The constructor installs a fresh
 * LehrgangsgruppenRule, so the fields start with that rule's defaults.
 */
package de.bramezo.verein.ui.lehrgang;

import de.bramezo.gui.ENumericField;
import de.bramezo.log.Log;
import de.bramezo.verein.lehrgang.LehrgangsgruppenRule;
import de.bramezo.verein.rules.Rule;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.rules.RulePanel;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class LehrgangsgruppenRulePanel extends RulePanel
{
	private static final Log LOG = Log.getLogger(LehrgangsgruppenRulePanel.class);
	
	private JTextField gruppe;
	private ENumericField minCount;

	public LehrgangsgruppenRulePanel()
	{
		setCurrentColumnCount(7);
		
		JLabel label = new JLabel(Localize.getString("lehrgangsgruppe.text"));
		add(label);
		gruppe = new JTextField(10);
		add(gruppe);
		
		label = new JLabel(Localize.getString("minCount.text"));
		add(label);
		minCount = new ENumericField(3);
		minCount.setDecimalPointNumber(0);
		add(minCount);
		setRule(new LehrgangsgruppenRule());
	}

	@Override
	public void setRule(Rule rule)
	{
		super.setRule(rule);
		if(rule != null)
		{
			LehrgangsgruppenRule lrule = (LehrgangsgruppenRule) rule;
			gruppe.setText(""+lrule.getGruppe());
			minCount.setText(""+lrule.getMinCount());
		}
	}

	@Override
	public void accept()
	{
		LehrgangsgruppenRule rule = (LehrgangsgruppenRule)getRule();
		// The field allows no decimals, and the cast to int truncates whatever value the field
		// reports.
		rule.setMinCount((int)minCount.getValue());
		rule.setGroup(gruppe.getText());
	}
	
	
}
