/*
 * Builds the main form page for a Dienst and connects its fields and list buttons to the Dienst's
 * values. The constructor calls createViews, which lays out labelled fields in a PartitionedPanel
 * and loads the two combo boxes in one transaction; setData later binds each field to one value of
 * the Dienst. The Teilnehmer and Geraete lists send their button commands to inner listeners,
 * which change the Dienst's list values directly through getData(). Those listeners can also
 * import entries from a text file, matched by id or by a number column. A double-click on a list
 * entry opens that entry's editor in the active workbench window, and database errors are logged
 * rather than thrown.
 */
package de.bramezo.verein.ui.dienst;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.icons.FileIcon;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.AbstractEditorPage;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.util.Utilities;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.validation.ui.VModifiableList;
import de.bramezo.validation.ui.VNamedObjectRenderer;
import de.bramezo.validation.ui.VTextArea;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.validation.ui.VTimeField;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.Dienstart;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.geraet.GeraetEditor;
import de.bramezo.verein.ui.geraet.GeraetRenderer;
import de.bramezo.verein.ui.mitglied.MitgliedEditor;
import de.bramezo.verein.ui.mitglied.MitgliedRenderer;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Main Dienst page. Each field is bound to one validateable value of the Dienst, and the
 * Zielgruppe and Dienstart choices are loaded from the database.
 */
public class DienstPage extends AbstractEditorPage<Dienst>
{
	/**
	 * Shared by every catch block in the page, each of which logs with an empty message and the
	 * exception.
	 */
	private static final Log LOG = Log.getLogger(DienstPage.class);
	
	/**
	 * Action commands of the extra file-import buttons, added through addButton. The listeners
	 * compare them with getActionCommand next to the built-in "ADD" and "REMOVE" commands.
	 */
	private static final String READ_TEILNEHMER = "readTeilnehmer";
	private static final String READ_GERAETE = "readGeraete";

	/**
	 * Each component field is created once in createViews and is rebound to a new Dienst value on
	 * every setData call.
	 */
	private VComboBox<Zielgruppe> zielgruppe;
	private VComboBox<Dienstart> dienstart;
	private VDateField datum;
	private VTimeField beginn;
	private VTimeField alarm;
	private VTimeField ende;
	private VTimeField einsatzStelleAn;
	private VTimeField einsatzStelleAb;
	private VModifiableList<Mitglied> teilnehmer;
	private VModifiableList<Geraet> geraete;
	private VTextField sonstigeGeraete;
	private VTextArea ablauf;
	private VTextField leitung;
	private VTextField maschinist;
	
	/**
	 * The fields are built here, before any data exists. DienstEditor creates this page through
	 * addPage(new DienstPage()) in its own createViews and passes the Dienst in later.
	 */
	public DienstPage()
	{
		createViews();
	}
	
	
	/**
	 * Relies on createViews having built every field in the constructor; otherwise the
	 * setValidateableObject calls would hit null fields.
	 */
	public void setData(Dienst data)
	{
		// The superclass call comes first, and the listeners below read the Dienst back through
		// getData().
		super.setData(data);
		zielgruppe.setValidateableObject(data.getZielgruppe());
		dienstart.setValidateableObject(data.getDienstart());
		datum.setValidateableObject(data.getDatum());
		beginn.setValidateableObject(data.getBeginn());
		alarm.setValidateableObject(data.getAlarm());
		ende.setValidateableObject(data.getEnde());
		teilnehmer.setValidateableObject(data.getTeilnehmer());
		geraete.setValidateableObject(data.getGeraete());
		// The text field sonstigeGeraete is bound to getSonstigesGeraet, whose getter name is in
		// the singular.
		sonstigeGeraete.setValidateableObject(data.getSonstigesGeraet());
		ablauf.setValidateableObject(data.getAblauf());
		leitung.setValidateableObject(data.getLeitung());
		einsatzStelleAn.setValidateableObject(data.getEinsatzStelleAn());
		einsatzStelleAb.setValidateableObject(data.getEinsatzStelleAb());
		maschinist.setValidateableObject(data.getMaschinist());
	}
	
