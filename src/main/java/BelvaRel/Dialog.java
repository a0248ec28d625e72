/*
 * Base for screen-backed dialogs: display() remembers which screen to return to and shows the
 * subclass's Displayable, and dismiss(answer) restores that screen, then reports the answer to the
 * registered DialogListener. Subclasses supply getDisplayable() and call dismiss from their
 * command handlers.
 */
package BelvaRel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public abstract class Dialog
{
  protected Display display;
  protected DialogListener listener;
  public Displayable restore;

  protected Dialog(
	  Display display)
  {
    this.display = display;
  }

  public void dismiss(int answer)
  {
    // The screen switch comes before the listener call, so a listener that sets its own screen
    // wins; with nothing saved, a blank Form is shown.
    if (restore != null)
        display.setCurrent(restore);
    else
        display.setCurrent(new Form(""));

    if(listener != null)
    {
      listener.dialogDismissed(this, answer);
    }
  }
  
  public void display()
  {
	  Displayable curr = display.getCurrent();
	  Displayable dialDisplay = getDisplayable();
	  // Showing an already visible dialog again changes nothing, so restore keeps its earlier
	  // value.
	  if (curr != dialDisplay)
	  {
		// an alert or nothing on screen: return to the main screen afterwards
		if ((curr == null) || (curr instanceof Alert))
			restore = BelvaRel_2.GetMainDisplayable();
		else
			restore = curr;
		display.setCurrent(dialDisplay);
	  }
  }

  public DialogListener getDialogListener()
  {
    return listener;
  }

  protected abstract Displayable getDisplayable();

  /**
   * Defines the dialog listener that will receive the dialog answer.
   */
  public void setDialogListener(DialogListener listener)
  {
    this.listener = listener;
  }
}
