package BelvaRel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Dialog displaying a confirmation message to the user with Yes and No 
 * options.
 */
public class ConfirmationDialog extends Dialog implements CommandListener
{
  /**
   * Answer code delivered to the dialog listener when the user selects 
   * Yes in the dialog.
   */
  public static final int YES = 0;

  /**
   * Answer code delivered to the dialog listener when the user selects 
   * No in the dialog.
   */
  public static final int NO = 1;
  
  protected Form form;
  protected javax.microedition.lcdui.Command noCommand;
  protected javax.microedition.lcdui.Command yesCommand;

  /**
   * Creates a confirmation dialog with default Yes and No options.
   * @param message a possible empty message to display in the dialog (null 
   * for no message)
   */
  public ConfirmationDialog(
	  Display display,
	  String message)
  {
    // Arguments go in the order message, title, yes, no; here the title is null, so the form has
    // no title.
    this(display, message, null, null, null);
  }

  /**
   * Creates a confirmation dialog with customized options.
   * @param title the title to use in the dialog (null for no title)
   * @param yesOption option for confirmation (null for default)
   * @param noOption option for rejection (null for default)
   * @param message a possible empty message to display in the dialog (null 
   * for no message)
   */
   public ConfirmationDialog(
      Display display,
      String message,
      String title, 
      String yesOption,
      String noOption)
  {
    super(display);

    if(yesOption==null) yesOption = "Yes";
    if(noOption==null) noOption = "No";
    // A null message becomes an empty string, because appending a null String to a Form throws.
    if(message==null) message = "";

	  // OK and CANCEL types let the device put the two options on its usual positive and negative
	  // keys.
	  yesCommand = new Command(yesOption, Command.OK, 1);
	  noCommand = new Command(noOption, Command.CANCEL, 1);
    
    form = new Form(title);
    form.setCommandListener(this);
    form.addCommand(yesCommand);
    form.addCommand(noCommand);
    form.append(message);
  }

  /**
   * Only the two commands created here are answered; any other command is ignored and the dialog
   * stays shown.
   */
  public void commandAction(javax.microedition.lcdui.Command c, Displayable d)
  {
	  if (c == yesCommand)
    {
      dismiss(YES);
    }
    else if(c == noCommand)
    {
      dismiss(NO);
    }
  }

  protected Displayable getDisplayable()
  {
    return form;
  }
}