	private void createViews()
	{
		// A 1x1 GridLayout makes the single PartitionedPanel fill the whole page.
		setLayout(new GridLayout(1, 1));
		PartitionedPanel ppanel = new PartitionedPanel(4);
		add(ppanel);
		// Every V-component below comes from this creator, which receives the page itself.
		ValidationComponentCreator cc = new ValidationComponentCreator(this);
		
		JLabel label;
		ppanel.addSeparator(Localize.getString("allgemein.text"));
		label = new JLabel(Localize.getString("zielgruppe.text"));
		ppanel.add(label);
		zielgruppe = cc.createVComboBox();
		// Both combo boxes use VNamedObjectRenderer for their entries. Their items are supplied
		// only at the end of createViews.
		zielgruppe.setRenderer(new VNamedObjectRenderer());
		ppanel.add(zielgruppe, 2, 1, 1);
		

		label = new JLabel(Localize.getString("dienstart.text"));
		ppanel.add(label);
		dienstart = cc.createVComboBox();
		dienstart.setRenderer(new VNamedObjectRenderer());
		ppanel.add(dienstart, 2, 1, 1);
		
		label = new JLabel(Localize.getString("leitung.text"));
		ppanel.add(label);
		// The text fields take the add(component, 2, 1, 1) form, while the date and time fields
		// below use the single-argument add.
		leitung = cc.createVTextField(15);
		ppanel.add(leitung,2, 1, 1);

		label = new JLabel(Localize.getString("maschinist.text"));
		ppanel.add(label);
		maschinist = cc.createVTextField(15);
		ppanel.add(maschinist,2, 1, 1);

		ppanel.addSeparator(Localize.getString("zeitlicherAblauf.text"));
		label = new JLabel(Localize.getString("datum.text"));
		ppanel.add(label);
		// The date and time fields are added without extra arguments, so each occupies the panel's
		// default cell.
		datum = cc.createVDateField();
		ppanel.add(datum);

		label = new JLabel(Localize.getString("alarm.text"));
		ppanel.add(label);
		alarm = cc.createVTimeField();
		ppanel.add(alarm);

		label = new JLabel(Localize.getString("beginn.text"));
		ppanel.add(label);
		beginn = cc.createVTimeField();
		ppanel.add(beginn);

		label = new JLabel(Localize.getString("ende.text"));
		ppanel.add(label);
		ende = cc.createVTimeField();
		ppanel.add(ende);
		
		label = new JLabel(Localize.getString("einsatzstelleAn.text"));
		ppanel.add(label);
		einsatzStelleAn = cc.createVTimeField();
		ppanel.add(einsatzStelleAn);

		label = new JLabel(Localize.getString("einsatzstelleAb.text"));
		ppanel.add(label);
		einsatzStelleAb = cc.createVTimeField();
		ppanel.add(einsatzStelleAb);
		
		ppanel.addSeparator(Localize.getString("dienst.teilnehmer.separator.text"));
		label = new JLabel(Localize.getString("teilnehmer.text"));
		ppanel.add(label);
		teilnehmer = cc.createVModifiableList();
		// The edit button is hidden because a double-click on an entry opens its own editor.
		teilnehmer.setEditButtonVisible(false);
		// Only the Teilnehmer list is set to sorted. The Geraete list keeps its insertion order.
		teilnehmer.setSorted(true);
		// ADD, REMOVE and READ_TEILNEHMER from this list's buttons all reach this listener. The
		// FileIcon button added next fires READ_TEILNEHMER.
		teilnehmer.addActionListener(new TeilnehmerListener());
		teilnehmer.setCellRenderer(new MitgliedRenderer());
		teilnehmer.addButton(READ_TEILNEHMER, Localize.getString("readTeilnehmer.tooltip"), new FileIcon());
		teilnehmer.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				super.mouseClicked(e);
				// Double-click opens the MitgliedEditor for the selected member. Deleted members
				// or an empty selection are ignored.
				if(e.getClickCount() > 1)
				{
					Mitglied mitglied = teilnehmer.getSelectedItem();
					if(mitglied != null && !mitglied.isDeleted())
					{
						// The editor opens in whichever workbench window is active when the click
						// happens.
						WorkbenchWindow window = Workbench.getActiveWindow();
						window.addEditor(MitgliedEditor.ID, mitglied);
					}
				}
			}
		});
		// The list and the Geraete list below take the weighted 1.0, 1.0 form of add, unlike the
		// other fields.
		ppanel.add(teilnehmer, 1, 1, 1, 1.0, 1.0);

		label = new JLabel(Localize.getString("geraete.text"));
		ppanel.add(label);
		// The Geraete list repeats the Teilnehmer setup: the edit button is hidden,
		// GeraeteListener handles commands, there is a READ_GERAETE import button, and a
		// double-click opens the entry.
		geraete = cc.createVModifiableList();
		geraete.setEditButtonVisible(false);
		geraete.addActionListener(new GeraeteListener());
		geraete.setCellRenderer(new GeraetRenderer());
		geraete.addButton(READ_GERAETE, Localize.getString("readGeraete.tooltip"), new FileIcon());
		geraete.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				super.mouseClicked(e);
				if(e.getClickCount() > 1)
				{
					// Double-click opens the GeraetEditor for the selected item.
					Geraet geraet = geraete.getSelectedItem();
					WorkbenchWindow window = Workbench.getActiveWindow();
					window.addEditor(GeraetEditor.ID, geraet);
				}
			}
		});
		
		ppanel.add(geraete, 1, 1, 1, 1.0, 1.0);

		label = new JLabel(Localize.getString("sonstigeGeraete.text"));
		ppanel.add(label);
		sonstigeGeraete = cc.createVTextField(15);
		ppanel.add(sonstigeGeraete,2, 3, 1);
		// Ends the current row so that the Ablauf separator starts on a fresh one.
		ppanel.breakRow();
		
		ppanel.addSeparator(Localize.getString("ablauf.text"));
		// The four-row text area is wrapped in a JScrollPane, so longer text scrolls instead of
		// growing the panel.
		ablauf = cc.createVTextArea(4, 15);
		JScrollPane spane = new JScrollPane(ablauf);
		ppanel.add(spane,2, 4, 1);
		// The combo boxes are filled once here, with deleted entries removed and the rest sorted.
		// If loading fails, the error is logged and the boxes stay empty.
		try
		{
			EntityManager em = EntityManager.getDefaultEntityManager();
			// Both lookups run inside one transaction, each with a null condition. On a
			// PersistenceException the catch only logs; no rollback is attempted here.
			em.startTransaction();
			List<Zielgruppe> zgs = em.getByConditionAsList(Zielgruppe.class, null);
			Utilities.filterDeleted(zgs);
			// Collections.sort requires Zielgruppe, and below Dienstart, to be Comparable. Sorting
			// happens after deleted entries are filtered out.
			Collections.sort(zgs);
			ValidationComponentCreator.fillComboBox(zielgruppe, zgs);
			List<Dienstart> das = em.getByConditionAsList(Dienstart.class, null);
			Utilities.filterDeleted(das);
			Collections.sort(das);
			ValidationComponentCreator.fillComboBox(dienstart, das);
			em.closeTransaction();
		} catch (PersistenceException ex)
		{
			LOG.error("", ex);
		}
	}

	/**
	 * Used as this page's title inside the multi-page editor.
	 */
	public String getTitle()
	{
		return Localize.getString("DienstPage.title.text");
	}
	
	/**
	 * Handles the list buttons: "ADD" and "REMOVE" commands, plus READ_TEILNEHMER for importing
	 * from a file.
	 */
	class TeilnehmerListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if("ADD".equals(e.getActionCommand()))
			{
				// The dialog receives the current participants and the Zielgruppe. A null result
				// means nothing is added. Members already present are skipped, so no duplicates
				// are created.
				List<Mitglied> list = TeilnehmerDialog.showDialog( getData().getTeilnehmer().getValue(), getData().getZielgruppe().getValue() );
				if(list != null)
				{
					for(Mitglied m : list)
					{
						if(!getData().getTeilnehmer().contains(m))
						{
							getData().getTeilnehmer().add(m);
						}
					}
				}
			}
			else if("REMOVE".equals(e.getActionCommand()))
			{
				// Indices refer to positions in the list component and are passed straight to
				// remove(int) on the Dienst's Teilnehmer value.
				int []indices = teilnehmer.getSelectedIndices();
				if(indices != null)
				{
					// Removes from the highest index downward so earlier removals don't shift the
					// later ones. With selection [1, 3], removing 1 first would move the old entry
					// 3 to index 2.
					for(int i = indices.length -1 ; i >= 0; i--)
					{
						getData().getTeilnehmer().remove(indices[i]);
					}
				}
			}
			else if(READ_TEILNEHMER.equals(e.getActionCommand()))
			{
				readTeilnehmerFromFile();
			}
		}
	}

	/**
	 * Same command handling as TeilnehmerListener, applied to the Geraete list.
	 */
	class GeraeteListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if("ADD".equals(e.getActionCommand()))
			{
				// The Geraete dialog also receives the current Zielgruppe, and its result is
				// merged with the same contains check.
				List<Geraet> list = GeraeteDialog.showDialog( getData().getGeraete().getValue(), getData().getZielgruppe().getValue() );
				if(list != null)
				{
					for(Geraet m : list)
					{
						if(!getData().getGeraete().contains(m))
						{
							getData().getGeraete().add(m);
						}
					}
				}
			}
			else if("REMOVE".equals(e.getActionCommand()))
			{
				int []indices = geraete.getSelectedIndices();
				if(indices != null)
				{
					for(int i = indices.length -1 ; i >= 0; i--)
					{
						getData().getGeraete().remove(indices[i]);
					}
				}
			}
			else if(READ_GERAETE.equals(e.getActionCommand()))
			{
				readGeraeteFromFile();
			}
		}
	}
	
	/**
	 * Reads a UTF-8 file with one trimmed value per line. Each value matches a Mitglied by id or
	 * by mitgliedsnummer, because the two IN conditions are combined with OR. Blank lines become
	 * empty strings in the list. Members already in the list are not added again.
	 */
	public void readTeilnehmerFromFile()
	{
		JFileChooser fc = new JFileChooser();
		// The page is the dialog's parent. Any result other than APPROVE_OPTION, such as cancel,
		// leaves the Dienst unchanged.
		int ret = fc.showOpenDialog(this);
		if(ret == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				// The file is always decoded as UTF-8, whatever the platform's default charset is.
				BufferedReader reader = Files.newBufferedReader(file.toPath(), Charset.forName("UTF-8"));
				String line = reader.readLine();
				List<String> ids = new ArrayList<>();
				while(line != null)
				{
					// readLine has already removed the line terminator, and trim drops the
					// surrounding spaces, so "  1234 " becomes "1234".
					line = line.trim();
					ids.add(line);
					line = reader.readLine();
				}
				reader.close();
				// The transaction starts only after the file has been read and closed. If reading
				// fails, the catch block still calls rollbackTransaction, and any
				// PersistenceException from that call is logged.
				em.startTransaction();
				ComplexCondition ccon = new ComplexCondition(em, Mitglied.class);
				ccon.setDepth(0);
				ConditionGroup cgroup = new ConditionGroup(ConditionGroup.Operator.OR);
				ccon.setConditions(cgroup);
				// The same string list feeds both IN conditions. With lines "17" and "M-003", a
				// Mitglied with id 17 and another with mitgliedsnummer M-003 are both returned.
				Condition con = new Condition(null, "id", Operator.IN, ids);
				cgroup.addCondition(con);
				con = new Condition(null, "mitgliedsnummer", Operator.IN, ids);
				cgroup.addCondition(con);
				List<Mitglied> mitglieder = em.getByComplexCondition(ccon);
				em.closeTransaction();
				// The query result is merged into the Dienst's list. Members already present are
				// skipped, so re-importing the same file adds nothing.
				for (int i = 0; i < mitglieder.size(); i++)
				{
					if (!getData().getTeilnehmer().contains(mitglieder.get(i)))
					{
						getData().getTeilnehmer().add(mitglieder.get(i));
					}
				}
				
			}
			catch(Exception e)
			{
				// Catches every exception type, covering file errors as well as
				// PersistenceException.
				LOG.error("", e);
				try
				{
					em.rollbackTransaction();
				}
				catch (PersistenceException e1)
				{
					LOG.error("", e1);
				}
			}
		}
	}

	/**
	 * Same import as readTeilnehmerFromFile, but matching Geraet by id or by inventarnummer.
	 */
	public void readGeraeteFromFile()
	{
		JFileChooser fc = new JFileChooser();
		int ret = fc.showOpenDialog(this);
		if(ret == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				// The file is read exactly as in readTeilnehmerFromFile: UTF-8, one trimmed value
				// per line, blank lines kept as empty strings.
				BufferedReader reader = Files.newBufferedReader(file.toPath(), Charset.forName("UTF-8"));
				String line = reader.readLine();
				List<String> ids = new ArrayList<>();
				while(line != null)
				{
					line = line.trim();
					ids.add(line);
					line = reader.readLine();
				}
				reader.close();
				em.startTransaction();
				ComplexCondition ccon = new ComplexCondition(em, Geraet.class);
				ccon.setDepth(0);
				ConditionGroup cgroup = new ConditionGroup(ConditionGroup.Operator.OR);
				ccon.setConditions(cgroup);
				Condition con = new Condition(null, "id", Operator.IN, ids);
				cgroup.addCondition(con);
				// The second OR branch matches Geraet by inventarnummer instead of
				// mitgliedsnummer.
				con = new Condition(null, "inventarnummer", Operator.IN, ids);
				cgroup.addCondition(con);
				// This local list shadows the geraete component field, so within the loop below
				// geraete refers to the query result and not to the VModifiableList.
				List<Geraet> geraete = em.getByComplexCondition(ccon);
				em.closeTransaction();
				for (int i = 0; i < geraete.size(); i++)
				{
					if (!getData().getGeraete().contains(geraete.get(i)))
					{
						getData().getGeraete().add(geraete.get(i));
					}
				}
				
			}
			catch(Exception e)
			{
				// As in the Teilnehmer import, a rollback is attempted after any exception, and a
				// failure of the rollback itself is only logged.
				LOG.error("", e);
				try
				{
					em.rollbackTransaction();
				}
				catch (PersistenceException e1)
				{
					LOG.error("", e1);
				}
			}
		}
	}
}
