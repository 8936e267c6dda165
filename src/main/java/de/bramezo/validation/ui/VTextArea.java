/*
 * Multi-line VString editor. Each key release goes through the VObjectHelper to
 * updateValidateableValue, which copies the text into the model, and model changes come back
 * through updateContent. Text longer than the model's maximum length is rejected by restoring the
 * last accepted text.
 */
package de.bramezo.validation.ui;

import de.bramezo.validation.objects.VString;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.ToolTipManager;

public class VTextArea extends JTextArea implements ValidateableComponent<VString>
{
    private VObjectHelper<VString> helper = new VObjectHelper<VString>(this);
    /**
     * Last text accepted into the model; it is used to undo input that exceeds the length limit.
     */
    private String lastText;

    public VTextArea(int rows, int columns)
    {
        super(rows, columns);
        setBorder(ValidationBorder.createCompoundBorder(getBorder()));
        // super.addKeyListener registers the helper as a real Swing key listener on the area.
        super.addKeyListener(helper);
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public VString getValidateableObject()
    {
        return helper.getVobject();
    }

    @Override
    public void setValidateableObject(VString vobject)
    {
        helper.setVobject(vobject);
        // helper.setVobject has already loaded the model's value, so lastText starts from that
        // value.
        lastText = getText();
        repaint();
    }

    @Override
    public void updateValidateableValue()
    {
        VString value = getValidateableObject();
        if (value != null)
        {
            String text = getText();
            // Example: with max length 5 and lastText abcde, typing f gives abcdef, which has
            // length 6, so abcde is restored and the model keeps its value.
            if (text.length() <= value.getMaxLength())
            {
                value.setValue(text);
                lastText = text;
            }
            else
            {
                setText(lastText);
            }
        }
    }

    @Override
    public String getToolTipText()
    {
        return helper.getToolTipText(super.getToolTipText());
    }

    @Override
    public void updateContent()
    {
        if(getValidateableObject() != null)
        {
            //Cursorposition merken und nach dem Setzen des Textes wiederherstellen
            int caretPosition = getCaretPosition();
            String text = getValidateableObject().getValue();
            setText(text);
            // The caret is restored only if the new text is longer than the saved position;
            // otherwise it stays where setText left it.
            if(text != null && text.length() > caretPosition)
            {
                setCaretPosition(caretPosition);
            }
        }
    }
    
    @Override
    public List<Action> getContextMenuActions()
    {
        // A fresh list on each call, unlike VTextField, which keeps its actions in the helper.
        List<Action> resultList = new ArrayList<>();
        ResetAction resetAction = new ResetAction(this);
        ClearAction clearAction = new ClearAction(this);
        resultList.add(resetAction);
        resultList.add(clearAction);
        return resultList;
    }

}
