/*
 * Calendar panel for picking a day. At the top are month and year labels that step back or forward
 * when clicked on their left or right half, and below them a grid of day-name headers and six week
 * rows. One GregorianCalendar holds the chosen date; setData reads it, lays the weeks out from the
 * Sunday on or before the first of the month, and then restores it. Clicking a day button parses
 * the button's command back into the calendar and notifies the listeners. showDialog puts the
 * panel into a modal dialog, which a double click on a day closes, and then returns the calendar's
 * date.
 */
package de.bramezo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DateSelector extends JPanel
    implements ActionListener
{
    /**
     * The selected date; setData moves it while filling the grid and sets year, month and day back
     * afterwards.
     */
    private GregorianCalendar m_cal;
    private MyButton m_month;
    private MyButton m_year;
    private JPanel m_dayPanel;

    /**
     * Created by the first addActionListener call, so fireActionEvent and removeActionListener
     * allow null.
     */
    private Vector m_listeners;
    /**
     * Holds all 42 day buttons, so selecting one deselects the rest.
     */
    private ButtonGroup m_btGroup;

    /**
     * Indexed by Calendar.MONTH, which starts at 0 for January.
     */
    public static String[] m_months = 
    {
        "Jan", "Feb", "Mar", "Apr", "May",
        "Jun", "Jul", "Aug", "Sep", "Oct",
        "Nov", "Dec"
    };
    /**
     * Header order starts on Sunday, matching the grid, which setData starts on a Sunday.
     */
    public static String[] m_days = 
    {
        "Su",
        "Mo",
        "Tu",
        "We",
        "Th",
        "Fr",
        "Sa",
    };
    /**
     * The 48 grid cells below the header in row order: each row has one week label, then seven day
     * buttons. setData tells them apart by index modulo 8, and the week color setters by cell
     * type.
     */
    private Vector m_components;
    
    public DateSelector()
    {
        this(new Date());
    }
    /**
     * A given date is cut to midnight; with null the calendar keeps the current time of day.
     */
    public DateSelector(Date date)
    {
        m_cal = new GregorianCalendar();
        if(date != null)
        {
            m_cal.setTime(date);
            m_cal.set(Calendar.HOUR_OF_DAY, 0);
            m_cal.set(Calendar.MINUTE, 0);
            m_cal.set(Calendar.SECOND, 0);
            m_cal.set(Calendar.MILLISECOND, 0);
        }
        createViews();
        setData();
    }

    public void addActionListener(ActionListener l)
    {
        if(m_listeners == null)
            m_listeners = new Vector();
        m_listeners.addElement(l);
    }
    public void removeActionListener(ActionListener l)
    {
        if(m_listeners == null)
            return;
        m_listeners.removeElement(l);
    }
    private void fireActionEvent()
    {
        if(m_listeners == null)
            return;
        // The same event goes to each listener in the order they were added.
        ActionEvent e = 
            new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "DATE SELECTED");
        for(int i = 0; i < m_listeners.size(); i++)
        {
            ActionListener l = (ActionListener) m_listeners.elementAt(i);
            l.actionPerformed(e);
        }
    }

    public Date getDate()
    {
        return m_cal.getTime();
    }
    /**
     * Null selects today at midnight; any other date is kept with its time of day.
     */
    public void setDate(Date date)
    {
        if(date == null)
        {
            date = new Date();
            m_cal.setTime(date);
            m_cal.set(Calendar.HOUR_OF_DAY, 0);
            m_cal.set(Calendar.MINUTE, 0);
            m_cal.set(Calendar.SECOND, 0);
            m_cal.set(Calendar.MILLISECOND, 0);
        }
        else
            m_cal.setTime(date);
        setData();
    }
    /**
     * Traced for March 1999: day 1 is a Monday and DAY_OF_WEEK is 2, so the loop steps back once,
     * to Sunday 28 February. The first row then shows 28 February in the lighter color followed by
     * 1 to 6 March, and its label gets the week of 1 March.
     */
    private void setData()
    {
        int month = m_cal.get(Calendar.MONTH);
        m_month.setText(m_months[month]);

        int year = m_cal.get(Calendar.YEAR);
        m_year.setText(""+year);

        int day = m_cal.get(Calendar.DAY_OF_MONTH);
        int d;

        m_cal.set(Calendar.DAY_OF_MONTH, 1);
        // step back to the Sunday on or before the first of the month
        for(d = m_cal.get(Calendar.DAY_OF_WEEK);
            d > Calendar.SUNDAY; d--)
            m_cal.add(Calendar.DAY_OF_MONTH, -1);

        // Days outside the month use the background raised by 15 per channel and capped at 255, so
        // 238 becomes 253 and 250 becomes 255. Because this reads getBackground, a new background
        // shows at the next refresh.
        Color bgColor = getBackground();
        int r = bgColor.getRed()+15;
        int g = bgColor.getGreen()+15;
        int b = bgColor.getBlue()+15;
        r = r < 256 ? r : 255;
        g = g < 256 ? g : 255;
        b = b < 256 ? b : 255;
        Color bgColor2 = new Color(r, g, b);

        for(int i = 0; i < m_components.size(); i++)
        {
            // At indexes 0, 8, 16 and so on the calendar points at the row's Sunday; the label
            // step returns it there, so the Sunday is not skipped.
            if(i % 8 == 0)
            {
                // the week of the row's Monday by the locale's rule
                m_cal.add(Calendar.DAY_OF_MONTH, 1);
                int week = m_cal.get(Calendar.WEEK_OF_YEAR);
                m_cal.add(Calendar.DAY_OF_MONTH, -1);
                JLabel label = (JLabel) m_components.elementAt(i);
                label.setText(""+week);
            }
            else
            {
                d = m_cal.get(Calendar.DAY_OF_MONTH);
                int m = m_cal.get(Calendar.MONTH);
                int y = m_cal.get(Calendar.YEAR);
                AbstractButton bt = (AbstractButton) m_components.elementAt(i);
                bt.setText(""+d);
                if(m != month)
                    bt.setBackground(bgColor2);
                else
                    bt.setBackground(bgColor);

                // Only a button in the shown month can be selected, so the same day number in a
                // neighbouring month stays unselected.
                if(day == d && m == month)
                    bt.setSelected(true);
                // The command keeps the zero-based month, because actionPerformed passes it
                // straight back to set; 15 March 1999 becomes 1999.2.15.
                bt.setActionCommand(""+y+"."+m+"."+d);
                m_cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // Puts the calendar back on the chosen day after its 42 steps through the grid; the time
        // of day stays as it was.
        m_cal.set(year, month, day);
        repaint();

    }
    public void setMonthYearBackground(Color col)
    {
        m_month.setBackground(col);
        m_year.setBackground(col);
    }
    public void setMonthYearForeground(Color col)
    {
        m_month.setForeground(col);
        m_year.setForeground(col);
    }
    public void setDayNameBackground(Color col)
    {
        // setData takes its colors from this panel's background, so day buttons follow this color
        // at the next refresh.
        setBackground(col);
        m_dayPanel.setBackground(col);
    }

    /**
     * Only the week-number labels are in m_components, so the day-name headers keep their color.
     */
    public void setWeekBackground(Color col)
    {
        for(int i = 0; i < m_components.size(); i++)
        {
            Component c = (Component) m_components.elementAt(i);
            if(c instanceof JLabel)
                c.setBackground(col);
        }
    }
    public void setWeekForeground(Color col)
    {
        for(int i = 0; i < m_components.size(); i++)
        {
            Component c = (Component) m_components.elementAt(i);
            if(c instanceof JLabel)
                c.setForeground(col);
        }
    }

    /**
     * A day button calls this; it parses the year.month.day command and sets the calendar before
     * the listeners hear of it.
     */
    public void actionPerformed(ActionEvent e)
    {
        StringTokenizer tokenizer = new StringTokenizer(e.getActionCommand(), ".");
        int y = Integer.parseInt(tokenizer.nextToken());
        int m = Integer.parseInt(tokenizer.nextToken());
        int d = Integer.parseInt(tokenizer.nextToken());
        m_cal.get(Calendar.MONTH);
        m_cal.set(y, m, d);

        fireActionEvent();
    }
    private void createViews()
    {
        m_components = new Vector();
        setLayout(new BorderLayout());
        m_btGroup = new ButtonGroup();
        JPanel monthYear = new JPanel();
        monthYear.setLayout(new GridLayout(1, 2, 0, 0));
        MyMouseListener mouseListener = new MyMouseListener();
        m_month = new MyButton();
        m_month.addMouseListener(mouseListener);
        monthYear.add(m_month);
        m_year = new MyButton();
        m_year.addMouseListener(mouseListener);
        monthYear.add(m_year);
        // Seven rows: one of day names and six of weeks. Six are enough for a 31-day month that
        // starts on a Saturday.
        m_dayPanel = new JPanel();
        // 7 rows - 8 columns
        m_dayPanel.setLayout(new GridLayout(7, 8, 0, 0));

        // Header and week labels use the look and feel's combo-box selection color and are opaque
        // so that it shows.
        Color labelBG = UIManager.getDefaults().getColor("ComboBox.selectionBackground");
        JLabel label = new JLabel();
        label.setBackground(labelBG);
        label.setOpaque(true);
        m_dayPanel.add(label);

        label = new JLabel(m_days[0], JLabel.CENTER);
        label.setBackground(labelBG);
        label.setOpaque(true);
        m_dayPanel.add(label);

        label = new JLabel(m_days[1], JLabel.CENTER);
        label.setBackground(labelBG);
        label.setOpaque(true);
        m_dayPanel.add(label);

        label = new JLabel(m_days[2], JLabel.CENTER);
        label.setBackground(labelBG);
        label.setOpaque(true);
        m_dayPanel.add(label);

        label = new JLabel(m_days[3], JLabel.CENTER);
        label.setBackground(labelBG);
        label.setOpaque(true);
        m_dayPanel.add(label);

        label = new JLabel(m_days[4], JLabel.CENTER);
        label.setBackground(labelBG);
        label.setOpaque(true);
        m_dayPanel.add(label);

        label = new JLabel(m_days[5], JLabel.CENTER);
        label.setBackground(labelBG);
        label.setOpaque(true);
        m_dayPanel.add(label);

        label = new JLabel(m_days[6], JLabel.CENTER);
        label.setBackground(labelBG);
        label.setOpaque(true);
        m_dayPanel.add(label);

        // Adds the 48 cells in row order and registers each one in m_components. Each button joins
        // the group, the mouse listener and this panel's action listener.
        for(int i = 0; i < 6*8; i++)
            if( ( i % 8 ) == 0)
            {
                label = new JLabel(" ", JLabel.CENTER);
                label.setBackground(labelBG);
                label.setOpaque(true);
                m_dayPanel.add(label);
                m_components.addElement(label);
            }
            else
            {
                JToggleButton bt = new JToggleButton("");
                m_btGroup.add(bt);
                bt.setFocusPainted(false);
                bt.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
                m_dayPanel.add(bt);
                bt.addMouseListener(mouseListener);
                bt.addActionListener(this);
                m_components.addElement(bt);
            }
        add(BorderLayout.CENTER, m_dayPanel);
        add(BorderLayout.NORTH, monthYear);
    }

    public Date showDialog(Component parent, Date date,
        String title, String message)
    {
        return showDialog(parent, date, title, message, null);
    }
    /**
     * Adopts date as setDate does, places this panel in a new dialog owned by the parent's window
     * and blocks until the dialog closes. It then returns whatever the calendar holds, whether set
     * by a day button or by month and year steps.
     */
    public Date showDialog(Component parent, Date date,
        String title, String message, Image image)
    {
        setDate(date);
        Window w = SwingUtilities.getWindowAncestor(parent);
        JDialog dlg = null;
        // When the owner window is not a Frame it is cast to Dialog.
        if(w instanceof Frame)
            dlg = new JDialog((Frame)w);
        else
            dlg = new JDialog((Dialog)w);
        JPanel content = new JPanel();
        // With a message, the content goes into a TitledPanel built from the message, with the
        // optional image.
        if(message != null)
        {
            TitledPanel tpanel = new TitledPanel(message);
            tpanel.setComponent(content);
            dlg.getContentPane().add(tpanel);
            if(image != null)
                tpanel.setImage(image);
        }
        else
            dlg.getContentPane().add(content);
        content.setLayout(new BorderLayout());
        content.add(this, BorderLayout.CENTER);
        dlg.setTitle(title);
        dlg.pack();

        // The position is set in three steps; setLocationRelativeTo comes last, so the dialog ends
        // up placed relative to the parent's root.
        Point p = new Point(-20, -20);
        SwingUtilities.convertPointToScreen(p, parent);
        SwingUtils.moveIntoScreen(dlg);
        dlg.setLocation(p);
        // Because the dialog is modal, show returns only after a double click disposes it or the
        // window is closed.
        dlg.setModal(true);
        dlg.setLocationRelativeTo(SwingUtilities.getRoot(parent));
        dlg.show();
        return getDate();
    }
    public static void main(String[] args) {
        Frame f = new Frame();
        f.setSize(400, 400);
        f.add(new DateSelector());
        f.show();
	}
    /**
     * Handles clicks on the month and year headers and double clicks on day buttons, then refills
     * the grid for the calendar's date.
     */
    class MyMouseListener extends MouseAdapter
    {
        public void mouseReleased(MouseEvent e)
        {
            Object o = e.getSource();
            if(o == m_month)
            {
                // The right half steps forward, the left half back.
                if(isRightHalfClicked(e))
                {
                    // December plus one gives January of the next year, and 31 January plus one
                    // gives 28 February, or 29 February in a leap year.
                    m_cal.add(Calendar.MONTH, 1);
                }
                else
                {
                    m_cal.add(Calendar.MONTH, -1);
                }
            }
            else
            if(o == m_year)
            {
                if(isRightHalfClicked(e))
                {
                    m_cal.add(Calendar.YEAR, 1);
                }
                else
                {
                    m_cal.add(Calendar.YEAR, -1);
                }
            }
            else
            if(e.getClickCount() > 1)
            {
                Window w = SwingUtilities.getWindowAncestor(DateSelector.this);
                if(w instanceof Dialog)
                {
                    ((Dialog) w).dispose();
                }
            }
            setData();
        }
        /**
         * True when the click lies right of the middle: on a 100 pixel wide header x 51 counts as
         * right and x 50 as left.
         */
        private boolean isRightHalfClicked(MouseEvent e)
        {
            Component c = (Component) e.getSource();
            Dimension dim = c.getSize();
            return (e.getX() > dim.width / 2);
        }
    }

    /**
     * Header cell: a label with a filled triangle on each side, laid out by hand with no layout
     * manager.
     */
    class MyButton extends JPanel
    {
        private JLabel m_label;
        private int m_arrowWidth = 10;
        private int m_arrowHeight = 10;
        private int m_space = 3;
        private Polygon m_leftArrow;
        private Polygon m_rightArrow;

        public MyButton()
        {
            setLayout(null);
            m_label = new JLabel(" ", JLabel.CENTER);
            m_label.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
            add(m_label);
            // Leaves 16 pixels left of the label: a 3 pixel gap, the 10 pixel arrow and another 3
            // pixel gap.
            m_label.setLocation(m_space * 2 + m_arrowWidth, 0);
        }

        /**
         * Builds both triangles from the label's current size, centred vertically; with a 60 pixel
         * label the right arrow spans x 79 to 89.
         */
        private void createPolys()
        {
            Dimension dim = m_label.getSize();
            int y = (dim.height - m_arrowHeight) / 2;

            m_leftArrow = new Polygon();
            m_leftArrow.addPoint(m_space + m_arrowWidth, y);
            m_leftArrow.addPoint(m_space + m_arrowWidth, y + m_arrowHeight);
            m_leftArrow.addPoint(m_space, y + m_arrowHeight / 2);

            m_rightArrow = new Polygon();
            m_rightArrow.addPoint(3 * m_space + m_arrowWidth + dim.width, y);
            m_rightArrow.addPoint(3 * m_space + m_arrowWidth + dim.width, y + m_arrowHeight);
            m_rightArrow.addPoint(3 * m_space + 2 * m_arrowWidth+ dim.width, y + m_arrowHeight / 2);
        }
        public void setText(String text)
        {
            m_label.setText(text);
        }

        public Dimension getPreferredSize() {
            Dimension dim = m_label.getPreferredSize();
            // Adds 32 pixels: four 3 pixel gaps and two 10 pixel arrows.
            dim.width +=  4 * m_space + 2 * m_arrowWidth;
            return dim;
        }
            public void setBounds(int x,
                        int y,
                        int w,
                        int h) 
            {
                super.setBounds(x, y, w, h);

                // The label gets the width the arrows and gaps leave, and the triangles that paint
                // draws are built here for that width.
                int wd = w - 4 * m_space - 2 * m_arrowWidth;
                m_label.setSize(wd, h);
                createPolys();
            }
        public void paint(Graphics g)
        {
            super.paint(g);
            // Arrows are drawn after the children, in the label's text color.
            g.setColor(m_label.getForeground());
            g.fillPolygon(m_leftArrow);
            g.fillPolygon(m_rightArrow);
        }
    }
}
