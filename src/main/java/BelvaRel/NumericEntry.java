/*
 * Asks the user for one text value, showing the caption passed in as strObject above a text field.
 * OK copies the field into the public value field before dismissing with YES, so the listener can
 * read it when it is told of the close. Cancel dismisses with NO and leaves value as it was.
 */
package BelvaRel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class NumericEntry extends Dialog implements CommandListener
{
	private BelvaRel_2 instance;
	private String strobject;
	/**
	 * Null until OK is pressed. SelectScreenDlg sends it and then sets it back to null.
	 */
	public String value;
	
	public NumericEntry(Display display, BelvaRel_2 Instance, String strObject)
    {
        this(display, Instance, strObject,null, null, null);
    }
	
	public NumericEntry(Display display, BelvaRel_2 Instance, String strObject, String title, 
            String yesLabel, String noLabel)
    {
        super(display);
        
        instance = Instance;
        strobject=strObject;
        if (yesLabel == null) yesLabel = "OK";
        if (noLabel == null) noLabel = "Cancel";
        
        yesCommand = new Command(yesLabel, Command.OK, 1);
        noCommand = new Command(noLabel, Command.CANCEL, 1);

        if (title == null) title = "Enter the value";
        form = new Form(title);
        form.setCommandListener(this);
        form.addCommand(yesCommand);
        form.addCommand(noCommand);
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	public static final int YES = 0;
    public static final int NO = 1;

    public void commandAction(Command c, Displayable d)
    {
        if (c == yesCommand) {
        	// Read before dismiss so the value is already set when the listener's dialogDismissed
        	// runs.
        	value=stringValue.getString();
        	dismiss(YES);
        }
        else if (c == noCommand)
        {
        	dismiss(NO);
        }
        
    }
	protected Form form;
    protected Command noCommand;
    protected Command yesCommand;
    StringItem stringItem;
    TextField stringValue;
    private void jbInit() throws Exception {
    	// The caption is the label; the item's own text is empty.
    	stringItem = new StringItem(strobject,"");
    	// Accepts any characters, at most 128.
    	stringValue =new TextField("Value ","",128,TextField.ANY);
    	
        form.append(stringItem);
        form.append(stringValue);
    }
    
    protected Displayable getDisplayable()
    {
        return form;
    }

}
