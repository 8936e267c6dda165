/*
 * Modal dialog listing the equipment assigned to one member. The user can assign a free item or
 * release the selected one. setMitglied must be called before use, because it sets the member and
 * fills the list. Each button press ends with the list being reloaded for that member. Assignment
 * offers items with no retirement date and no member in a SelectionDialog and stores the choice;
 * release clears the item's member and stores it.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.gui.ButtonPanel;
import de.bramezo.gui.TitledPanel;
import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.gui.selection.SelectionModel;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.geraet.GeraetRenderer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public class AusruestungsDialog extends JDialog implements ActionListener, ListSelectionListener
{
	private static final Log LOG = Log.getLogger(AusruestungsDialog.class);
	
	private JList				ausruestungen;
	/**
	 * Backing model of the list; fillAusruestungsList clears it and refills it on every refresh.
	 */
	private DefaultListModel<Geraet> model;
	private AbstractButton				close;
	private AbstractButton				deleteAssignment;
	private AbstractButton				newAssignment;

	/**
	 * Member whose equipment is shown. It is set by setMitglied and used for new assignments and
	 * every refresh.
	 */
	private Mitglied mitglied;
	public AusruestungsDialog(Window owner)
	{
		super(owner, Localize.getString("AusruestungsDialog.title.text"), Dialog.ModalityType.APPLICATION_MODAL);
		// If the icon cannot be read, the IOException is logged and pack and positioning are
		// skipped.
		try
		{
			createViews();
			pack();
			setLocationRelativeTo(owner);
		}
		catch(IOException e)
		{
			LOG.error("", e);
		}
	}
	
	/**
	 * Clears the model, then adds each Geraet whose mitglied_id equals the member's id. m must not
	 * be null. On any failure the transaction is rolled back and the error logged, leaving the
	 * list empty or partly filled.
	 */
	private void fillAusruestungsList(Mitglied m)
	{
		model.removeAllElements();
		List<Geraet> l;
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			l = em.getByConditionAsList(Geraet.class, "mitglied_id='"+m.getId()+"'", Integer.MAX_VALUE);
			for(int i = 0; i<l.size(); i++)
			{
				Geraet g = l.get(i);
				model.addElement(g);
			}
			em.closeTransaction();
		}
		catch(Exception ex)
		{
			try{em.rollbackTransaction();}catch(PersistenceException e){LOG.error("", e);}
			LOG.error("", ex);
		}
	}
	
	public void setMitglied(Mitglied m)
	{
		this.mitglied = m;
		fillAusruestungsList(m);
	}
	
	private void createViews() throws IOException
	{
		String title = Localize.getString("AusruestungsDialog.helptitle.text");
		TitledPanel tpanel = new TitledPanel(title);
		tpanel.setImage(ImageIO.read(getClass().getResource("/icons/kammer.png")));
		JPanel content = new JPanel();
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.setLayout(new GridBagLayout());
		setContentPane(tpanel);
		tpanel.setComponent(content);
		GridBagConstraints cgbc = new GridBagConstraints();
		cgbc.gridx = 10;
		cgbc.gridy = 10;
		cgbc.insets.right = 15;
		cgbc.insets.bottom = 10;
		cgbc.anchor = GridBagConstraints.WEST;
		cgbc.fill = GridBagConstraints.BOTH;
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 10;
		gbc.gridy = 10;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets.right = 10;
		gbc.insets.bottom = 5;
		// The list sits at column 10, row 10 and spans two rows; the buttons are placed next to it
		// at column 11, row 10, one row high.
		cgbc.gridwidth = 1;
		cgbc.gridheight = 2;
		BorderFactory.createEmptyBorder(10, 10, 10, 10);
		model = new DefaultListModel<>();
		
		ausruestungen = new JList<>(model);
		ausruestungen.addListSelectionListener(this);
		ausruestungen.setCellRenderer(new AusruestungsRenderer());
		JScrollPane spane = new JScrollPane(ausruestungen);
		spane.setPreferredSize(new Dimension(150, 200));
		content.add(spane, cgbc);
		// The order of these labels fixes the component indices read below: 0 assigns, 1 releases,
		// 2 closes.
		String[] b = {"Gerät zuordnen", "Zuordnung aufheben", "Schließen"};
		ButtonPanel buttons = new ButtonPanel(b, 1);
		newAssignment = (AbstractButton) buttons.getComponent(0);
		deleteAssignment = (AbstractButton) buttons.getComponent(1);
		close = (AbstractButton) buttons.getComponent(2);
		// valueChanged enables it only while a list item is selected.
		deleteAssignment.setEnabled(false);
		buttons.addActionListener(this);
		cgbc.gridx++;
		cgbc.gridwidth = 1;
		cgbc.gridheight = 1;
		cgbc.gridy = 10;
		content.add(buttons, cgbc);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if(o == close)
		{
			// Control still falls through to the list refresh at the end of the method after
			// disposing.
			dispose();
		}
		else if(o == newAssignment)
		{
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				em.startTransaction();
				// Only unassigned items that have no retirement date are offered.
				List<Geraet> geraete = em.getByConditionAsList(Geraet.class, "ausmusterung is null and mitglied_id is null", Integer.MAX_VALUE);
				em.closeTransaction();
				SelectionModel<Geraet> model = new DefaultSelectionModel<>(Localize.getString("geraet.text"));
				model.setData(geraete);
				SelectionDialog<Geraet> dlg = new SelectionDialog<>(this, (TableModel)model);
				dlg.setCellRenderer(Object.class, new GeraetRenderer());
				dlg.show();
				// A negative row means nothing was chosen. Otherwise the row is used directly as
				// an index into geraete, and that item's member is set and the item stored.
				int index = dlg.getSelectedRow();
				if(index >= 0)
				{
					geraete.get(index).getMitglied().setValue(mitglied);
					em.startTransaction();
					em.store(geraete.get(index), 1);
					em.closeTransaction();
				}
				
			}
			catch(Exception ex)
			{
				LOG.error("", ex);
				try{em.rollbackTransaction();}catch(PersistenceException e1){LOG.error("", e1);}
			}
		}
		else if(o == deleteAssignment)
		{
			// Relies on the button being enabled only while an item is selected, so g is expected
			// to be non-null here.
			Geraet g = (Geraet) ausruestungen.getSelectedValue(); 
			g.getMitglied().setValue(null);
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				em.startTransaction();
				em.store(g, 1);
				em.closeTransaction();
			}
			catch(Exception ex)
			{
				LOG.error("", ex);
				try{em.rollbackTransaction();}catch(PersistenceException e1){LOG.error("", e1);}
			}
		}
		// Runs after every action, so a new or released assignment shows up immediately.
		fillAusruestungsList(mitglied);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		Geraet g = (Geraet) ausruestungen.getSelectedValue();
		deleteAssignment.setEnabled(g != null);
	}

	/**
	 * Shows each item as type, name and size. For example, typ "Jacke", bezeichnung "Winter" and
	 * groesse "52" give "Jacke Winter (Größe: 52)". The cast works because DefaultListCellRenderer
	 * returns itself as the component.
	 */
	class AusruestungsRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			AusruestungsRenderer renderer = (AusruestungsRenderer) super
			.getListCellRendererComponent(list, value, index, isSelected,
			cellHasFocus);
			Geraet g = (Geraet) value;
			renderer.setText(g.getTyp().getValue()+" "+g.getBezeichnung().getValue()+" (Größe: "+g.getGroesse().getValue()+")");
			return renderer;
		}
	}

}
