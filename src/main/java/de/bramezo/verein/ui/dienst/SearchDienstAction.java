/*
 * Lets the user search duties and open the results. actionPerformed creates an empty Dienst as a
 * template and shows the panel from createSearchPanel, whose fields write into that template. On
 * OK it hands the template to findDienste, which turns each filled field into an equality
 * condition. The matches are listed in a SelectionDialog drawn by DienstRenderer, and each chosen
 * row opens a DienstEditor. init registers the action as a session listener so sessionStarted can
 * set its enabled state from the read permission.
 */
package de.bramezo.verein.ui.dienst;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.util.Utilities;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.validation.ui.VNamedObjectRenderer;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Searches duties by date, target group and type, and opens each one picked in its DienstEditor.
 * Enabled by the read permission.
 */
public class SearchDienstAction extends WorkbenchWindowAction implements SessionListener
{
	/**
	 * Logs persistence failures while loading the combo box choices and while searching.
	 */
	private static final Log LOG = Log.getLogger(SearchDienstAction.class);

	/**
	 * A duty as its date, type and target group.
	 */
	class DienstRenderer extends AbstractMultiRenderer<Dienst>
	{
		/**
		 * Joins date, type and target group into one line, as "<date> <type> (<group>)". With no
		 * date set, the line starts with a single space.
		 */
		@Override
		public String toString(Dienst object)
		{
			VNamedObjectRenderer<Dienstart> names = new VNamedObjectRenderer<Dienstart>();
			String datum = object.getDatum().isNotNull() ? DateFormat.getDateInstance().format(object.getDatum().getValue()) : "";
			return datum + " " + names.toString(object.getDienstart().getValue()) + " (" + new ZielgruppeRenderer().toString(object.getZielgruppe().getValue()) + ")";
		}
	}

