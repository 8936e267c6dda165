/*
 * Shows a date as a fixed dd.mm.yyyy text field, with an optional button that opens a calendar
 * dialog. Key handlers keep a one-character selection that walks over the digits and skips the
 * dots, so typing overwrites one digit at a time and the text keeps its length. getDate parses the
 * text back through a calendar shared by all instances and falls back to the last good date, while
 * setDate writes the text. Picking a date in the dialog, which all instances share, replaces the
 * text and notifies the listeners added through addActionListener.
 */
package de.bramezo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class DateField extends JComponent
implements ActionListener, KeyListener, FocusListener
{
	/**
	 * One calendar panel for every DateField; the first createViews call creates it and each
	 * dialog reuses it.
	 */
	private static DateSelector dateSelector;
	
	/**
	 * Shared by all instances for both formatting and parsing; each use sets its fields before
	 * reading them.
	 */
	private static GregorianCalendar cal = new GregorianCalendar(0,0,0,0,0,0);
	public DateField()
	{
		this(null);
	}
	public DateField(Date date)
	{
		this(date, true);
	}
	/**
	 * createViews runs first because the text field must exist before listeners are added and
	 * before setDate writes to it.
	 */
	public DateField(Date date, boolean graphical)
	{
		createViews(graphical);
		textField.addKeyListener(this);
		textField.addFocusListener(this);
		setDate(date);
	}
	
	/**
	 * Mouse listeners also go to the text field, since clicks on the text field reach only the
	 * field.
	 */
	@Override
	public synchronized void addMouseListener(MouseListener l) {
		super.addMouseListener(l);
		textField.addMouseListener(l);
	}
	
	@Override
	public void addKeyListener(KeyListener kl) {
		textField.addKeyListener(kl);
	}
	@Override
	public void removeKeyListener(KeyListener kl) {
		textField.removeKeyListener(kl);
	}
	
	@Override
	public void setEnabled(boolean b) {
		textField.setEnabled(b);
		if(graphical!=null)
			graphical.setEnabled(b);
	}
	
	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		textField.setToolTipText(text);
		if(graphical!=null)
			graphical.setToolTipText(text);
	}
	
	/**
	 * Day and month are written with two digits, so 5 March 2021 becomes 05.03.2021. A null date
	 * shows the placeholder pattern, which getDate cannot parse.
	 */
	public void setDate(Date date) {
		this.date = date;
		if(date!=null)
		{
			cal.setTime(date);
			int d = cal.get(Calendar.DAY_OF_MONTH);
			int m = cal.get(Calendar.MONTH)+1;
			int y = cal.get(Calendar.YEAR);
			String str = d<10?"0"+d:""+d;
			str += "."+ (m<10?"0"+m:""+m);
			// A year below 1000 is written as 1000, so the text stays ten characters long.
			str += "." + (y<1000?"1000":""+y);
			textField.setText(str);
		}
		else
		{
			textField.setText("dd.mm.yyyy");
		}
	}
	
	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.getContentPane().setLayout(new GridLayout(2, 1));
		f.getContentPane().add(new DateField(new de.bramezo.util.rcp.Date("12.03.1999").getDate()));
		f.getContentPane().add(new DateField());
		f.setSize(400, 400);
		f.setVisible(true);
	}
	/**
	 * The last date set or parsed successfully; getDate returns it when the text is no valid date.
	 */
	private Date date;
	private JTextField textField;
	private JButton graphical;
	
	/**
	 * These listeners receive the command dateSelected after a pick in the dialog; null is never
	 * stored.
	 */
	private List<ActionListener> actionListeners = new ArrayList<ActionListener>();
	
	/**
	 * Splits the text at the dots and sets the shared calendar, which is lenient, so out-of-range
	 * values roll over and the read-back check rejects them. For 31.02.2021 the calendar lands on
	 * 3 March, day 3 is not 31, and the previous date is returned. Missing parts or non-digits
	 * throw, the exception is swallowed, and the previous date is returned as well, which may be
	 * null.
	 */
	public Date getDate() {
		try{
			StringTokenizer tk = new StringTokenizer(textField.getText(), ".");
			int d = Integer.parseInt(tk.nextToken());
			int m = Integer.parseInt(tk.nextToken())-1;
			int y = Integer.parseInt(tk.nextToken());
			
			cal.set(y, m, d);
			
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			if(year==y&&month==m&&day==d)
			{
				date = cal.getTime();
				return date;
			}
		}catch(Exception exc){}
		return date;
	}
	private void createViews(boolean graphic)
	{
		setLayout(new BorderLayout(4, 0));
		textField = createTextField();
		add(textField, BorderLayout.CENTER);
		if(dateSelector==null)
			dateSelector = new DateSelector(new Date());
		
		if(graphic)
		{
			// Uses the icon from the classpath when present, otherwise a small blue square.
			URL url = getClass().getResource("/media/_date.png");
			graphical = new NoFocusButton();
			if(url != null)
				graphical.setIcon(new ImageIcon(url));
			else
				graphical.setIcon(new ColorIcon(Color.blue, 10, 10));
			graphical.setBorder(BorderFactory.createEmptyBorder());
			graphical.setFocusPainted(false);
			graphical.setMargin(null);
			graphical.setOpaque(false);
			add(graphical, BorderLayout.EAST);
			graphical.addActionListener(this);
		}
	}
	protected JTextField createTextField()
	{
		return new DateTextField("dd.mm.yyyy");
	}
	public void setBackground(Color col)
	{
		super.setBackground(col);
		if(textField!=null)
			textField.setBackground(col);
	}
	public void setForeground(Color col)
	{
		super.setForeground(col);
		if(textField!=null)
			textField.setForeground(col);
	}
	/**
	 * Runs when the calendar button is pressed. It opens the shared dialog on the parsed date,
	 * writes back the returned date, lets a subclass recheck the text and then notifies the
	 * listeners.
	 */
	public void actionPerformed(ActionEvent e)
	{
		setDate(dateSelector.showDialog(this, getDate(), "", null));
		checkDate();
		ActionEvent evt = new ActionEvent(this, 0, "dateSelected");
		for(int i = 0; i < actionListeners.size(); i++)
		{
			actionListeners.get(i).actionPerformed(evt);
		}
	}
	public void keyReleased(KeyEvent e)
	{
		checkDate();
	}
	/**
	 * Called after each key and after a date is picked; subclasses mark a text that is no date.
	 */
	protected void checkDate()
	{
	}
	public void keyPressed(KeyEvent e)
	{
		int key = e.getKeyCode();
		// The caret sits just after the one-character selection, so pos is the index of the
		// selected character in dd.mm.yyyy, where the dots are at 2 and 5.
		int pos = textField.getCaretPosition()-1;
		if(key==KeyEvent.VK_DELETE)
		{
			// Delete clears the date and shows the placeholder with its first character selected.
			date = null;
			setDate(date);
			setSelectionTo(0);
			e.consume();
		}
		else
			if(key==KeyEvent.VK_LEFT||key==KeyEvent.VK_BACK_SPACE)
			{
				// From the first digit after a dot the step is two, to jump over the dot: with pos
				// 3 the selection moves to index 1.
				int mov = 1;
				if(pos==3)
					mov = 2;
				if(pos==6)
					mov = 2;
				setSelectionTo(pos-mov);
				// Backspace only moves the selection; consuming it keeps the character in place.
				if(key==KeyEvent.VK_BACK_SPACE)
					e.consume();
			}
			else
				if(key==KeyEvent.VK_RIGHT)
				{
					setSelectionTo(pos+1);
				}
				else
					if(key==KeyEvent.VK_TAB)
					{
						return;
					}
	}
	/**
	 * Selects the single character at index. Values of 10 or more wrap to 0, and a dot at 2 or 5
	 * moves the selection to the digit after it.
	 */
	private void setSelectionTo(int index)
	{
		if(index>=10)
			index = 0;
		if(index==2)
			index=3;
		if(index==5)
			index=6;
		textField.setSelectionStart(index);
		textField.setSelectionEnd(index+1);
	}
	public void keyTyped(KeyEvent e)
	{
		char ch = e.getKeyChar();
		int pos = textField.getCaretPosition()-1;
		if(pos<0)
			pos = 0;
		// A digit overwrites the selected character and the selection moves on. Typing 5 with pos
		// 1 replaces index 1 and then selects index 3, since index 2 is a dot.
		if(Character.isDigit(ch))
		{
			setSelectionTo(pos);
			textField.replaceSelection(String.valueOf(ch));
			setSelectionTo(pos + 1);
		}
		// Other characters are dropped, so the text keeps its dd.mm.yyyy form.
		e.consume();
	}
	public void focusGained(FocusEvent e)
	{
		setSelectionTo(0);
	}
	public void focusLost(FocusEvent e) {
		
	}

	/**
	 * Never smaller than the preferred size, so layouts do not squeeze the field and button.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	/**
	 * Kept out of focus traversal, so Tab skips the calendar button.
	 */
	class NoFocusButton extends JButton{
		public boolean isFocusTraversable() {
			return false;
		}
	}
	protected JTextField getTextField() {
		return textField;
	}

	public void addActionListener(ActionListener l) {
		if(l!=null)
			actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}
	
	/**
	 * On paste the pasted text replaces the whole text. The result is kept only if it is ten
	 * characters long; otherwise the previous text is restored.
	 */
	public class DateTextField extends JTextField {
		public DateTextField(String string) {
			super(string);
		}
		public DateTextField() {
		}
		@Override
		public void paste() {
			String txt = getText();
			selectAll();
			super.paste();
			if(getText().length()!=10)
				setText(txt);
		}
	}
}
