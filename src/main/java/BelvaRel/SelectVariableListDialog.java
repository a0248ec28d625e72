/*
 * Shows the names held in instance.VariableArray as a full-screen implicit list. Selecting an
 * entry or pressing OK stores the highlighted name in VariableName and closes with YES. Cancel
 * closes with NO and leaves VariableName null. Items are added in display(), so the vector must be
 * filled before display is called.
 */
package BelvaRel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SelectVariableListDialog extends Dialog implements CommandListener
{
     private BelvaRel_2 instance;

     public static final int YES = 0;
     public static final int NO = 1;

     public SelectVariableListDialog(Display disp, BelvaRel_2 Instance)
     {
          this(disp, Instance, null, null, null);
     }

     public SelectVariableListDialog(Display disp, BelvaRel_2 Instance, String title,
               String yesLabel, String noLabel)
     {
          super(disp);

          instance = Instance;
          if (yesLabel == null)
          {
               yesLabel = "OK";
          }
          if (noLabel == null)
          {
               noLabel = "Cancel";
          }
          yesCommand = new Command(yesLabel, Command.OK, 1);
          noCommand = new Command(noLabel, Command.CANCEL, 1);
          if (title == null)
          {
               title = "Select Variable";
          }

          // In an IMPLICIT list, choosing an item fires List.SELECT_COMMAND, whose type is SCREEN.
          // That is why commandAction also accepts SCREEN commands.
          form = new List(title, List.IMPLICIT);
          form.setCommandListener(this);
          form.addCommand(yesCommand);
          form.addCommand(noCommand);


          try
          {
               jbInit();
          }
          catch(Exception e)
          {
               e.printStackTrace();
          }

     }

     public void display()
     {
          // A null vector gives an empty list.
          if (instance.VariableArray != null)
          {
            for (int i = 0; i < instance.VariableArray.size(); ++i)
            {
               String s = (String) instance.VariableArray.elementAt(i);
               // Inserting at index i keeps the vector's order on screen.
               form.insert(i, s, null);
            }
          }
          super.display();
     }

     protected List form;
     protected Command yesCommand;
     protected Command noCommand;
     public String VariableName;

     private void jbInit() throws Exception
     {
     }

     public void commandAction(Command c, Displayable d)
     {
          if (c == yesCommand || c.getCommandType() == Command.SCREEN)
          {
            int nSel = form.getSelectedIndex();
            // On an empty list nSel is -1. VariableName stays null, yet the dialog still closes
            // with YES.
            if (nSel != -1)
              VariableName = form.getString(nSel);
            dismiss(YES);
          }
          else if (c == noCommand)
          {
               dismiss(NO);
          }
     }

     protected Displayable getDisplayable()
     {
          return form;
     }

}
