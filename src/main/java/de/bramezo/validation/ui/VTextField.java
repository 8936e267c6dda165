/*
 * Single-line VString editor that syncs with its model the way VTextArea does, but can force upper
 * case and also checks each character with allCharsAllowed. Its context menu actions live in the
 * helper, so callers can insert more of them at a chosen position.
 */
package de.bramezo.validation.ui;

import de.bramezo.validation.objects.VString;
import de.bramezo.validation.ui.actions.ClearAction;
import de.bramezo.validation.ui.actions.ResetAction;

import java.util.List;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;

public class VTextField extends JTextField implements ValidateableComponent<VString> {
    private VObjectHelper<VString> helper = new VObjectHelper<VString>(this);
    private String lastText;
    private boolean alwaysUpperCase = false;
    
    public VTextField(int columns) {
        super(columns);
        setBorder(ValidationBorder.createCompoundBorder(getBorder()));
        super.addKeyListener(helper);
        // Reset and clear become the first two entries; addContextMenuAction with index 0 can
        // insert an action before them.
        this.helper.addContextMenuAction(new ResetAction(this));
        this.helper.addContextMenuAction(new ClearAction(this));
        ToolTipManager.sharedInstance().registerComponent(this);
    }
	
	public void addContextMenuAction(Action action, int index)
	{
		helper.addContextMenuAction(action, index);
	}

    public VString getValidateableObject() {
        return helper.getVobject();
    }

    @Override
    public void setValidateableObject(VString vobject) {
        helper.setVobject(vobject);
        lastText = getText();
        repaint();
    }

    @Override
    public void updateValidateableValue() {
        VString value = getValidateableObject();
        if (value != null) {
            String text = getText();
            // The upper-cased text is written back to the field only when it differs, and the
            // converted text is what gets validated.
            if (alwaysUpperCase) {
                String uctext = text.toUpperCase();
                if (!uctext.equals(text)) {
                    text = uctext;
                    setText(text);
                }
            }
            // Example: with max length 3, upper case on and lastText AB, typing x turns ABx into
            // ABX, which is accepted if allCharsAllowed passes; typing D after ABC gives ABCD,
            // length 4, so ABC is restored.
            if (text.length() <= value.getMaxLength() && value.allCharsAllowed(text)) {
                value.setValue(text);
                lastText = text;
            }
            else {
                setText(lastText);
            }
        }
    }

    @Override
    public String getToolTipText() {
        return helper.getToolTipText(super.getToolTipText());
    }

    @Override
    public void updateContent() {
        if (getValidateableObject() != null) {
            //Cursorposition merken und nach dem Setzen des Textes wiederherstellen
            int caretPosition = getCaretPosition();
            String text = getValidateableObject().getValue();
            setText(text);
            // Same caret rule as VTextArea: it is restored only when the new text is longer than
            // the saved position.
            if (text != null && text.length() > caretPosition) {
                setCaretPosition(caretPosition);
            }
        }
    }
    
    public boolean isAlwaysUpperCase() {
        return alwaysUpperCase;
    }
    
    public void setAlwaysUpperCase(boolean alwaysUpperCase) {
        this.alwaysUpperCase = alwaysUpperCase;
    }
    
    @Override
    public List<Action> getContextMenuActions() {
    	// Returns the helper's live list, so a caller that changes it changes this component's
    	// actions.
    	return helper.getContextMenuActions();
    }

}
