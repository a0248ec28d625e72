package BelvaRel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * List dialog that, on the confirm command, stores the chosen entry's text in selected and then
 * dismisses with YES.
 */
public class ChoiceFromListDialog extends Dialog implements CommandListener
{
  public static final int YES = 0;
  public static final int NO = 1;
  /**
   * Set only on a YES answer; a NO answer leaves any earlier value in place.
   */
  public String selected;
  
  protected List form;
  protected javax.microedition.lcdui.Command noCommand;
  protected javax.microedition.lcdui.Command yesCommand;

  /**
   * Creates a list choice dialog with default OK and Cancel options.
   * @param title the title to use in the dialog
   * @param list the entries to choose from
   */
  public ChoiceFromListDialog(
	  Display display,
	  String title,
	  String[] list)
  {
    this(display, title, list, null, null, null);
  }

  /**
   * Creates a list choice dialog with customized options.
   * @param title the title to use in the dialog
   * @param list the entries to choose from
   * @param images the images of the entries (null for none)
   * @param yesOption option for confirmation (null for default)
   * @param noOption option for rejection (null for default)
   */
   public ChoiceFromListDialog(
      Display display,
      String title,
      String[] list,
      Image[] images,
      String yesOption,
      String noOption)
  {
    super(display);

    if(yesOption==null) yesOption = "OK";
    if(noOption==null) noOption = "Cancel";

    yesCommand = new Command(yesOption, Command.OK, 1);
    noCommand = new Command(noOption, Command.CANCEL, 1);
    // In an IMPLICIT list, picking an entry fires the select command, which matches neither
    // command here, so only the confirm command ends the dialog.
    form = new List(title, List.IMPLICIT, list, images);
    form.setCommandListener(this);
    form.addCommand(yesCommand);
    form.addCommand(noCommand);
  }

  public void commandAction(javax.microedition.lcdui.Command c, Displayable d)
  {
	  if (c == yesCommand)
    {
		  int nSelected = form.getSelectedIndex();
		  // With no selection the first entry is taken, so the list must hold at least one entry
		  // when the user confirms.
		  if(nSelected == -1) nSelected = 0;
		  selected = form.getString(nSelected);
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