	public SearchDienstAction()
	{
		super(Localize.getString("SearchDienstAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The template's fields receive the user's criteria, so a field left empty stays null and
		// is not searched on.
		WorkbenchWindow window = Workbench.getActiveWindow();
		Dienst template = new Dienst();
		int ret = JOptionPane.showConfirmDialog(window, createSearchPanel(template), Localize.getString("SearchDienstAction.title.text"), JOptionPane.OK_CANCEL_OPTION);
		// Cancelling and closing the dialog both return here without a search.
		if(ret != JOptionPane.OK_OPTION)
		{
			return;
		}
		// On a persistence error this list is empty, and the dialog opens with no rows.
		List<Dienst> dienste = findDienste(template);
		DefaultSelectionModel<Dienst> model = new DefaultSelectionModel<Dienst>(Localize.getString("dienst.text"), Dienst.class);
		model.setData(dienste);
		SelectionDialog<Dienst> dlg = new SelectionDialog<Dienst>(window, model);
		dlg.setTitle(Localize.getString("SearchDienstAction.title.text"));
		dlg.setCellRenderer(Dienst.class, new DienstRenderer());
		dlg.setVisible(true);
		// Selected row numbers are used as indexes into dienste, the list given to the model, so
		// each chosen duty opens in its own editor.
		for(int row : dlg.getSelectedRows())
		{
			window.addEditor(DienstEditor.ID, dienste.get(row));
		}
	}

	/**
	 * The search fields, bound to the template's values; both lists start with "any".
	 */
	private PartitionedPanel createSearchPanel(Dienst template)
	{
		ValidationComponentCreator cc = new ValidationComponentCreator();
		PartitionedPanel panel = new PartitionedPanel(2);
		panel.add(new JLabel(Localize.getString("datum.text")));
		VDateField datum = cc.createVDateField();
		datum.setValidateableObject(template.getDatum());
		panel.add(datum);
		panel.add(new JLabel(Localize.getString("zielgruppe.text")));
		VComboBox<Zielgruppe> zielgruppe = cc.createVComboBox();
		zielgruppe.setRenderer(new VNamedObjectRenderer());
		panel.add(zielgruppe);
		panel.add(new JLabel(Localize.getString("dienstart.text")));
		VComboBox<Dienstart> dienstart = cc.createVComboBox();
		dienstart.setRenderer(new VNamedObjectRenderer());
		panel.add(dienstart);
		// Both lists are read in one transaction, then filtered and sorted after it closes.
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			List<Zielgruppe> zgs = em.getByConditionAsList(Zielgruppe.class, null);
			List<Dienstart> das = em.getByConditionAsList(Dienstart.class, null);
			em.closeTransaction();
			Utilities.filterDeleted(zgs);
			// Sorting comes before null is inserted at index 0, because natural ordering cannot
			// compare null. The leading null is the empty choice, which adds no condition in
			// findDienste.
			Collections.sort(zgs);
			zgs.add(0, null);
			ValidationComponentCreator.fillComboBox(zielgruppe, zgs);
			Utilities.filterDeleted(das);
			Collections.sort(das);
			das.add(0, null);
			ValidationComponentCreator.fillComboBox(dienstart, das);
		}
		catch(PersistenceException e)
		{
			// If loading fails, the combo boxes stay empty but the panel is still returned, so a
			// search by date alone remains possible.
			LOG.error("", e);
			try
			{
				em.rollbackTransaction();
			}
			catch(PersistenceException e1)
			{
				LOG.error("", e1);
			}
		}
		zielgruppe.setValidateableObject(template.getZielgruppe());
		dienstart.setValidateableObject(template.getDienstart());
		return panel;
	}

	/**
	 * The duties not deleted that match every field set in the template, by date; none on an
	 * error.
	 */
	private List<Dienst> findDienste(Dienst template)
	{
		List<Dienst> dienste = new ArrayList<Dienst>();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			ConditionGroup cgroup = new ConditionGroup();
			if(template.getDatum().isNotNull())
			{
				// Duties are stored by their day, so the day's midnight is compared.
				Calendar cal = new GregorianCalendar();
				// For example, 14:35 on some day becomes 00:00:00.000 of that day in the default
				// time zone.
				cal.setTime(template.getDatum().getValue());
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				Date date = cal.getTime();
				cgroup.addCondition(new Condition(null, "datum", Operator.EQUALS, date));
			}
			if(template.getZielgruppe().isNotNull())
			{
				cgroup.addCondition(new Condition(null, "zielgruppe", Operator.EQUALS, template.getZielgruppe().getValue()));
			}
			if(template.getDienstart().isNotNull())
			{
				cgroup.addCondition(new Condition(null, "dienstart", Operator.EQUALS, template.getDienstart().getValue()));
			}
			// Deleted duties are excluded whether or not any other field is set, so an empty
			// template lists all remaining duties.
			cgroup.addCondition(new Condition(null, "deleted", Operator.NOT_EQUAL, true));
			ComplexCondition<Dienst> cond = new ComplexCondition<Dienst>(em, Dienst.class);
			// Results are sorted by the datum attribute.
			cond.setOrderBy(em.getObjectMapper(Dienst.class).getAttribute("datum"));
			cond.setConditions(cgroup);
			// The query result replaces the empty list. A persistence error before this point
			// leaves the empty list as the result.
			dienste = em.getByComplexCondition(cond);
			em.closeTransaction();
		}
		catch(PersistenceException e)
		{
			LOG.error("", e);
			try
			{
				em.rollbackTransaction();
			}
			catch(PersistenceException e1)
			{
				LOG.error("", e1);
			}
		}
		return dienste;
	}

	@Override
	public void init(WorkbenchWindow window)
	{
		// Registering with the session manager lets sessionStarted update the action for each new
		// session.
		SessionManager.getInstance().addSessionListener(this);
	}

	@Override
	public void sessionStarted(SessionEvent evt)
	{
		boolean enabled = SessionManager.isAccessAllowed(Constants.READ_DIENST_PERMISSION);
		setEnabled(enabled);
		// The tooltip names the missing permission only while the action is disabled, and null
		// clears it.
		putValue(SHORT_DESCRIPTION, enabled ? null : Localize.getString("readDienstPermission.missing.text"));
	}

	/**
	 * Ending a session leaves the enabled state unchanged until the next session starts.
	 */
	@Override
	public void sessionInvalidated(SessionEvent evt)
	{
	}
}
