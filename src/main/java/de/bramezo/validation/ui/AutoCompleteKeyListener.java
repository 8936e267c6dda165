package de.bramezo.validation.ui;

import de.bramezo.log.Log;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Method;

/**
 * A KeyListener for text fields to autocomplete the text after some given "strings".
 * 
 */
public class AutoCompleteKeyListener implements KeyListener, FocusListener
{
    /**
     * Null until the first focusGained; focusLost sets it back to null.
     */
    private String m_strings[];
    private Object m_methodObject;
    private String m_methodName;

    /**
     * create the listener.
     * 
     * @param a_textField textField to autocomplete
     * @param a_methodObject an object on which to call a method to fill the strings
     * @param a_methodName the name of the method. Methods should take no argument and have a
     *            String[] as return type
     */
    public AutoCompleteKeyListener(VTextField a_textField, Object a_methodObject,
            String a_methodName)
    {
        m_methodObject=a_methodObject;
        m_methodName=a_methodName;
        a_textField.addKeyListener(this);
        a_textField.addFocusListener(this);
    }

    /**
     * Set the strings to autocomplete
     * 
     * @param a_strings the strings to use
     */
    public void setCompletionStrings(String a_strings[])
    {
        m_strings=a_strings;
    }

    public void keyPressed(KeyEvent e)
    {
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
        VTextField textField = (VTextField) e.getSource();
        int caretPosition = textField.getSelectionStart();
        // Only the text left of the selection start is kept, plus the typed character. Any
        // selected tail from an earlier completion is dropped and recomputed.
        String text = textField.getText().substring(0, caretPosition);
        StringBuffer sb = new StringBuffer(text);
        sb.append(e.getKeyChar());
        text = sb.toString();
        String autoComplete = null;
        // Relies on the strings loaded when focus was gained. The first match in array order wins.
        for(int i = 0; i < m_strings.length; i++)
        {
            if(m_strings[i].startsWith(text))
            {
                autoComplete = m_strings[i];
                break;
            }
        }
        if(autoComplete != null)
        {
            textField.getValidateableObject().setValue(autoComplete);
            // Selects the completed tail so the next keystroke overwrites it. For example, typing
            // "ab" against "abc" selects 2..3.
            textField.setSelectionStart(text.length());
            textField.setSelectionEnd(autoComplete.length());
            // The value already contains the typed character, so the event is consumed to keep it
            // from being inserted twice.
            e.consume();
        }
    }

    public void focusGained(FocusEvent e)
    {
        try
        {
            // Looks up a public no-argument method by name on every focus gain. On any failure it
            // logs and offers no completions.
            Method method = m_methodObject.getClass().getMethod(m_methodName);
            String[] strings = (String[]) method.invoke(m_methodObject);
            setCompletionStrings(strings);
        } catch(Exception ex)
        {
            Log.getRootLogger().error(ex);
            setCompletionStrings(new String[0]);
        }
    }

    public void focusLost(FocusEvent e)
    {
        // Cleared so the next focus gain reloads fresh strings.
        m_strings=null;
    }
}
