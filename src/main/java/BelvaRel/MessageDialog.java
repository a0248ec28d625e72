/*
 * Shows a message on a form with a single command that dismisses the dialog with OK.
 */
package BelvaRel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MessageDialog extends Dialog implements CommandListener {


  public static final int OK = 0;

  protected Command command;

  protected Form form;

  public MessageDialog(Display display, String message){
    this(display, message, null, null);
  }

  public MessageDialog(Display display, String message,
                      String title, String label){

    super(display);

    if(label == null){
      label = "OK";
    }

    // Form.append(String) throws NullPointerException on null, so a missing message becomes empty
    // text; a null title goes to Form as is, leaving the form untitled.
    if(message == null){
      message = "";
    }

    command = new Command(label, Command.OK, 1);

    form = new Form(title);

    form.setCommandListener(this);
    form.addCommand(command);

    form.append(message);
   }

  public void commandAction(Command c, Displayable d){
    if(c == command){
      dismiss(OK);
    }
  }

  protected Displayable getDisplayable(){
    return form;
  }
}
